/*
 * Exposes the store pad's booking endpoints: one list query and three writes (create, to-store,
 * cancel), all delegated to EmployeeBookingService. Each write builds a lock key from the caller's
 * user id through lockKey and acquires it with LockService. It then runs the service call and
 * releases the lock in finally, so writes by the same user share one lock key. A failed acquire
 * becomes a "try again" JsonResult, and service exceptions become a failure JsonResult carrying
 * the exception message.
 */
package cn.ku52.taishan.schedule.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.schedule.dto.EmployeeBookingPadList;
import cn.ku52.taishan.schedule.dto.EmployeeBookingPadSearch;
import cn.ku52.taishan.schedule.service.EmployeeBookingService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api("预约-智客")
@RestController
@RequestMapping("/app.php/service-pad-api/employee-booking")
public class EmployeeBookingPadController {
    @Resource
    LockService lockService;

    @Autowired
    EmployeeBookingService employeeBookingService;

    @Autowired
    GateService gateService;

    @ApiOperation("门店的预约数据")
    @Authorize({"gateway", "operator"})
    @PostMapping("")
    public JsonResult<EmployeeBookingPadList> employeeBookingPadList(@Valid @SpringQueryMap EmployeeBookingPadSearch search) {
        // initParams must run before padList so the search is filled from the current operator
        // before the query; @Valid has already checked the bound fields by this point.
        search.initParams(AuthContext.getOperator());
        return new JsonResult<>(employeeBookingService.padList(search));
    }





    @PostMapping("/create")
    @ApiOperation("新增预约")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeBookingPadCreate(
            @RequestParam(name="employee_id") long employeeId,
            @RequestParam(name="data") String data
    ) {

        // Starts at 0 so the finally block has a value to pass to release even when acquire throws
        // before returning an id.
        long lockId = 0;
        // Parsed outside the try, so a user id that is not a number throws NumberFormatException
        // out of the method without touching the lock.
        String key = employeeBookingService.lockKey(Long.parseLong(AuthContext.getUserId()));

        try {
            lockId = lockService.acquire(key,30, 5000);
            employeeBookingService.padCreate(AuthContext.getOperator(), employeeId, data);

            return new JsonResult<>(true, "", "新增成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } catch (Exception e) {
            return new JsonResult<>(false, e.getMessage(), null);
        } finally {
            lockService.release(lockId);
        }
    }


    @PostMapping("/to-store")
    @ApiOperation("预约数据到店")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeBookingPadToStore(
            @RequestParam long id
    ) {

        long lockId = 0;
        String key = employeeBookingService.lockKey(Long.parseLong(AuthContext.getUserId()));

        try {
            lockId = lockService.acquire(key,30, 5000);

            // The inner catch turns any exception from toStore into a failure result, so the outer
            // LockException handler only sees failures from acquire itself; the false argument is
            // passed unchanged to the service.
            try {
                employeeBookingService.toStore(AuthContext.getOperator(), id,false);
            } catch (Exception e) {
                return new JsonResult<>(false, e.getMessage(), null);
            }

            return new JsonResult<>(true, "", "到店成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/cancel")
    @ApiOperation("取消预约")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeBookingPadCancel(
            @RequestParam long id
    ) {

        long lockId = 0;
        String key = employeeBookingService.lockKey(Long.parseLong(AuthContext.getUserId()));

        try {
            lockId = lockService.acquire(key,30, 5000);

            try {
                employeeBookingService.cancel(AuthContext.getOperator(), id,false);
            } catch (Exception e) {
                return new JsonResult<>(false, e.getMessage(), null);
            }

            return new JsonResult<>(true, "", "取消成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }


}
