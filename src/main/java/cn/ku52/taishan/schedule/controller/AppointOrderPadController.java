/*
 * Serves the pad client's appointment-order (排钟) screens: one endpoint reads a page of orders, one
 * returns technician hints for a room, and the rest create, move, re-room or cancel orders. Every
 * mutating endpoint follows the same steps: build a lock key from the authenticated user id,
 * acquire it through LockService, make a single AppointOrderService call, and release the lock in
 * finally. A failure from the service call becomes a failed JsonResult carrying the exception
 * message, and a LockException becomes a "too frequent" reply. Only creation runs a further step,
 * AssignService.run, after it succeeds.
 */
package cn.ku52.taishan.schedule.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.schedule.dto.AppointOrderPadInfoForCreateByRoomRequest;
import cn.ku52.taishan.schedule.dto.AppointOrderPadList;
import cn.ku52.taishan.schedule.dto.AppointOrderPadSearch;
import cn.ku52.taishan.schedule.dto.OrderInfoForCreateByRoomPayDto;
import cn.ku52.taishan.schedule.model.AppointOrder;
import cn.ku52.taishan.schedule.service.AppointOrderService;
import cn.ku52.taishan.schedule.service.AssignService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "排钟模块-智客")
@RestController
@RequestMapping("/app.php/service-pad-api/appoint-order")
public class AppointOrderPadController {
    @Autowired
    AppointOrderService appointOrderService;
    @Autowired
    AssignService assignService;

    /**
     * Shared by every mutating endpoint below; they take the same key for the same user id, so
     * those calls never overlap for that user.
     */
    @Resource
    LockService lockService;

    @GetMapping
    @ApiOperation("获取排钟数据")
    @cn.ku52.taishan.common.auth.Authorize({"gateway","operator"})
    public JsonResult<AppointOrderPadList> appointOrderPadList(@SpringQueryMap @Valid  AppointOrderPadSearch search)
    {
        // The search object is bound from query parameters through SpringQueryMap and validated
        // before this runs; the result is scoped to the operator's user id.
        return new JsonResult(appointOrderService.pageListPad(AuthContext.getOperator().getUserId(),search));
    }

