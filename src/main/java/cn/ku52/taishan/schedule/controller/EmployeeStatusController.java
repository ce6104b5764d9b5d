/*
 * Exposes POST endpoints that change one employee's work, operation, booking and clock statuses,
 * and every endpoint runs the same sequence. It derives a lock key from the signed-in user's id
 * and acquires it through LockService. It then validates employeeId, checks a gate permission for
 * most actions, and hands the change to EmployeeStatusService. Service exceptions become a failed
 * JsonResult carrying their message, a LockException becomes a retry-later failure, and the
 * finally block releases the lock id. Because the key depends only on the caller, concurrent
 * status requests from one user are serialized even when they target different employees.
 */
package cn.ku52.taishan.schedule.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.schedule.model.EmployeeStatus;
import cn.ku52.taishan.schedule.service.AppointOrderService;
import cn.ku52.taishan.schedule.service.EmployeeStatusService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "技师工作状态")
@RestController
@RequestMapping("/app.php/front-api/employee-status")
public class EmployeeStatusController {

    @Autowired
    EmployeeStatusService employeeStatusService;

    /**
     * Answers whether the operator's employee id holds a given numeric permission code; a false
     * answer stops a handler before any status change.
     */
    @Autowired
    GateService gateService;

    /**
     * Its acquire returns an id that each handler hands back to release in its finally block.
     */
    @Resource
    LockService lockService;

    /**
     * Used here only for lockKey, so status changes lock on whatever key that method derives from
     * the caller's user id.
     */
    @Resource
    AppointOrderService appointOrderService;

    /**
     * Marks an employee as on work. Example: a caller with user id 7 locks lockKey(7), employeeId
     * 15 passes both checks, gate code 144002 is granted, and onWork(operator user id, 15) returns
     * normally, giving a success result. With employeeId 0 the handler instead returns the
     * invalid-id failure and still releases the lock.
     */
    @PostMapping("/on-work")
    @ApiOperation(value = "技师上班")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeStatusOnWork(@RequestParam Long employeeId) {

        // Starts at 0 so the finally block has a value to pass even when acquire throws before
        // assigning it.
        long lockId = 0;
        // Long.parseLong sits outside the try, so a non-numeric user id throws
        // NumberFormatException straight out of the method before any lock is taken.
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            // The arguments 30 and 5000 go unchanged to LockService; failing to obtain the lock
            // surfaces as LockException, caught below.
            lockId = lockService.acquire(key, 30, 5000);

            // Validation runs after locking, so even rejected requests take and release the lock.
            if (employeeId == null) return new JsonResult<>(false, "技师ID不允许为空", null);
            if (employeeId <= 0) return new JsonResult<>(false, "技师ID不合法", null);

            // The permission is looked up by the operator's employee id, not by the user id used
            // for the lock key.
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 144002L);
            // This RuntimeException is not a LockException, so it is not turned into a JsonResult
            // here; it leaves the method after finally releases the lock.
            if (!task) throw new RuntimeException("您没有技师状态操作类操作技师状态的权限");

            // Any exception from the service, checked or unchecked, becomes a failed result whose
            // message is the exception's own text.
            try {
                // onWork receives only the operator's user id, while the operation, booking and
                // clock updates below receive the whole operator object.
                employeeStatusService.onWork(AuthContext.getOperator().getUserId(), employeeId);
            } catch (Exception e) {
                return new JsonResult<>(false, e.getMessage(), null);
            }

