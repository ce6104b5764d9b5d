/*
 * Exposes the service-pad technician endpoints. Four reads return trends, the technicians
 * available for waiting appointments, and one technician's details or work details, each scoped to
 * the operator's user id. Two writes set a technician's operation status to suspended or free. The
 * writes take the per-user lock built by appointOrderService.lockKey, validate the boxed
 * employeeId, call employeeStatusService.updateOperationStatus with the operator and the target
 * status, and release the lock in finally. Unlike the front-desk handlers, these writes make no
 * gateService call.
 */
package cn.ku52.taishan.schedule.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.schedule.dto.EmployeePadDetailDto;
import cn.ku52.taishan.schedule.dto.EmployeePadListForWaitAppointDto;
import cn.ku52.taishan.schedule.dto.EmployeePadTrendsDto;
import cn.ku52.taishan.schedule.dto.EmployeePadWorkDetailDto;
import cn.ku52.taishan.schedule.model.EmployeeStatus;
import cn.ku52.taishan.schedule.service.AppointOrderService;
import cn.ku52.taishan.schedule.service.EmployeeService;
import cn.ku52.taishan.schedule.service.EmployeeStatusService;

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

/**
 * 排钟模块-智客
 */
@Api(tags = "排钟模块-智客")
@RestController
@RequestMapping("/app.php/service-pad-api/employee")
public class EmployeePadController {
    @Autowired
    EmployeeService employeeService;

    @Autowired
    EmployeeStatusService employeeStatusService;

    @Resource
    AppointOrderService appointOrderService;

    /**
     * Shares its key scheme with the other scheduling controllers, so pad status changes and
     * front-desk changes by the same user exclude each other.
     */
    @Resource
    LockService lockService;

    @GetMapping("/trends")
    @ApiOperation("技师动态API")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<EmployeePadTrendsDto>> employeePadTrends(){
        return new JsonResult<>(employeeService.padTrends(AuthContext.getOperator().getUserId()));
    }

    @GetMapping("/list-for-wait-appoint")
    @ApiOperation("所有可排钟的技师")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<EmployeePadListForWaitAppointDto>> employeePadListForWaitAppoint(){
        return new JsonResult<>(employeeService.padListForWaitAppoint(AuthContext.getOperator().getUserId()));
    }

    @GetMapping("/detail")
    @ApiOperation("员工详情")
    @Authorize({"gateway", "operator"})
    public JsonResult<EmployeePadDetailDto> employeePadDetail(@RequestParam Long employeeId){
        // employeeId is a boxed Long passed on without checks, so null or non-positive values
        // reach padDetails as given.
        return new JsonResult<>(employeeService.padDetails(AuthContext.getOperator().getUserId(), employeeId));
    }

    @PostMapping("/work-detail")
    @ApiOperation("员工工作详情")
    @Authorize({"gateway", "operator"})
    public JsonResult<EmployeePadWorkDetailDto> employeePadWorkDetail(@RequestParam Long employeeId){
        // Mapped as POST although it only fetches, while the detail endpoint above is GET.
        return new JsonResult<>(employeeService.padWorkDetail(AuthContext.getOperator().getUserId(), employeeId));
    }

    @PostMapping("/suspend")
    @ApiOperation("技师暂停")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeePadSuspend(@RequestParam Long employeeId){
        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // The null test must come before the comparison below, because unboxing a null Long to
            // compare it with 0 throws NullPointerException.
            if(employeeId == null){
                return new JsonResult<>(false, "技师ID不允许为空", null);
            }
            if(employeeId <= 0){
                return new JsonResult<>(false, "技师ID不合法", null);
            }
            try{
                // Service errors are caught here and returned as a failure, since the outer try
                // catches only LockException.
                employeeStatusService.updateOperationStatus(AuthContext.getOperator(), employeeId, EmployeeStatus.OPERATION_STATUS_SUSPEND);
            } catch (Exception e){
                return new JsonResult<>(false, e.getMessage(), null);
            }
            return new JsonResult<>(true, "", "暂停成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        }finally {
            // Runs on every path, including the early returns for a null or invalid id, because
            // those happen after acquire.
            lockService.release(lockId);
        }
    }

    @PostMapping("/free")
    @ApiOperation("技师空闲")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> employeePadFree(@RequestParam Long employeeId){
        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            if(employeeId == null){
                return new JsonResult<>(false, "技师ID不允许为空", null);
            }
            if(employeeId <= 0){
                return new JsonResult<>(false, "技师ID不合法", null);
            }
            try {
                // Same flow as employeePadSuspend; only the target status constant and the success
                // message differ.
                employeeStatusService.updateOperationStatus(AuthContext.getOperator(), employeeId, EmployeeStatus.OPERATION_STATUS_FREE);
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
