/*
 * Endpoints for technician bookings: create a booking, list bookings for one technician or for the
 * store, mark a booking as arrived, and cancel it. The three mutating endpoints take a per-user
 * lock keyed by EmployeeBookingService.lockKey and release it in finally. The to-store and cancel
 * endpoints also check a GateService permission for the operator's employee id before changing
 * anything. The read endpoints take no lock.
 */
package cn.ku52.taishan.schedule.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.schedule.dto.EmployeeBookingDto;
import cn.ku52.taishan.schedule.dto.EmployeeBookingInfoDto;
import cn.ku52.taishan.schedule.model.EmployeeBooking;
import cn.ku52.taishan.schedule.service.EmployeeBookingService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api("预约")
@RestController
@RequestMapping("/app.php/front-api/employee-booking")
public class EmployeeBookingController {
    @Resource
    LockService lockService;
    @Autowired
    EmployeeBookingService employeeBookingService;
    @Autowired
    GateService gateService;

    @PostMapping("/create")
    @ApiOperation("新增预约")
    @Authorize({"gateway","operator"})
    public JsonResult<String> employeeBookingCreate(@RequestParam("employee_id") long employeeId, @RequestParam("data") String data)
    {
        // Starts at 0 so finally can call release even if acquire throws.
        long lockId = 0L;
        String key = employeeBookingService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            // Unlike the other endpoints, create is not wrapped in its own try, so its exceptions
            // reach the generic handler below.
            lockId = lockService.acquire(key, 30, 5000);
            // The PC action source is passed even though the routes sit under front-api.
            employeeBookingService.create(AuthContext.getOperator(),employeeId,data,EmployeeBooking.ACTION_SOURCE_PC);
            return new JsonResult(true,"","新增预约成功");
        }catch (LockException e){
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } catch (Exception e) {
            // Catches every non-lock failure from create; parseLong runs before the try, so its
            // NumberFormatException is not caught here.
            return new JsonResult(false,e.getMessage(),null);
        } finally {
            lockService.release(lockId);
        }
    }

    @ApiOperation("单个技师的预约数据")
    @Authorize({"gateway","operator"})
    @GetMapping("/info-for-employee")
    public JsonResult<List<EmployeeBookingDto>> employeeBookingInfoForEmployee(@RequestParam("employee_id") long employeeId){
        return new JsonResult(employeeBookingService.findListByEmployeeId(AuthContext.getOperator().getUserId(),employeeId));
    }

    @ApiOperation("门店的预约数据")
    @Authorize({"gateway","operator"})
    @GetMapping("/info")
    public JsonResult<List<EmployeeBookingInfoDto>> employeeBookingInfo()
    {
        return new JsonResult(employeeBookingService.info(AuthContext.getOperator().getUserId()));
    }

    @PostMapping("/to-store")
    @ApiOperation("预约数据到店")
    @Authorize({"gateway","operator"})
    public JsonResult<String> employeeBookingToStore(@RequestParam long id)
    {
        long lockId = 0L;
        String key = employeeBookingService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // The permission check runs inside the lock with a fixed task code, using the
            // operator's employee id rather than the user id used for the lock key.
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 121008L);
            if (!task){
                // This RuntimeException is not a LockException and has no inner handler, so it
                // propagates out of the method after finally releases the lock.
                throw new RuntimeException("您没有技师确认到店的权限");
            }
            try {
                // Passes true as the third argument, and cancel below does the same.
                employeeBookingService.toStore(AuthContext.getOperator(), id,true);
            } catch (Exception e) {
                return new JsonResult(false,e.getMessage(),null);
            }
            return new JsonResult(true,"","预约到店成功");
        }catch (LockException e){
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/cancel")
    @ApiOperation("取消预约")
    @Authorize({"gateway","operator"})
    public JsonResult<String> employeeBookingCancel(@RequestParam long id)
    {
        long lockId = 0L;
        String key = employeeBookingService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Uses the same task code as to-store, so one permission governs both arrival and
            // cancellation.
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 121008L);
            if (!task){
                // As in to-store, the exception leaves the method uncaught once finally has
                // released the lock.
                throw new RuntimeException("您没有取消技师预约的权限");
            }
            try {
                employeeBookingService.cancel(AuthContext.getOperator(), id,true);
            } catch (Exception e) {
                return new JsonResult(false,e.getMessage(),null);
            }
            return new JsonResult(true,"","取消预约成功");
        }catch (LockException e){
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

}
