/*
 * Exposes a single device endpoint that swaps the technician on the appointment named by
 * appointId. It takes the same per-user lock key that the other scheduling controllers build
 * through appointOrderService. It then hands the whole operator from AuthContext to
 * deviceChangeEmployee. A busy lock, or any other exception, is mapped to a failure JsonResult.
 */
package cn.ku52.taishan.schedule.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.schedule.service.AppointOrderService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 上钟器
 */
@Api(tags = "排钟模块-上钟器")
@RestController
@RequestMapping("/app.php/device-api/employee")
public class EmployeeDeviceController {
    @Autowired
    AppointOrderService appointOrderService;

    @Resource
    LockService lockService;

    @PostMapping("/change-employee")
    @ApiOperation("更换技师")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeDeviceChangeEmployee(@RequestParam String appointId){
        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // appointId goes through as the raw string with no parsing here. If the service
            // rejects it by throwing, that exception's message becomes the failure response.
            appointOrderService.deviceChangeEmployee(AuthContext.getOperator(), appointId);
            return new JsonResult<>(true, "", "更换技师成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } catch (Exception e) {
            return new JsonResult<>(false, e.getMessage(), null);
        }finally {
            lockService.release(lockId);
        }
    }
}