    @PostMapping("/create")
    @ApiOperation("新增排钟")
    @cn.ku52.taishan.common.auth.Authorize({"gateway","operator"})
    public JsonResult<String> appointOrderPadCreateByRoom(@SpringQueryMap @Valid AppointOrderPadInfoForCreateByRoomRequest search)
    {
        // Starts at 0 so the finally block has a value to pass to release even when acquire throws
        // before assigning it.
        long lockId = 0L;
        // Long.parseLong runs before the try, so a non-numeric or null user id throws
        // NumberFormatException here, uncaught and with no lock taken.
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            // If the lock cannot be obtained, a LockException skips the work and goes straight to
            // the "too frequent" handler.
            lockId = lockService.acquire(key, 30, 5000);
            try {
                appointOrderService.createByRoomPad(AuthContext.getOperator(),search);
            } catch (Exception e) {
                return new JsonResult<>(false,e.getMessage(),null);
            }
            // Runs only after creation succeeded and while the lock is still held; its failure is
            // only printed and the reply still reports success.
            try {
                assignService.run(AuthContext.getOperator().getUserId());
            } catch (Exception e) {
                System.out.println("自动安排技师报错:"+e.getMessage());
            }
            return new JsonResult<>(true,"","安排成功");
        }catch (LockException e){
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            // Runs on every exit path, including the early returns inside the nested try blocks.
            lockService.release(lockId);
        }
    }

    @PostMapping("/info-for-create-by-room")
    @ApiOperation("房间排钟提示技师数据")
    @cn.ku52.taishan.common.auth.Authorize({"gateway","operator"})
    public JsonResult<List<OrderInfoForCreateByRoomPayDto>> appointOrderPadInfoForCreateByRoom(@SpringQueryMap @Valid AppointOrderPadInfoForCreateByRoomRequest search)
    {
        return new JsonResult(appointOrderService.infoForCreateByRoomPad(AuthContext.getOperator(),search));
    }

    @PostMapping("/change-employee")
    @ApiOperation("更换技师")
    @cn.ku52.taishan.common.auth.Authorize({"gateway","operator"})
    public JsonResult<String> appointOrderPadChangeEmployee(@RequestParam String id)
    {
        long lockId = 0L;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // The empty check comes after the lock is taken, so a null or empty id still acquires
            // and releases the lock without calling the service.
            if (StringUtils.isEmpty(id))
            {
                return new JsonResult<>(false,"排钟ID不允许为空",null);
            }
            try {
                // The third argument is a fixed string specific to this pad endpoint.
                appointOrderService.changeEmployee(AuthContext.getOperator(), id,"appoint_order:change_employee_pad");
            } catch (Exception e) {
                return new JsonResult<>(false,e.getMessage(),null);
            }
            return new JsonResult<>(true,"","更换技师成功");
        }catch (LockException e){
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/backward")
    @ApiOperation("优先排钟")
    @cn.ku52.taishan.common.auth.Authorize({"gateway","operator"})
    public JsonResult<String> appointOrderPadBackward(@RequestParam String id)
    {
        long lockId = 0L;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            try {
                // The /backward route delegates to forwardById, while /forward below delegates to
                // backwardById, so changing either call changes what that route does.
                appointOrderService.forwardById(AuthContext.getOperator(), id);
            } catch (Exception e) {
                return new JsonResult<>(false,e.getMessage(),null);
            }
            return new JsonResult<>(true,"","操作成功");
        }catch (LockException e){
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/forward")
    @ApiOperation("向后挪一个 延迟排钟")
    @cn.ku52.taishan.common.auth.Authorize({"gateway","operator"})
    public JsonResult<String> appointOrderPadForward(@RequestParam String id)
    {
        long lockId = 0L;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            try {
                appointOrderService.backwardById(AuthContext.getOperator(), id);
            } catch (Exception e) {
                return new JsonResult<>(false,e.getMessage(),null);
            }
            return new JsonResult<>(true,"","操作成功");
        }catch (LockException e){
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/change-room")
    @ApiOperation("更换房间")
    @cn.ku52.taishan.common.auth.Authorize({"gateway","operator"})
    public JsonResult<String> appointOrderChangeRoom(@RequestParam String id, @RequestParam long roomId)
    {
        long lockId = 0L;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            try {
                appointOrderService.changeRoom(AuthContext.getOperator(),id,roomId);
            } catch (Exception e) {
                return new JsonResult<>(false,e.getMessage(),null);
            }
            return new JsonResult<>(true,"","更换成功");
        }catch (LockException e){
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/cancel")
    @ApiOperation("取消排钟")
    @cn.ku52.taishan.common.auth.Authorize({"gateway","operator"})
    public JsonResult<String> appointOrderPadCancelOneFromFront(@RequestParam String id)
    {
        long lockId = 0L;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            try {
                // Passes null for both the employee id and the mismatch message, so the cancel is
                // not tied to a particular technician, unlike the cancel-for-employee endpoint.
                appointOrderService.cancelOneFromFront(AuthContext.getOperator(), id, null,AppointOrder.EMPLOYEE_BACK_YES,null,AppointOrder.CANCEL_SOURCE_PAD);
            } catch (Exception e) {
                return new JsonResult<>(false,e.getMessage(),null);
            }
            return new JsonResult<>(true,"","取消成功");
        }catch (LockException e){
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/cancel-for-employee")
    @ApiOperation("取消指定技师的排钟信息")
    @cn.ku52.taishan.common.auth.Authorize({"gateway","operator"})
    public JsonResult<String> appointOrderPadCancelForEmployee(@RequestParam String id,@RequestParam long employeeId)
    {
        long lockId = 0L;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Rejects 0 and negative ids after the lock is taken; the lock is still released by
            // finally.
            if (employeeId<=0){
                return new JsonResult<>(false,"技师ID不合法",null);
            }
            try {
                // Unlike /cancel, this passes the employee id together with the mismatch text
                // "排钟ID与技师ID不匹配"; the other flags are the same.
                appointOrderService.cancelOneFromFront(AuthContext.getOperator(), id, employeeId,AppointOrder.EMPLOYEE_BACK_YES,"排钟ID与技师ID不匹配",AppointOrder.CANCEL_SOURCE_PAD);
            } catch (Exception e) {
                return new JsonResult<>(false,e.getMessage(),null);
            }
            return new JsonResult<>(true,"","取消成功");
        }catch (LockException e){
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

}
