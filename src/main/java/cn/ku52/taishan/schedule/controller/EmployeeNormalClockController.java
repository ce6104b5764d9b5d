/*
 * Exposes the front-desk endpoints that adjust a technician's place in the round-based rotation:
 * reorder, add or subtract rounds, and step back one position. Each handler takes the caller's
 * per-user lock built by appointOrderService.lockKey and asks gateService.task, with its own code,
 * whether the operator's employee may act. It then calls employeeNormalClockService and releases
 * the lock in finally. Service failures are caught in an inner try and returned as a failed
 * JsonResult, and a busy lock yields a retry message. The permission RuntimeException is not
 * caught, so it leaves the handler after the lock is released.
 */
package cn.ku52.taishan.schedule.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.schedule.model.ArrangeRecord;
import cn.ku52.taishan.schedule.service.AppointOrderService;
import cn.ku52.taishan.schedule.service.AssignService;
import cn.ku52.taishan.schedule.service.EmployeeNormalClockService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 轮次排钟
 */
@Api("轮次排钟")
@RestController
@RequestMapping("/app.php/front-api/employee-normal-clock")
public class EmployeeNormalClockController {
    @Autowired
    EmployeeNormalClockService employeeNormalClockService;

    @Autowired
    GateService gateService;
    @Autowired
    AssignService assignService;

    @Resource
    AppointOrderService appointOrderService;

    /**
     * Held around every handler, so one operator user's rotation changes run one at a time, also
     * against the other controllers using the same key.
     */
    @Resource
    LockService lockService;
    
    @PostMapping("/update-sort")
    @ApiOperation("更新sort")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeNormalClockUpdateSort(@RequestParam long employeeId, @RequestParam int sort){
        // Stays 0 when acquire throws, and finally still hands it to release.
        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Each endpoint passes its own code: 144001 here, 144005 for minus, 144003 for back
            // and 144004 for plus.
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 144001);
            if(!task){
                throw new RuntimeException("您没有技师状态操作类拖动技师位置的权限");
            }
            // The inner catch covers only the service call, so service errors become a failure
            // response. The permission exception above escapes, because the outer try catches only
            // LockException.
            try {
                employeeNormalClockService.updateSort(AuthContext.getOperator(), employeeId, sort);
            } catch(Exception e){
                return new JsonResult<>(false, e.getMessage(), null);
            }
            return new JsonResult<>(true, "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        }finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/minus")
    @ApiOperation("轮次排钟-减轮数")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeNormalClockMinus(@RequestParam long employeeId, @RequestParam int num){
        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Checked inside the lock, so a rejected count still waits for and holds the lock
            // until finally runs.
            if(num <= 0){
                return new JsonResult<>(false, "轮数不合法[num]", null);
            }
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 144005);
            if(!task){
                throw new RuntimeException("您没有技师状态操作类技师减轮数的权限");
            }
            try {
                // The count is negated so updateNum serves both directions. For example, num=3
                // becomes a delta of -3 recorded as TYPE_MANUAL_MINUS, whereas the plus handler
                // passes 3 with TYPE_MANUAL_ADD.
                employeeNormalClockService.updateNum(AuthContext.getOperator(), employeeId, -1 * num, ArrangeRecord.TYPE_MANUAL_MINUS);
            } catch(Exception e){
                return new JsonResult<>(false, e.getMessage(), null);
            }
            return new JsonResult<>(true, "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        }finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/back")
    @ApiOperation("返回上一次")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeNormalClockBack(@RequestParam long employeeId){
        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 144003);
            if(!task){
                throw new RuntimeException("您没有技师状态操作类技师返回上一位置的权限");
            }
            try {
                // Unlike the other handlers, this one passes only the operator's user id to the
                // service, not the whole operator.
                employeeNormalClockService.back(AuthContext.getOperator().getUserId(), employeeId);
            } catch(Exception e){
                return new JsonResult<>(false, e.getMessage(), null);
            }
            return new JsonResult<>(true, "", "更新成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        }finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/plus")
    @ApiOperation("轮次排钟-加轮数")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeNormalClockPlus(@RequestParam long employeeId, @RequestParam int num){
        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            if(num <= 0){
                return new JsonResult<>(false, "轮数不合法[num]", null);
            }
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 144004);
            if(!task){
                throw new RuntimeException("您没有技师状态操作类技师加轮数的权限");
            }
            try {
                // Same shape as the minus handler, except the positive count is passed unchanged
                // with TYPE_MANUAL_ADD.
                employeeNormalClockService.updateNum(AuthContext.getOperator(), employeeId, num, ArrangeRecord.TYPE_MANUAL_ADD);
            } catch(Exception e){
                return new JsonResult<>(false, e.getMessage(), null);
            }
            return new JsonResult<>(true, "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        }finally {
            lockService.release(lockId);
        }
    }
}
