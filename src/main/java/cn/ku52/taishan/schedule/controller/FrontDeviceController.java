/*
 * Exposes the front-desk device endpoints, all limited to the gateway and operator roles. They
 * cancel, advance and create scheduling orders, list room and technician data, and process
 * technician bookings. Each mutating endpoint follows the same order: build a lock key from the
 * caller's user id, acquire the lock, sometimes check gateService.task for the operator's employee
 * id against a fixed code, call the service, then release the lock in finally. A LockException
 * becomes a "too frequent, retry" failure result, and caught service exceptions become failure
 * results carrying their message. Read-only endpoints call the service directly without locking.
 */
package cn.ku52.taishan.schedule.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.schedule.dto.AppointOrderDeviceDto;
import cn.ku52.taishan.schedule.dto.AppointOrderForHomeDto;
import cn.ku52.taishan.schedule.dto.EmployeeInfoForManualDto;
import cn.ku52.taishan.schedule.service.AppointOrderService;
import cn.ku52.taishan.schedule.service.AssignService;
import cn.ku52.taishan.schedule.service.EmployeeBookingService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "排钟模块-上钟器")
@RestController
@RequestMapping("/app.php/device-api/front")
public class FrontDeviceController {
    @Autowired
    AppointOrderService appointOrderService;
    @Autowired
    GateService gateService;
    @Autowired
    AssignService assignService;
    @Resource
    LockService lockService;
    @Autowired
    EmployeeBookingService employeeBookingService;
    /**
     * 排钟数据取消-首页
     */
    @PostMapping("/appoint-cancel-for-home")
    @ApiOperation(value = "排钟数据取消-首页")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> deviceAppointCancelForHome(@RequestParam String id){
        // lockId starts at 0 so the finally block has a value to pass to release even when acquire
        // throws before assigning it. The key is computed before the try, so a non-numeric user id
        // fails with NumberFormatException without touching the lock.
        long lockId = 0L;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));

        try {
            lockId = lockService.acquire(key,30,5000);
            // A false result from gateService.task is treated as missing cancel permission. The
            // RuntimeException thrown below is not a LockException, so it leaves the method
            // instead of becoming a failure JsonResult, and the finally block still releases the
            // lock.
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(),147003L);
            if(!task) {
                throw new RuntimeException("您没有排钟信息取消的权限");
            }
            try {
                // Any service exception is turned into a failure result whose message is the
                // exception's own message, so the device shows the service's error text.
                appointOrderService.deviceAppointCancelForHome(AuthContext.getOperator(),id);
            } catch (Exception e) {
                return new JsonResult<>(false,e.getMessage(),null);
            }
            return new JsonResult<>(true,"","取消成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false,"当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * 排钟数据下一个-首页
     */
    @PostMapping("/appoint-next-for-home")
    @ApiOperation(value = "排钟数据下一个-首页")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> deviceAppointNextHome(@RequestParam String id){
        long lockId = 0L;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));

        try {
            lockId = lockService.acquire(key,30,5000);
            // Same permission pattern as the home cancel endpoint, checked against a different
            // fixed code.
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(),147004L);
            if(!task) {
                throw new RuntimeException("您没有客房上钟器排钟信息下一个的权限");
            }
            try {
                appointOrderService.deviceAppointNextHome(AuthContext.getOperator(),id);
            } catch (Exception e) {
                return new JsonResult<>(false,e.getMessage(),null);
            }
            try {
                // Auto-assignment runs only after the advance succeeded and while the lock is
                // still held. Its failure is printed and ignored, so the response stays successful
                // and the advance is not undone.
                assignService.run(AuthContext.getOperator().getUserId());
            } catch (Exception e) {
                System.out.println("自动安排技师报错:"+e.getMessage());
            }
            return new JsonResult<>(true,"","操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false,"当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * 取消叫钟数据
     */
    @PostMapping("/cancel-appoint-order")
    @ApiOperation(value = "取消叫钟数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> deviceCancelAppointOrder(@RequestParam String id){

        long lockId = 0L;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            // Unlike the home cancel endpoint, this cancel makes no gateService.task check before
            // calling the service.
            lockId = lockService.acquire(key,30,5000);
            try {
                appointOrderService.deviceCancelOneFromFront(AuthContext.getOperator(),id);
            } catch (Exception e) {
                return new JsonResult<>(false,e.getMessage(),null);
            }
            return new JsonResult<>(true,"","取消成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false,"当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * 房间安排
     */
    @PostMapping("/appoint-order-create-v2")
    @ApiOperation(value = "房间安排")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<Map<String,Object>>> appointOrderDeviceCreateV2(@RequestParam(required = false) Long roomId, @RequestParam String projectInfo, @RequestParam(required = false) Integer createSource){
        long lockId = 0L;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));

        try {
            lockId = lockService.acquire(key,30,5000);

            // The emptiness check runs after the lock is acquired, so an empty projectInfo returns
            // early but the finally block still releases the lock. A missing projectInfo is
            // rejected earlier by Spring because the parameter is required by default.
            if(StringUtils.isEmpty(projectInfo)) {
                return new JsonResult<>(false,"projectInfo不允许为空",null);
            }
            List<String> ids;
            try {
                // The ids of the created orders are kept for building the response. A creation
                // failure is printed and returned as a failure result, and auto-assignment is not
                // attempted.
                ids = appointOrderService.deviceCreateByRoom(AuthContext.getOperator(),roomId,projectInfo,createSource);
            } catch (Exception e) {
                e.printStackTrace();
                return new JsonResult<>(false,e.getMessage(),null);
            }
            try {
                assignService.run(AuthContext.getOperator().getUserId());
            } catch (Exception e) {
                System.out.println("自动安排技师报错:"+e.getMessage());
            }
            // The response data is built from the created ids after the auto-assign attempt. An
            // exception here is not caught, so it leaves the method, with the lock released in
            // finally.
            return new JsonResult<>(appointOrderService.deviceCreateByRoomReturnData(AuthContext.getOperator().getUserId(),ids));
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false,"当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * 房间内待处理的安排数据
     */
    @GetMapping("/appoint-order-list")
    @ApiOperation(value = "房间内待处理的安排数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<AppointOrderDeviceDto>> deviceAppointOrderList(){
        // The room id is taken from the authenticated context rather than from a request
        // parameter. It must be a numeric string, or parsing throws NumberFormatException.
        return new JsonResult<>(appointOrderService.deviceFindListByRoomId(AuthContext.getOperator().getUserId(),Long.parseLong(AuthContext.getRoomId())));
    }

    /**
     * 房间内的排钟数据
     */
    @GetMapping("/appoint-order-for-home")
    @ApiOperation(value = "房间内的排钟数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<AppointOrderForHomeDto>> deviceAppointOrderForHome(){
        return new JsonResult<>(appointOrderService.deviceAppointOrderForHome(AuthContext.getOperator().getUserId()));
    }

    /**
     * 技师信息
     */
    @GetMapping("/employee")
    @ApiOperation(value = "技师信息")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<Map<String,Object>>> deviceEmployee(){
        return new JsonResult<>(appointOrderService.deviceEmployee(AuthContext.getOperator()));
    }

    /**
     * 技师列表-为”排钟“点钟页提供
     */
    @GetMapping("/employee-for-arrange")
    @ApiOperation(value = "技师列表-为”排钟“点钟页提供")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<Map<String,Object>>> deviceEmployeeForArrange(){
        return new JsonResult<>(appointOrderService.deviceEmployeeForArrange(AuthContext.getOperator()));
    }

    /**
     * 排钟提示数据
     */
    @PostMapping("/appoint-order-before-create-v3")
    @ApiOperation(value = "排钟提示数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<Map<String,Object>> appointOrderDeviceBeforeCreateV3(@RequestParam(required = false) Long roomId, @RequestParam String projectInfo){
        // Takes the same roomId and projectInfo parameters as the create endpoint but runs without
        // the lock, so it may read state that a concurrent create is changing.
        return new JsonResult<>(appointOrderService.deviceBeforeCreateV3(AuthContext.getOperator(),roomId,projectInfo));
    }

    /**
     * 下一个【房间】
     */
    @PostMapping("/next-for-appoint-create")
    @ApiOperation(value = "下一个")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> deviceNextForAppointCreate(@RequestParam Long roomId, @RequestParam Long employeeId){

        long lockId = 0L;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));

        try {
            lockId = lockService.acquire(key,30,5000);
            // There is no permission check or inner catch here. The service's return value becomes
            // the success flag of the result, and any other service exception propagates out after
            // the lock is released.
            return new JsonResult<>(appointOrderService.deviceNextForAppointCreate(AuthContext.getOperator(),roomId,employeeId),"","操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false,"当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * 排钟手动安排技师时使用
     */
    @PostMapping("/notice-for-appoint-order-manual")
    @ApiOperation(value = "排钟手动安排技师时使用")
    @Authorize({"gateway", "operator"})
    public JsonResult<Map<String,Object>> deviceNoticeForAppointOrderManual(@RequestParam String employeeIds){
        // employeeIds is passed through as a single string, and any splitting or parsing is left
        // to the service.
        return new JsonResult<>(appointOrderService.deviceNoticeForAppointOrderManual(AuthContext.getOperator().getUserId(),employeeIds));
    }

    @GetMapping("/remain-time-v2")
    @ApiOperation("查询技师剩余时间")
    @Authorize({"gateway", "operator"})
    public JsonResult<Long> deviceRemainTimeV2(@RequestParam long employeeId){
        return new JsonResult<>(appointOrderService.deviceRemainTimeV2(AuthContext.getOperator().getUserId(),employeeId));
    }

    /**
     * 技师信息-手动安排点技师展示
     */
    @GetMapping("/employee-info-for-manual")
    @ApiOperation(value = "技师信息-手动安排点技师展示")
    @Authorize({"gateway", "operator"})
    public JsonResult<EmployeeInfoForManualDto> employeeInfoForManual(@RequestParam long employeeId){
        return new JsonResult<>(appointOrderService.employeeInfoForManual(AuthContext.getOperator().getUserId(),employeeId));
    }


    /**
     * 处理技师的预约数据
     */
    @PostMapping("/handle-booking")
    @ApiOperation(value = "处理技师的预约数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> handleBooking(@RequestParam String data){
        long lockId = 0L;
        // The key comes from the booking service rather than the appointment service. Whether this
        // endpoint contends with the others therefore depends on how the two services build their
        // keys.
        String key = employeeBookingService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key,30,5000);
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(),121008L);
            if(!task) {
                throw new RuntimeException("您没有技师确认到店或取消的权限");
            }
            try {
                // The employee id here is parsed from AuthContext.getEmployeeId, while the
                // permission check above uses the operator's employee id. Both the user id and
                // this employee id must be numeric strings, or parsing throws before the service
                // runs.
                employeeBookingService.handleBookingForDevice(Long.parseLong(AuthContext.getUserId()), Long.parseLong(AuthContext.getEmployeeId()), data);
            } catch (Exception e) {
                return new JsonResult<>(false,e.getMessage(),null);
            }
            return new JsonResult<>(true,"","操作成功");

        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false,"当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }
}