            // Success carries an empty message and a fixed result string as the third argument.
            return new JsonResult<>(true, "", "操作成功");
        } catch (LockException e) {
            // The stack trace goes to standard error; the client only gets the generic retry
            // message.
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            // Runs on every exit, including early returns for invalid ids and service failures.
            lockService.release(lockId);
        }
    }

    /**
     * Same sequence as on-work but calls offWork; it shares gate code 144002 with on-work, suspend
     * and free.
     */
    @PostMapping("/off-work")
    @ApiOperation(value = "技师下班")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeStatusOffWork(@RequestParam Long employeeId) {


        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);

            if (employeeId == null) return new JsonResult<>(false, "技师ID不允许为空", null);
            if (employeeId <= 0) return new JsonResult<>(false, "技师ID不合法", null);

            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 144002L);
            if (!task) throw new RuntimeException("您没有技师状态操作类操作技师状态的权限");

            try {
                employeeStatusService.offWork(AuthContext.getOperator().getUserId(), employeeId);
            } catch (Exception e) {
                return new JsonResult<>(false, e.getMessage(), null);
            }

            return new JsonResult<>(true, "", "操作成功");

        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * Sets the operation status to OPERATION_STATUS_SUSPEND; it differs from update-free only in
     * that constant.
     */
    @PostMapping("/update-suspend")
    @ApiOperation("技师暂停")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeStatusUpdateSuspend(@RequestParam Long employeeId) {


        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);

            if (employeeId == null) return new JsonResult<>(false, "技师ID不允许为空", null);
            if (employeeId <= 0) return new JsonResult<>(false, "技师ID不合法", null);

            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 144002L);
            if (!task) throw new RuntimeException("您没有技师状态操作类操作技师状态的权限");

            try {
                employeeStatusService.updateOperationStatus(AuthContext.getOperator(), employeeId, EmployeeStatus.OPERATION_STATUS_SUSPEND);
            } catch (Exception e) {
                return new JsonResult<>(false, e.getMessage(), null);
            }

            return new JsonResult<>(true, "", "操作成功");

        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * Sets the operation status to OPERATION_STATUS_FREE under the shared gate code 144002.
     */
    @PostMapping("/update-free")
    @ApiOperation("技师空闲")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeStatusUpdateFree(@RequestParam Long employeeId) {


        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);

            if (employeeId == null) return new JsonResult<>(false, "技师ID不允许为空", null);
            if (employeeId <= 0) return new JsonResult<>(false, "技师ID不合法", null);

            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 144002L);
            if (!task) throw new RuntimeException("您没有技师状态操作类操作技师状态的权限");

            try {
                employeeStatusService.updateOperationStatus(AuthContext.getOperator(), employeeId, EmployeeStatus.OPERATION_STATUS_FREE);
            } catch (Exception e) {
                return new JsonResult<>(false, e.getMessage(), null);
            }

            return new JsonResult<>(true, "", "操作成功");

        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/update-booking-status-yes")
    @ApiOperation("技师预约")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeStatusUpdateBookingStatusYes(@RequestParam Long employeeId) {


        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);

            if (employeeId == null) return new JsonResult<>(false, "技师ID不允许为空", null);
            if (employeeId <= 0) return new JsonResult<>(false, "技师ID不合法", null);


            try {
                employeeStatusService.updateBookingStatus(AuthContext.getOperator(), employeeId, EmployeeStatus.BOOKING_STATUS_YES);
            } catch (Exception e) {
                return new JsonResult<>(false, e.getMessage(), null);
            }

            return new JsonResult<>(true, "", "操作成功");

        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }

    }

    /**
     * Mirrors booking-yes, passing BOOKING_STATUS_NO to the same service method.
     */
    @PostMapping("/update-booking-status-no")
    @ApiOperation("技师取消预约")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeStatusUpdateBookingStatusNo(@RequestParam Long employeeId) {


        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);

            if (employeeId == null) return new JsonResult<>(false, "技师ID不允许为空", null);
            if (employeeId <= 0) return new JsonResult<>(false, "技师ID不合法", null);


            try {
                employeeStatusService.updateBookingStatus(AuthContext.getOperator(), employeeId, EmployeeStatus.BOOKING_STATUS_NO);
            } catch (Exception e) {
                return new JsonResult<>(false, e.getMessage(), null);
            }

            return new JsonResult<>(true, "", "操作成功");

        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }

    }

    /**
     * Checks its own gate code 144006 instead of the shared status code, then passes
     * CLOCK_STATUS_PRIOR.
     */
    @PostMapping("/clock-prior")
    @ApiOperation("技师优先排钟")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeStatusClockPrior(@RequestParam Long employeeId) {


        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);

            if (employeeId == null) return new JsonResult<>(false, "技师ID不允许为空", null);
            if (employeeId <= 0) return new JsonResult<>(false, "技师ID不合法", null);

            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 144006L);
            if (!task) throw new RuntimeException("您没有技师状态操作类优先排钟的权限");

            try {
                employeeStatusService.updateClockStatus(AuthContext.getOperator(), employeeId, EmployeeStatus.CLOCK_STATUS_PRIOR);
            } catch (Exception e) {
                return new JsonResult<>(false, e.getMessage(), null);
            }

            return new JsonResult<>(true, "", "操作成功");

        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * Reverses clock-prior by passing CLOCK_STATUS_NORMAL, with permission checked separately
     * under code 144007.
     */
    @PostMapping("/clock-normal")
    @ApiOperation("技师取消优先排钟")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeStatusClockNormal(@RequestParam Long employeeId) {


        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);

            if (employeeId == null) return new JsonResult<>(false, "技师ID不允许为空", null);
            if (employeeId <= 0) return new JsonResult<>(false, "技师ID不合法", null);

            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 144007L);
            if (!task) throw new RuntimeException("您没有技师状态操作类取消优先排钟的权限");

            try {
                employeeStatusService.updateClockStatus(AuthContext.getOperator(), employeeId, EmployeeStatus.CLOCK_STATUS_NORMAL);
            } catch (Exception e) {
                return new JsonResult<>(false, e.getMessage(), null);
            }

            return new JsonResult<>(true, "", "操作成功");

        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }


    }


}
