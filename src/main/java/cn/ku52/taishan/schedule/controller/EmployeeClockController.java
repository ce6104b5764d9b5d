/*
 * Handles manual changes to the tagged clock queue: adding or subtracting rounds, swapping an
 * employee's position and returning to the previous position, each delegated to
 * EmployeeClockService. Every endpoint first acquires a per-user lock whose key comes from
 * AppointOrderService.lockKey, then validates its input and, for the older endpoints, checks a
 * permission code through GateService. It then calls the service and releases the lock in finally.
 * Validation failures and service exceptions become failure JsonResults, a failed acquire becomes
 * a retry message, and a failed permission check throws a RuntimeException out of the method.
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
import cn.ku52.taishan.schedule.service.EmployeeClockService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api("标签排钟")
@RestController
@RequestMapping("/app.php/front-api/employee-clock")
public class EmployeeClockController {

    @Autowired
    EmployeeClockService employeeClockService;

    /**
     * Consulted for permission codes by /minus, /plus, /update and /back; the -new endpoints do
     * not call it.
     */
    @Autowired
    GateService gateService;

    @Resource
    LockService lockService;

    /**
     * Used here only to build lock keys; the clock changes themselves go through
     * employeeClockService.
     */
    @Resource
    AppointOrderService appointOrderService;


    @PostMapping("/plus-new")
    @ApiOperation("手动加轮数新API")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeClockPlusNew(
            @RequestParam(value = "employeeId") long employeeId,
            @RequestParam(value = "tagId", required = false) Long tagId,
            @RequestParam(value = "num") int num
    ) {

        // Left at 0 if acquire throws, and the finally block passes that value to release.
        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Checked after the lock is held, so an invalid num still acquires the lock and then
            // releases it through finally; zero and negatives are rejected because each endpoint
            // sets the sign itself.
            if (num <= 0) {
                return new JsonResult<>(false, "轮数不合法[num]", null);
            }

            try {

                // tagId may be null here since it is optional; unlike /plus, no gateService
                // permission check is made before this call.
                employeeClockService.updateNumNew(AuthContext.getOperator(), employeeId, tagId, num, ArrangeRecord.TYPE_MANUAL_ADD);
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




    @PostMapping("/minus")
    @ApiOperation("标签排钟-减轮数")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeClockMinus(
            @RequestParam(value = "employeeId") long employeeId,
            @RequestParam(value = "tagId") long tagId,
            @RequestParam(value = "num") int num
    ) {

        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            if (num <= 0) {
                return new JsonResult<>(false, "轮数不合法[num]", null);
            }
            // 144005: permission code for decreasing rounds
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 144005L);
            if (!task) {
                throw new RuntimeException("您没有技师状态操作类技师减轮数的权限");
            }

            try {

                // The positive num is negated for a decrease: num = 3 passes -3 with
                // TYPE_MANUAL_MINUS.
                employeeClockService.updateNum(AuthContext.getOperator(), employeeId, tagId, num * -1, ArrangeRecord.TYPE_MANUAL_MINUS);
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



    @PostMapping("/minus-new")
    @ApiOperation("手动减轮数新API")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeClockMinusNew(
            @RequestParam(value = "employeeId") long employeeId,
            @RequestParam(value = "tagId", required = false) Long tagId,
            @RequestParam(value = "num") int num
    ) {

        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            if (num <= 0) {
                return new JsonResult<>(false, "轮数不合法[num]", null);
            }

            try {

                // Same negation as /minus, e.g. num = 2 becomes -2, but tagId may be null and no
                // permission code is checked before this call.
                employeeClockService.updateNumNew(AuthContext.getOperator(), employeeId, tagId, num * -1, ArrangeRecord.TYPE_MANUAL_MINUS);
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




    @PostMapping("/plus")
    @ApiOperation("标签排钟-加轮数")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeClockPlus(
            @RequestParam(value = "employeeId") long employeeId,
            @RequestParam(value = "tagId") long tagId,
            @RequestParam(value = "num") int num
    ) {

        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            if (num <= 0) {
                return new JsonResult<>(false, "轮数不合法[num]", null);
            }
            // 144004: permission code for increasing rounds
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 144004L);
            if (!task) {
                throw new RuntimeException("您没有技师状态操作类技师加轮数的权限");
            }

            try {

                // num is passed as given, already known to be positive, with TYPE_MANUAL_ADD.
                employeeClockService.updateNum(AuthContext.getOperator(), employeeId, tagId, num, ArrangeRecord.TYPE_MANUAL_ADD);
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

    @PostMapping("/update")
    @ApiOperation("标签排钟-更新排序值")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeClockUpdate(
            @RequestParam(value = "employeeId") long employeeId,
            @RequestParam(value = "tagId") long tagId,
            @RequestParam(value = "exchangeEmployeeId") int exchangeEmployeeId,
            @RequestParam(value = "exchangePos") String exchangePos
    ) {

        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // isEmpty covers both null and ""; any value other than exactly "next" or "prev" is
            // rejected, including other letter cases.
            if (StringUtils.isEmpty(exchangePos)||(!"next".equals(exchangePos) && !"prev".equals(exchangePos))){
                return new JsonResult<>(false, "位置参数不合法[exchangePos]", null);
            }

            // 144001: permission code for dragging an employee's position
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 144001L);

            if (!task) {
                throw new RuntimeException("您没有技师状态操作类拖动技师位置的权限");
            }

            try {

                // exchangePos is known here to be "next" or "prev"; the permission check above
                // runs only after that validation passes.
                employeeClockService.updateEmployeeClockSort(AuthContext.getOperator(), employeeId, tagId, exchangeEmployeeId, exchangePos);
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

    @PostMapping("/back")
    @ApiOperation("返回上一次")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeClockBack(
            @RequestParam(value = "employeeId") long employeeId,
            @RequestParam(value = "tagId") long tagId
    ) {

        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);

            // Both ids must be positive before the permission check runs, so bad ids are reported
            // without a GateService call.
            if (employeeId <= 0) {
                return new JsonResult<>(false, "技师ID不合法[employeeId]", null);
            }

            if (tagId <= 0) {
                return new JsonResult<>(false, "标签ID不合法[tagId]", null);
            }


            // 144003: permission code for returning to the previous position
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 144003L);

            if (!task) {
                throw new RuntimeException("您没有技师状态操作类技师返回上一位置的权限");
            }

            try {

                // Unlike the other endpoints, the service gets only the operator's user id, not
                // the whole operator.
                employeeClockService.back(AuthContext.getOperator().getUserId(), employeeId, tagId);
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

    @PostMapping("/back-new")
    @ApiOperation("返回上一次 新API")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeClockBackNew(
            @RequestParam(value = "employeeId") long employeeId,
            @RequestParam(value = "tagId", required = false) Long tagId
    ) {

        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);

            try {

                // This controller does no id validation and no permission check here; tagId may be
                // null, and all checks are left to backNew.
                employeeClockService.backNew(AuthContext.getOperator(), employeeId, tagId);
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
