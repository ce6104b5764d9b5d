/*
 * Exposes two POST endpoints through which a gateway or operator records a technician clocking on
 * or off at a store. Each request takes a lock keyed on the calling user's ID, checks the
 * technician and store IDs, and then hands them to the punch record service. A bad ID, a service
 * exception or a failed lock each come back as a JsonResult with success false and a message. The
 * lock token is released on every path through the try.
 */
package cn.ku52.taishan.schedule.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.schedule.service.AppointOrderService;
import cn.ku52.taishan.schedule.service.PunchRecordService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 排钟（打卡）
 */

@Api(tags = "排钟模块")
@RestController
@RequestMapping("/app.php/employee/punch-record")
public class PunchRecordController {
    @Autowired
    private PunchRecordService punchRecordService;

    @Resource
    LockService lockService;

    @Resource
    AppointOrderService appointOrderService;

    /**
     * 技师打卡上班
     * @param uid 门店ID
     * @param employeeId 技师ID
     */
    @PostMapping("/on-work")
    @ApiOperation("技师打卡上班")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeOnWork(@RequestParam("uid") Long uid,
                                             @RequestParam("employee_id") Long employeeId) {
        // The key comes from the authenticated caller's ID, not the technician, so punches from
        // one caller run one at a time. Long.parseLong runs before the try, so a non-numeric user
        // ID escapes as NumberFormatException and no lock is taken.
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        // Starts at 0 so the finally block still has a value to pass to release when acquire
        // throws.
        long token = 0;
        try {
            // The ID checks below run while the lock is held, so even a rejected request keeps the
            // key busy until release.
            token = lockService.acquire(key, 30, 5000);
            if (employeeId == null) {
                return new JsonResult<>(false, "技师ID不允许为空", null);
            } else if (employeeId <= 0) {
                return new JsonResult<>(false, "技师ID不合法", null);
            }

            if (uid == null) {
                return new JsonResult<>(false, "门店ID不允许为空", null);
            } else if (uid <= 0) {
                return new JsonResult<>(false, "门店ID不合法", null);
            }

            try {
                punchRecordService.onWork(uid, employeeId);
            } catch (Exception e) {
                // Any service exception becomes a failure response carrying that exception's own
                // message.
                return new JsonResult<>(false, e.getMessage(), null);
            }
            return new JsonResult<>(true, "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            // A LockException means the key could not be obtained within the limits given to
            // acquire, so it is reported as too-frequent rather than as an error.
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(token);
        }
    }

    /**
     * 技师打卡下班
     * @param uid 门店ID
     * @param employeeId 技师ID
     */
    @PostMapping("/off-work")
    @ApiOperation("技师打卡下班")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeeOffWork(@RequestParam("uid") Long uid,
                                              @RequestParam("employee_id") Long employeeId) {
        // Same locking, check order and error mapping as employeeOnWork; only the service call
        // differs.
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        long token = 0;
        try {
            token = lockService.acquire(key, 30, 5000);

            if (employeeId == null) {
                return new JsonResult<>(false, "技师ID不允许为空", null);
            } else if (employeeId <= 0) {
                return new JsonResult<>(false, "技师ID不合法", null);
            }

            if (uid == null) {
                return new JsonResult<>(false, "门店ID不允许为空", null);
            } else if (uid <= 0) {
                return new JsonResult<>(false, "门店ID不合法", null);
            }

            try {
                punchRecordService.offWork(uid, employeeId);
            } catch (Exception e) {
                return new JsonResult<>(false, e.getMessage(), null);
            }
            return new JsonResult<>(true, "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(token);
        }
    }
}
