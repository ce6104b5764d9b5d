/*
 * Serves the scheduling module's internal, service-to-service endpoints under
 * /app.php/interior-api. These cover appointment-order remarks, skip records, technician busy/free
 * status, expected appointments, links between appointment orders and consume records, order
 * lookups and changes, and manual technician assignment. Each handler checks its parameters and
 * calls one injected service, then wraps the result in a JsonResult. Invalid input is reported in
 * one of two ways: some handlers return a JsonResult with a false flag, while others throw
 * ValidationException or RuntimeException and leave the response to whatever handles exceptions
 * outside this class. Only assignRun takes a lock, keyed per store via
 * appointOrderService.lockKey.
 */
package cn.ku52.taishan.schedule.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.schedule.dto.AppointConsumeDto;
import cn.ku52.taishan.schedule.dto.AppointOrderListFromFrontDto;
import cn.ku52.taishan.schedule.dto.AppointOrderListFromFrontSearch;
import cn.ku52.taishan.schedule.dto.AppointOrderRemarkDto;
import cn.ku52.taishan.schedule.dto.EmployeeStatusDto;
import cn.ku52.taishan.schedule.dto.OrderUpdateStatusAndInsertRequest;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerDto;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerSearch;
import cn.ku52.taishan.schedule.dto.inner.AppointSkipCreateInnerRequest;
import cn.ku52.taishan.schedule.dto.inner.ExpectAppointInnerDto;
import cn.ku52.taishan.schedule.service.AppointConsumeService;
import cn.ku52.taishan.schedule.service.AppointOrderRemarkService;
import cn.ku52.taishan.schedule.service.AppointOrderService;
import cn.ku52.taishan.schedule.service.AppointSkipService;
import cn.ku52.taishan.schedule.service.AssignService;
import cn.ku52.taishan.schedule.service.EmployeeStatusService;
import cn.ku52.taishan.schedule.service.ExpectAppointService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.Valid;
import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "排钟模块-内部调用接口")
@RestController
@RequestMapping("/app.php/interior-api")
public class InteriorController {
    @Autowired
    AppointOrderService appointOrderService;
    @Autowired
    AssignService assignService;
    @Resource
    LockService lockService;
    @Autowired
    AppointConsumeService appointConsumeService;
    @Autowired
    ExpectAppointService expectAppointService;
    @Autowired
    EmployeeStatusService employeeStatusService;
    @Autowired
    AppointSkipService appointSkipService;
    @Autowired
    AppointOrderRemarkService appointOrderRemarkService;
    @ApiOperation("根据排钟ID 获取最新的一条记录")
    @GetMapping("/appoint-order-remark/findOneByAppointOrderId")
    @Authorize("any-service")
    public JsonResult<AppointOrderRemarkDto> appointOrderRemarkFindOneByAppointOrderId(
            @RequestParam long userId , @RequestParam String id
    ) {
        // Passes userId and id to the service without checks, so an unknown id yields whatever the
        // service returns for no match.
        return new JsonResult(appointOrderRemarkService.findOneByAppointOrderId(userId,id));
    }
    @ApiOperation("新增一条数据")
    @Authorize("any-service")
    @PostMapping("/appoint-skip/create")
    public JsonResult<Map<String, Object>> appointSkipCreate(@Valid @RequestBody AppointSkipCreateInnerRequest request) {
        // @Valid checks the request body before this runs. The operator comes from AuthContext
        // rather than from the body.
        return new JsonResult(appointSkipService.create(AuthContext.getOperator(), request));
    }
    @ApiOperation("获取忙碌技师")
    @Authorize("any-service")
    @GetMapping("/employee-status/findBusyList")
    public JsonResult<List<EmployeeStatusDto>>employeeStatusFindBusyList(
            @RequestParam long userId
    ) {
        // userId is passed through unchecked. Compare findListByEmployeeIds below, which rejects
        // non-positive store IDs.
        return new JsonResult(employeeStatusService.findOperationStatusBusyList(userId));
    }
    @ApiOperation("获取技师")
    @Authorize("any-service")
    @GetMapping("/employee-status/findListByEmployeeIds")
    public JsonResult<List<EmployeeStatusDto>>employeeStatusFindListByEmployeeIds(
            @RequestParam long userId,@RequestParam List<Long> employeeIds
    ) {
        // Returns a failure result instead of throwing, so callers always get a JsonResult body
        // for these checks.
        if (userId <= 0) {
            return new JsonResult(false,"门店ID不合法",null);
        }
        if (employeeIds == null || employeeIds.size() == 0) {
            return new JsonResult(false,"技师ID不允许为空",null);
        }
        // The 1..100 limit counts raw entries before filtering. So 101 IDs are rejected even when
        // duplicates would shrink them, and 100 repeated IDs pass.
        if (employeeIds.size() > 100 ) {
            return new JsonResult(false,"技师ID个数只能是1~100",null);
        }
        // Drops non-positive IDs and duplicates while keeping the first-seen order. For example,
        // [3, 3, -1, 5] becomes [3, 5].
        List<Long> employeeIdList = employeeIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        // Reached when every supplied ID was zero or negative, e.g. [0, -2], which leaves nothing
        // to query.
        if (employeeIdList.size() == 0) {
            return new JsonResult(false,"技师ID不合法",null);
        }
        return new JsonResult(employeeStatusService.findListByEmployeeIds(userId,employeeIdList));
    }
    @ApiOperation("技师空闲,返回变更记录")
    @Authorize("any-service")
    @PostMapping("/employee-status/updateFreeByEmployeeId")
    public JsonResult<List<Map<String, Object>>> employeeStatusUpdateFreeByEmployeeId(
            @RequestParam long userId,@RequestParam long employeeId
    ) {
        // Throws here, unlike the busy endpoint, which returns a failure result. userId is not
        // checked.
        if (employeeId <= 0) {
            throw new ValidationException("技师ID不合法");
        }
        List<Map<String, Object>> transferList;
        // Any exception from the service becomes a false result carrying its message, so the
        // caller sees the message rather than an error status. The returned list is the transfer
        // records the service produced.
        try {
            transferList = employeeStatusService.updateFreeByEmployeeIdNotInsertTransfer(userId,employeeId);
        }catch (Exception e) {
            return new JsonResult(false,e.getMessage(),null);
        }
        return new  JsonResult(transferList);
    }
    @ApiOperation("技师空闲 并且新增变更记录")
    @Authorize("any-service")
    @PostMapping("/employee-status/updateFree")
    public JsonResult<Boolean> employeeStatusFree(
            @RequestParam long userId,@RequestParam long employeeId,@RequestParam String businessType
    ) {
        if (employeeId <= 0) {
            throw new ValidationException("技师ID不合法");
        }
        // Returns the service's boolean through the two-argument JsonResult constructor, with an
        // empty second argument. businessType is passed through unchecked.
        return new JsonResult(employeeStatusService.updateFreeByEmployeeId(userId,employeeId,businessType),"");
    }
    @ApiOperation("技师忙碌")
    @Authorize("any-service")
    @PostMapping("/employee-status/update-busy")
    public JsonResult<Map<String, Object>> employeeStatusUpdateBusy(
            @RequestParam long userId,@RequestParam long employeeId
    ) {
        // Returns a failure result instead of throwing, so a bad employeeId never reaches the
        // service.
        if (employeeId <= 0) {
            return new JsonResult(false,"技师ID不合法",null);
        }
        return new JsonResult(true,"",employeeStatusService.updateOperationStatusBusy(userId,employeeId));
    }
    @ApiOperation("根据技师ID查看是否有预排数据")
    @Authorize("any-service")
    @GetMapping("/expect-appoint/findIdByEmployeeId")
    public JsonResult<Long> expectAppointFindIdByEmployeeId(
            @RequestParam long userId,@RequestParam long employeeId
    ) {
        return new JsonResult(expectAppointService.findIdByEmployeeId(userId,employeeId));
    }
    @ApiOperation("根据排钟IDS查看是否有预排数据")
    @Authorize("any-service")
    @GetMapping("/expect-appoint/findListByAppointOrderIds")
    public JsonResult<List<ExpectAppointInnerDto>> expectAppointFindListByAppointOrderIds(
            @RequestParam long userId,@RequestParam List<String> appointOrderIds
    ) {
        // Enforces 1..100 IDs. Duplicates and blank strings are not removed here, so they count
        // toward the limit and reach the service as given.
        if (appointOrderIds == null || appointOrderIds.size() == 0) {
            throw new ValidationException("IDS不允许为空");
        }
        if (appointOrderIds.size() > 100) {
            throw new ValidationException("ids个数需要在1到100之间");
        }
        return new JsonResult(expectAppointService.findListByAppointOrderIds(userId,appointOrderIds));
    }
    @ApiOperation("根据consumeIds获取appointOrderIds")
    @Authorize("any-service")
    @GetMapping("/appoint-consume/findAppointIdsByConsumeIds")
    public JsonResult<List<String>> appointConsumeFindAppointIdsByConsumeIds(
            @RequestParam List<String> consumeIds
    ) {
        // Same 1..100 bound as the other ID lists. The list is passed to the service unchanged.
        if (consumeIds == null || consumeIds.size() == 0) {
            throw new ValidationException("消费IDS不允许为空");
        }
        if (consumeIds.size() > 100) {
            throw new ValidationException("消费IDS个数需要在1到100之间");
        }
        return new JsonResult(appointConsumeService.findAppointOrderIdsByConsumeIds(consumeIds));
    }
    @ApiOperation("根据consumeIds获取排钟消费关联数据")
    @Authorize("any-service")
    @GetMapping("/appoint-consume/findListByConsumeIds")
    public JsonResult<List<AppointConsumeDto>> findListByConsumeIds(
            @RequestParam List<String> consumeIds
    ) {
        // Identical bounds to findAppointIdsByConsumeIds. Only the service call and return type
        // differ.
        if (consumeIds == null || consumeIds.size() == 0) {
            throw new ValidationException("消费IDS不允许为空");
        }
        if (consumeIds.size() > 100) {
            throw new ValidationException("消费IDS个数需要在1到100之间");
        }
        return new JsonResult(appointConsumeService.findListByConsumeIds(consumeIds));
    }
    @ApiOperation("根据consumeIds获取appointOrderIds")
    @Authorize("any-service")
    @GetMapping("/appoint-consume/findConsumeIdsByAppointIds")
    public JsonResult<List<String>> appointConsumeFindConsumeIdsByAppointIds(
            @RequestParam List<String> appointIds
    ) {
        // Applies the same 1..100 bound to the appointment-order IDs.
        if (appointIds == null || appointIds.size() == 0) {
            throw new ValidationException("消费IDS不允许为空");
        }
        if (appointIds.size() > 100) {
            throw new ValidationException("消费IDS个数需要在1到100之间");
        }
        return new JsonResult(appointConsumeService.findConsumeIdsByAppointIds(appointIds));
    }
    @ApiOperation("手动安排技师")
    @Authorize("any-service")
    @PostMapping("/assign/run")
    public JsonResult<Boolean> assignRun(
            @RequestParam long userId
    ) {
        // Rejects a non-positive store ID with a plain RuntimeException before any lock is
        // touched.
        if (userId <= 0) {
            throw new RuntimeException("门店ID不允许为空");
        }
        // Starts at 0 so the finally block has a value to release even when acquire throws before
        // assigning a lock ID.
        long lockId = 0;
        // The key depends only on the store ID and comes from appointOrderService. Any other code
        // using that key for the same store contends for this lock.
        String key = appointOrderService.lockKey(userId);
        try {
            // The numeric arguments are passed as LockService defines them. If the lock cannot be
            // obtained, a LockException sends control to the catch below.
            lockId = lockService.acquire(key,2,1000);
            try {
                assignService.run(userId);
            }catch (Exception e) {
                System.out.println("自动安排技师报错:" + e.getMessage());
                return new JsonResult(false, e.getMessage());
            }
            return new JsonResult(true,"");
        }catch (LockException e) {
            e.printStackTrace();
            return new JsonResult(false,"正在技师分配中，暂无法在落钟时自动重新分配");
        } finally {
            // Runs on every path after the try begins, including success, assignment failure and
            // lock failure. This ensures the per-store lock is not left held.
            lockService.release(lockId);
        }
    }
    @ApiOperation("收银获取待处理的安排数据")
    @Authorize("any-service")
    @GetMapping("/appoint-order/list-from-front")
    public JsonResult<List<AppointOrderListFromFrontDto>> appointOrderListFromFront(@Valid @SpringQueryMap AppointOrderListFromFrontSearch request) {
        // Overwrites any user_id sent in the query with the authenticated operator's store ID, so
        // the listing is always for the caller's store.
        request.setUser_id(AuthContext.getOperator().getUserId());
        return new JsonResult(appointOrderService.listFromFront(request));
    }
    @ApiOperation("根据ID获取单条数据")
    @Authorize("any-service")
    @GetMapping("/appoint-order/findById")
    public JsonResult<AppointOrderInnerDto> appointOrderFindById(
            @RequestParam long userId , @RequestParam String id
    ) {
        return new JsonResult(appointOrderService.findById(userId,id));
    }
    @ApiOperation("根据IDS获取排钟数据")
    @Authorize("any-service")
    @GetMapping("/appoint-order/findByIds")
    public JsonResult<List<AppointOrderInnerDto>> appointOrderFindByIds(
            @RequestParam long userId , @RequestParam List<String> ids
    ) {
        if (ids == null || ids.size() == 0) {
            throw new ValidationException("IDS不允许为空");
        }
        if (ids.size() > 100) {
            throw new ValidationException("ids个数需要在1到100之间");
        }
        return new JsonResult(appointOrderService.findByIds(userId,ids));
    }
    @ApiOperation("获取门店 待起钟,有技师,技师安排时间不等于0 的排钟数据")
    @Authorize("any-service")
    @GetMapping("/appoint-order/list")
    public JsonResult<List<AppointOrderInnerDto>> appointOrderList(@Valid @SpringQueryMap AppointOrderInnerSearch request) {
        // Unlike list-from-front, the search object's own fields are used as bound from the query.
        // No store ID is forced from AuthContext.
        return new JsonResult(appointOrderService.listForInner(request));
    }
    @ApiOperation("将技师打回原位")
    @Authorize("any-service")
    @GetMapping("/appoint-order/backByCancel")
    public JsonResult<List<Map<String, Object>>> appointOrderBackByCancel(
            @RequestParam String id
    ) {
        // StringUtils.isEmpty is true for both null and "", so either gets a failure result
        // instead of reaching the service.
        if (StringUtils.isEmpty(id)) {
            return new JsonResult(false,"排钟ID不允许为空",null);
        }
        return new JsonResult(appointOrderService.backByCancelInner(id));
    }
    @ApiOperation("更改状态 并新增一条记录pre_appoint_consume(根据排钟数据开单时 调用)")
    @Authorize("any-service")
    @PostMapping("/appoint-order/updateStatus")
    public JsonResult<List<Map<String, Object>>> appointOrderUpdateStatusAndInsert(@Valid @SpringQueryMap OrderUpdateStatusAndInsertRequest request) {
        // Only the empty case is rejected here. There is no 1..100 bound on consumeIds as on the
        // other ID lists.
        if (request.getConsumeIds().size() == 0) {
            throw new ValidationException("消费单ID不允许为空");
        }
        return new JsonResult(appointOrderService.updateStatusInsertAppointConsume(request));
    }
    @ApiOperation("根据技师ID 获取一条 待处理的,最早的 排钟数据")
    @Authorize("any-service")
    @GetMapping("/appoint-order/findOneByEmployeeId")
    public JsonResult<AppointOrderInnerDto> appointOrderFindOneByEmployeeId(
            @RequestParam long userId,@RequestParam long employeeId
    ) {
        return new JsonResult(appointOrderService.findOneByEmployeeId(userId,employeeId));
    }
    @ApiOperation("根据技师ID 待处理的排钟数据的数量(id小于当前这条安排表的ID的安排数据的数量)")
    @Authorize("any-service")
    @GetMapping("/appoint-order/findWaitPersonByEmployeeId")
    public JsonResult<Integer> appointOrderFindWaitPersonByEmployeeId(
            @RequestParam long userId,@RequestParam long employeeId,
            @RequestParam String id
    ) {
        // id marks the current order. The service counts pending orders for the technician
        // relative to it, per the operation description.
        return new JsonResult(appointOrderService.findWaitPersonByEmployeeId(userId,employeeId,id));
    }
    @ApiOperation("根据房间ID 获取待起钟的排钟数据")
    @Authorize("any-service")
    @GetMapping("/appoint-order/findListByRoomId")
    public JsonResult<List<AppointOrderInnerDto>> appointOrderFindListByRoomId(
            @RequestParam long userId,@RequestParam long roomId
    ) {
        return new JsonResult(appointOrderService.findListByRoomIdInterior(userId,roomId));
    }
    @ApiOperation("根据房间ID 获取待起钟的排钟数据")
    @Authorize("any-service")
    @GetMapping("/appoint-order/findMapByRoomIds")
    public JsonResult<Map<Long,Boolean>> appointOrderFindMapByRoomIds(
            @RequestParam long userId,@RequestParam List<Long> roomIds
    ) {
        // roomIds is passed to the service as given, with no size or empty checks in this handler.
        return new JsonResult(appointOrderService.findMapByRoomIdsInterior(userId,roomIds));
    }

    @ApiOperation("根据技师ID 钟类型 判断排钟数据是否存在")
    @Authorize("any-service")
    @GetMapping("/appoint-order/findIdByEmployeeIdAndClockType")
    public JsonResult<String> appointOrderFindIdByEmployeeIdAndClockType(
            @RequestParam long userId,@RequestParam long employeeId,
            @RequestParam int clockType
    ) {
        // clockType is passed through as an int with no range check here.
        return new JsonResult(appointOrderService.findIdByEmployeeIdAndClockType(userId,employeeId,clockType));
    }


    @PostMapping("/appoint-order/changeRoom")
    @ApiOperation("更换房间-上钟器换房")
    @Authorize({"any-service","operator"})
    public JsonResult<List<Map<String, Object>>> appointOrderChangeRoomInterior(
            @RequestParam long userId,@RequestParam long employeeId,
            @RequestParam long preRoomId,
            @RequestParam long roomId
    ) {
        // The userId request parameter is still required by @RequestParam but is replaced by the
        // operator's store ID. The client value never reaches the service.
        userId = AuthContext.getOperator().getUserId();
        return new JsonResult(appointOrderService.changeRoomInterior(userId,employeeId,preRoomId,roomId));
    }
}
