/*
 * Serves the front-desk technician endpoints. Two reads validate their ids and fetch arrange
 * records or bottom-bar info for the operator's user id, and a third read fetches trends. Two
 * writes hide or restore a technician. Both writes run in the same order: build a lock key from
 * the caller's user id through appointOrderService, acquire it with lockService, check the id, ask
 * gateService.task whether the operator's employee may act, call employeeService, and release the
 * lock in finally. Exceptions raised inside a write's try block, including the permission refusal,
 * come back as a JsonResult built with false instead of being thrown.
 */
package cn.ku52.taishan.schedule.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.schedule.dto.EmployeeTrendsDto;
import cn.ku52.taishan.schedule.service.AppointOrderService;
import cn.ku52.taishan.schedule.service.EmployeeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 排钟模块
 */
@Api(tags = "排钟模块")
@RestController
@RequestMapping("/app.php/front-api/employee")
public class EmployeeController {
    @Autowired
    EmployeeService employeeService;

    @Autowired
    GateService gateService;

    /**
     * Serialises the write handlers per operator user. The same appointOrderService.lockKey scheme
     * is used by the other scheduling controllers here, so they all contend for one lock per user.
     */
    @Resource
    LockService lockService;

    @Resource
    AppointOrderService appointOrderService;

    @GetMapping("/arrange-record")
    @ApiOperation("获取技师安排记录")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<Map<String, Object>>> employeeArrangeRecord(@RequestParam long employeeId, @RequestParam long tagId){
        // employeeId must be positive while tagId may be zero. Failures are thrown as
        // ValidationException rather than wrapped in a JsonResult.
        if(employeeId <= 0){
            throw new ValidationException("技师ID不合法");
        }
        if(tagId < 0){
            throw new ValidationException("标签ID不合法");
        }
        // The query is scoped by the operator's user id taken from AuthContext, not by anything
        // the client sends.
        return new JsonResult<>(employeeService.arrangeRecord(AuthContext.getOperator().getUserId(), employeeId, tagId));

    }

    @GetMapping("/trends")
    @ApiOperation("技师动态API")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<EmployeeTrendsDto>> employeeTrends(){
        return new JsonResult<>(employeeService.trends(AuthContext.getOperator().getUserId(), true));
    }

    @PostMapping("/suspend")
    @ApiOperation("隐藏技师")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeSuspend(@RequestParam long employeeId){
        // Stays 0 if acquire throws before assigning it, and the finally block still passes it to
        // release.
        long lockId = 0;
        // Parsed before the try, so a non-numeric user id leaves the method before any lock is
        // requested.
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // The id check runs after the lock is taken, so an invalid id still holds the caller's
            // lock until finally releases it.
            if(employeeId <= 0){
                return new JsonResult<>(false, "技师ID不允许为空", null);
            }
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 144002);
            if(!task){
                // Thrown rather than returned, so the generic catch below turns it into a failure
                // response that carries this message.
                throw new RuntimeException("您没有技师状态操作类操作技师状态的权限");
            }
            employeeService.suspend(employeeId);
            return new JsonResult<>(true, "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } catch (Exception e) {
            return new JsonResult<>(false, e.getMessage(), null);
        }finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/recover")
    @ApiOperation("技师复牌")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeRecover(@RequestParam long employeeId){
        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            if(employeeId <= 0){
                return new JsonResult<>(false, "技师ID不允许为空", null);
            }
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 144002);
            if(!task){
                throw new RuntimeException("您没有技师状态操作类操作技师状态的权限");
            }
            // Mirrors employeeSuspend step for step, with the same gateService code and error
            // handling; only this service call differs.
            employeeService.recover(employeeId);
            return new JsonResult<>(true, "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } catch (Exception e) {
            return new JsonResult<>(false, e.getMessage(), null);
        }finally {
            lockService.release(lockId);
        }
    }

    @GetMapping("/bottom-info")
    @ApiOperation("底部返回的技师信息")
    @Authorize({"gateway", "operator"})
    public JsonResult<Map<String, Object>> bottomInfo(@RequestParam long employeeId){
        if(employeeId <= 0){
            throw new ValidationException("技师ID不合法");
        }
        return new JsonResult<>(employeeService.bottomInfo(AuthContext.getOperator().getUserId(), employeeId));
    }

}
