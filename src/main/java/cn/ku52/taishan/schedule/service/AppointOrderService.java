/*
 * Creates, cancels, re-rooms, reorders and lists appointment clock orders (排钟) for one store, and
 * builds previews of them for PC, pad, device and TV screens. Most writes follow one pattern:
 * validate, update through a mapper with the row's version (zero affected rows throws), then
 * append a map to a transfer list. The map holds the old row (conditionData), the new row (data)
 * and the changed columns (modifyData); the list goes to TransferCommonService.insertList once,
 * after all writes of the operation succeed. Employee matching goes through AssignService:
 * employees picked for earlier orders are passed as exclusions for later ones, and auto orders
 * left unassigned get an unsaved ExpectAppoint holding a tentative employee. Store rules are
 * dictionary values read by numeric type ID; many checks refuse an action on 2 and others allow it
 * only on 1.
 */
package cn.ku52.taishan.schedule.service;
import cn.hutool.core.bean.BeanUtil;
import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.EmployeeInfoListDto;
import cn.ku52.taishan.basic.dto.EmployeeInnerDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.client.FinanceClient;
import cn.ku52.taishan.finance.dto.ConsumeDto;
import cn.ku52.taishan.finance.dto.WorkDto;
import cn.ku52.taishan.schedule.dto.AppointOrderAutoCreateRequest;
import cn.ku52.taishan.schedule.dto.AppointOrderBeforeCreateV3Dto;
import cn.ku52.taishan.schedule.dto.AppointOrderCreateByRoomItemRequest;
import cn.ku52.taishan.schedule.dto.AppointOrderCreateByRoomRequest;
import cn.ku52.taishan.schedule.dto.AppointOrderCreateRequest;
import cn.ku52.taishan.schedule.dto.AppointOrderDeviceDto;
import cn.ku52.taishan.schedule.dto.AppointOrderDto;
import cn.ku52.taishan.schedule.dto.AppointOrderForEmployeeDto;
import cn.ku52.taishan.schedule.dto.AppointOrderForHomeDto;
import cn.ku52.taishan.schedule.dto.AppointOrderHandEmployeeDto;
import cn.ku52.taishan.schedule.dto.AppointOrderList;
import cn.ku52.taishan.schedule.dto.AppointOrderListFromFrontDto;
import cn.ku52.taishan.schedule.dto.AppointOrderListFromFrontSearch;
import cn.ku52.taishan.schedule.dto.AppointOrderPadDto;
import cn.ku52.taishan.schedule.dto.AppointOrderPadInfoForCreateByRoomRequest;
import cn.ku52.taishan.schedule.dto.AppointOrderPadList;
import cn.ku52.taishan.schedule.dto.AppointOrderPadSearch;
import cn.ku52.taishan.schedule.dto.AppointOrderSearch;
import cn.ku52.taishan.schedule.dto.BookingInfoForManualDto;
import cn.ku52.taishan.schedule.dto.EmployeeBookingDto;
import cn.ku52.taishan.schedule.dto.EmployeeInfoForManualDto;
import cn.ku52.taishan.schedule.dto.EmployeeStatusDto;
import cn.ku52.taishan.schedule.dto.EmployeeTrendsDto;
import cn.ku52.taishan.schedule.dto.ExpectAppointDto;
import cn.ku52.taishan.schedule.dto.LastEndConsumeDto;
import cn.ku52.taishan.schedule.dto.OrderInfoForCreateByRoomDto;
import cn.ku52.taishan.schedule.dto.OrderInfoForCreateByRoomPayDto;
import cn.ku52.taishan.schedule.dto.OrderUpdateStatusAndInsertRequest;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerDto;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerSearch;
import cn.ku52.taishan.schedule.mapper.AppointConsumeMapper;
import cn.ku52.taishan.schedule.mapper.AppointOrderMapper;
import cn.ku52.taishan.schedule.mapper.AppointOrderRemarkMapper;
import cn.ku52.taishan.schedule.mapper.AppointRecordMapper;
import cn.ku52.taishan.schedule.mapper.AppointSkipMapper;
import cn.ku52.taishan.schedule.mapper.EmployeeStatusMapper;
import cn.ku52.taishan.schedule.mapper.ExpectAppointMapper;
import cn.ku52.taishan.schedule.model.AppointConsume;
import cn.ku52.taishan.schedule.model.AppointOrder;
import cn.ku52.taishan.schedule.model.AppointOrderRemark;
import cn.ku52.taishan.schedule.model.AppointRecord;
import cn.ku52.taishan.schedule.model.AppointSkip;
import cn.ku52.taishan.schedule.model.EmployeeStatus;
import cn.ku52.taishan.schedule.model.ExpectAppoint;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.BooleanUtils;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Its fields are only injected collaborators. Per-operation state, above all the transfer list,
 * lives in local variables and is passed down to helper methods, which append to it and never send
 * it.
 */
@Service
public class AppointOrderService {

    /**
     * Per-employee status rows are read here and updated with their version. These updates include
     * the has-pending-order flag, which is set when orders are inserted and cleared when none
     * remain.
     */
    @Resource
    EmployeeStatusMapper employeeStatusMapper;

    /**
     * Inserts the skip row written when a device uses 'next' to pass over an employee for a room.
     */
    @Resource
    AppointSkipMapper appointSkipMapper;

    @Resource
    AppointOrderMapper appointOrderMapper;

    @Autowired
    EmployeeService employeeService;

    @Autowired
    ModelMapper modelMapper;

    /**
     * Tentative employee rows per order, looked up for display and deleted when the order is
     * cancelled.
     */
    @Resource
    ExpectAppointMapper expectAppointMapper;

    @Autowired
    BasicClient basicClient;

    @Resource
    AppointOrderRemarkMapper appointOrderRemarkMapper;

    /**
     * Used after a confirmation to update the employee's booking status, when the store's
     * dictionary asks for it.
     */
    @Autowired
    EmployeeStatusService employeeStatusService;

    /**
     * Receives each operation's collected transfer list together with a business type string such
     * as appoint_order:cancel.
     */
    @Autowired
    TransferCommonService transferCommonService;

    /**
     * Called during cancellation of an order that has an employee, with the store, employee and
     * room.
     */
    @Autowired
    AppointSkipService appointSkipService;

    @Autowired
    CommonService commonService;

    @Resource
    AppointConsumeMapper appointConsumeMapper;

    @Autowired
    FinanceClient financeClient;

    /**
     * Marks an order's arrange records invalid before the employee is sent back to rotation.
     */
    @Autowired
    ArrangeRecordService arrangeRecordService;

    @Resource
    AppointRecordMapper appointRecordMapper;

    /**
     * Round-robin clock service: autoBack undoes rotation for clock rules 1 and 4, and
     * autoSortForAppoint places manually specified orders.
     */
    @Autowired
    EmployeeClockService employeeClockService;

    @Autowired
    AssignService assignService;

    /**
     * Handles autoBack for clock rules 2 and 3, which take no employee tag.
     */
    @Autowired
    EmployeeNormalClockService employeeNormalClockService;

    @Autowired
    EmployeeBookingService employeeBookingService;

    /**
     * 按房间ID获取排钟房间状态(true=有排钟，false=没有排钟)
     */
    public Map<Long, Boolean> findMapByRoomIdsInterior(long userId, List<Long> roomIds) {
        // Accepts at most 100 room IDs. Every requested ID becomes a key in the result: true when
        // the mapper lists it among rooms with orders, false otherwise. Example: roomIds [5, 6]
        // with the mapper returning [5, 5] gives {5=true, 6=false}. A repeated ID in the request
        // collapses to one key.
        if (userId <= 0) {
            throw new ValidationException("门店ID不允许为空");
        }
        if (roomIds == null || roomIds.size() == 0) {
            throw new ValidationException("房间ID不允许为空");
        }
        if (roomIds.size() > 100) {
            throw new ValidationException("房间ID个数只能是1~100");
        }

        // distinct drops repeats the mapper may return. The loop then calls contains on this list
        // once per requested room, a linear scan kept short by the 100-ID cap.
        List<Long> roomIdsExists = appointOrderMapper.findRoomIdsByRoomIds(userId, roomIds).stream().distinct().collect(Collectors.toList());
        Map<Long, Boolean> resMap = new HashMap<>();
        for (Long roomId: roomIds) {
            if (roomIdsExists.contains(roomId)) {
                resMap.put(roomId, true);
            } else {
                resMap.put(roomId, false);
            }
        }
        return resMap;
    }

    public List<AppointOrderInnerDto> findListByRoomIdInterior(long userId, long roomId) {
        // Rejects non-positive store or room IDs, then maps each order the mapper returns for the
        // room to the inner DTO through ModelMapper. Which statuses appear is decided by the
        // mapper query.
        if (userId <= 0) {
            throw new ValidationException("门店ID不允许为空");
        }
        if (roomId <= 0) {
            throw new ValidationException("房间ID不允许为空");
        }

        return appointOrderMapper.findListByRoomId(userId, roomId).stream().map(item -> modelMapper.map(item, AppointOrderInnerDto.class)).collect(
                Collectors.toList());
    }

    /**
     * Cancels one pending order and queues every side effect into transferList: the order update,
     * deletion of its ExpectAppoint, and, when an employee is assigned, an optional return to
     * rotation, a skip record and a possible reset of the employee's pending flag. A null or
     * non-pending order returns silently, so callers that need an error must check the status
     * first.
     */
    private void cancel(AppointOrder appointOrder, List<Map<String, Object>> transferList, int employeeBack, long cancelEmployeeId, int cancelSource, Long cancelPosition) {
        if (appointOrder == null) {
            return;
        }

        // 非待处理状态不重复取消
        if (appointOrder.getStatus() != AppointOrder.STATUS_PENDING) {
            return;
        }

        // These checks run after the early returns, so an order that is not pending returns
        // without any validation of the operator or the source.
        if (cancelEmployeeId <= 0) {
            throw new RuntimeException("取消人员ID不允许为空");
        }

        if (!AppointOrder.CANCEL_SOURCE_ALIAS.containsKey(cancelSource)) {
            throw new RuntimeException("取消源不合法");
        }

        // A device cancel must record the room it came from, since the page list later shows that
        // room's number. Every other source stores 0 whatever was passed.
        if (cancelSource != AppointOrder.CANCEL_SOURCE_DEVICE) {
            cancelPosition = 0L;
        } else {
            if (cancelPosition == null || cancelPosition <= 0) {
                throw new RuntimeException("取消位置不允许为空");
            }
        }

        long now = Instant.now().getEpochSecond();
        // The version read with the order goes into the update so it only matches the row as read.
        // Zero rows means the row changed or vanished. The exception then rolls back the caller's
        // transaction together with anything already written.
        int updateRes = appointOrderMapper.cancelById(appointOrder.getId(), cancelEmployeeId, cancelSource, cancelPosition, appointOrder.getVersion(), now);
        if (updateRes == 0) {
            throw new RuntimeException("取消失败");
        }

        // conditionData is serialized before the setters below, so it holds the pre-cancel row.
        // data is serialized after them, and modifyData lists only the changed columns under their
        // column names. Serializing conditionData later would make both copies identical.
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", appointOrder.getUserId());
        transferMap.put("type", "appoint_order:update");
        transferMap.put("conditionData", JsonUtil.objToStr(appointOrder));
        appointOrder.setStatus(AppointOrder.STATUS_CANCEL);
        // The in-memory version is raised by one to mirror the update, so later serializations of
        // this object, and any further versioned write on it, match the stored row.
        appointOrder.setVersion(appointOrder.getVersion() + 1);
        appointOrder.setUpdatedAt(now);
        appointOrder.setCancelEmployeeId(cancelEmployeeId);
        appointOrder.setCancelSource(cancelSource);
        appointOrder.setCancelPosition(cancelPosition);
        transferMap.put("data", JsonUtil.objToStr(appointOrder));
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("status", appointOrder.getStatus());
            put("version", appointOrder.getVersion());
            put("cancel_employee_id", appointOrder.getCancelEmployeeId());
            put("cancel_source", appointOrder.getCancelSource());
            put("cancel_position", appointOrder.getCancelPosition());
            put("updated_at", appointOrder.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);

        // 删除预排数据
        ExpectAppoint expectAppoint = expectAppointMapper.findOneByAppointOrderId(appointOrder.getUserId(), appointOrder.getId());
        if (expectAppoint != null) {
            int expectAppointRes = expectAppointMapper.deleteById(expectAppoint.getId());
            if (expectAppointRes == 0) {
                throw new RuntimeException("预排数据失败");
            }
            transferList.add(new HashMap<String, Object>() {{
                put("userId", expectAppoint.getUserId());
                put("type", "expect_appoint:delete");
                put("conditionData", JsonUtil.objToStr(expectAppoint));
                put("modifyData", "");
                put("data", "");
            }});
        }

        // 未分配技师，无需向下处理
        if (appointOrder.getEmployeeId() == 0) {
            return;
        }

        // 打回原位
        if (employeeBack == AppointOrder.EMPLOYEE_BACK_YES && !backByCancel(appointOrder, transferList)) {
            throw new RuntimeException("技师打回原位失败");
        }

        // Runs for every cancelled order that has an employee, whether or not the employee was
        // sent back.
        appointSkipService.createByAppointOrder(appointOrder.getUserId(), appointOrder.getEmployeeId(), appointOrder.getRoomId(), transferList);

        // 校验技师是否可以空闲
        employeeStatusUpdateAppointOrderStatus(appointOrder.getUserId(), appointOrder.getEmployeeId(), transferList);
    }

    /**
     * Device cancel. When dictionary type 2790 is 2, deletion is blocked entirely. When type 3170
     * is 2, the operator may only cancel orders assigned to themselves. The room from AuthContext
     * is stored as the cancel position, and the send-back flag is always set.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deviceCancelOneFromFront(Operator operator, String id) {
        // 字典值为2时表示不允许该操作
        String dictionaryDelete = commonService.dictionaryFindByTypeId(operator.getUserId(), 2790L);
        // Integer.parseInt throws NumberFormatException on a non-numeric dictionary value. That
        // also aborts the transaction.
        if (Integer.parseInt(dictionaryDelete) == 2) {
            throw new RuntimeException("您无权删除排钟信息");
        }

        String dictionaryDeleteAny = commonService.dictionaryFindByTypeId(operator.getUserId(), 3170L);
        if (Integer.parseInt(dictionaryDeleteAny) == 2) {
            // Passing the operator's employee ID makes cancelOneFromFrontInner compare it with the
            // order's employee and throw this message on a mismatch. The else branch passes null
            // to skip that comparison. Long.parseLong fails when the context holds no room ID.
            cancelOneFromFrontInner(operator, id, operator.getEmployeeId(), AppointOrder.EMPLOYEE_BACK_YES, "客房只允许删除自己的排钟信息", AppointOrder.CANCEL_SOURCE_DEVICE, Long.parseLong(AuthContext.getRoomId()));
        } else {
            cancelOneFromFrontInner(operator, id, null, AppointOrder.EMPLOYEE_BACK_YES, null, AppointOrder.CANCEL_SOURCE_DEVICE, Long.parseLong(AuthContext.getRoomId()));
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void cancelOneFromFront(Operator operator, String id, Long employeeId, int employeeBack,
                                   String errorEmployeeMessage, int cancelSource) {
        cancelOneFromFrontInner(operator, id, employeeId, employeeBack, errorEmployeeMessage, cancelSource, null);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deviceAppointCancelForHome(Operator operator, String id) {
        // Same dictionary rules as deviceCancelOneFromFront, written with one call and a nullable
        // employeeId. The message is passed even when employeeId is null; in that case it is never
        // read.
        String deleteAppoint = commonService.dictionaryFindByTypeId(operator.getUserId(), 2790L);
        if (Integer.parseInt(deleteAppoint) == 2) {
            throw new RuntimeException("您无权删除排钟信息");
        }

        Long employeeId = null;
        String deleteOtherAppoint = commonService.dictionaryFindByTypeId(operator.getUserId(), 3170L);
        if (Integer.parseInt(deleteOtherAppoint) == 2) {
            employeeId = operator.getEmployeeId();
        }

        cancelOneFromFrontInner(operator, id, employeeId, AppointOrder.EMPLOYEE_BACK_YES, "客房只允许删除自己的排钟信息", AppointOrder.CANCEL_SOURCE_DEVICE, Long.parseLong(AuthContext.getRoomId()));
    }

    private void cancelOneFromFrontInner(Operator operator, String id, Long employeeId, int employeeBack,
                                         String errorEmployeeMessage, int cancelSource,Long cancelPosition) {
        // Unlike cancel, this throws on a missing or non-pending order, so callers at the front
        // get an error instead of a silent no-op.
        if (StringUtils.isEmpty(id)) {
            throw new ValidationException("排钟ID不允许为空");
        }

        AppointOrder appointOrder = appointOrderMapper.findOneByIdAndUserId(operator.getUserId(), id);
        if (appointOrder == null) {
            throw new DataNotExistException("排钟数据不存在");
        }

        // A null employeeId means no ownership restriction. Otherwise the Long is unboxed and
        // compared with the order's employee ID.
        if (employeeId != null && appointOrder.getEmployeeId() != employeeId) {
            throw new RuntimeException(errorEmployeeMessage);
        }

        if (appointOrder.getStatus() != AppointOrder.STATUS_PENDING) {
            throw new RuntimeException("排钟数据不是待处理状态,不允许取消");
        }

        // One list gathers every change made by cancel. It is sent once, as appoint_order:cancel,
        // after all writes have succeeded.
        List<Map<String, Object>> transferList = new ArrayList<>();
        cancel(appointOrder, transferList, employeeBack, operator.getEmployeeId(), cancelSource,cancelPosition);
        transferCommonService.insertList(transferList, "appoint_order:cancel");
    }

    /**
     * Clears the employee's has-pending-order flag when nothing else holds them, and queues that
     * change. Zero IDs are ignored. A remaining order keeps the flag, and a flag already at NO
     * needs no write. A missing status row is an error, because the employee is expected to have
     * one.
     */
    private void employeeStatusUpdateAppointOrderStatus(long userId, long employeeId, List<Map<String, Object>> transferList) {
        if ((employeeId == 0) || userId == 0) {
            return;
        }

        // A non-null ID means another order still holds the employee, so the flag must stay set.
        String pendingData = appointOrderMapper.findIdByEmployeeId(userId, employeeId);
        if (pendingData != null) {
            return;
        }

        EmployeeStatus employeeStatus = employeeStatusMapper.findOneByEmployeeId(userId, employeeId);
        if (employeeStatus == null) {
            throw new RuntimeException("技师ID: " + employeeId + " 的工作状态表不存在");
        }
        if (employeeStatus.getAppointOrderStatus() == EmployeeStatus.APPOINT_ORDER_STATUS_NO) {
            return;
        }

        long now = Instant.now().getEpochSecond();
        // Versioned update: zero rows means the status row changed since it was read, and the
        // exception rolls back the caller's work.
        int employeeStatusRes = employeeStatusMapper.updateAppointOrderStatusById(userId, employeeStatus.getId(), EmployeeStatus.APPOINT_ORDER_STATUS_NO, employeeStatus.getVersion(), now);
        if (employeeStatusRes == 0) {
            throw new RuntimeException("操作失败");
        }
        // conditionData is taken before the setters and data after them, following the same
        // old/new/changed-columns shape used for orders.
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "employee_status:update");
        transferMap.put("conditionData", JsonUtil.objToStr(employeeStatus));
        employeeStatus.setAppointOrderStatus(EmployeeStatus.APPOINT_ORDER_STATUS_NO);
        employeeStatus.setVersion(employeeStatus.getVersion() + 1);
        employeeStatus.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(employeeStatus));
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("appoint_order_status", employeeStatus.getAppointOrderStatus());
            put("version", employeeStatus.getVersion());
            put("updated_at", employeeStatus.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
    }

    @Transactional(rollbackFor = Exception.class)
    public List<Map<String, Object>> backByCancelInner(String id) {
        AppointOrder appointOrder = appointOrderMapper.findOneById(id);
        if (appointOrder == null) {
            throw new DataNotExistException("排钟数据不存在");
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        backByCancel(appointOrder, transferList);
        return transferList;
    }

    /**
     * Undoes an order's rotation effects. It first invalidates its arrange records. If an
     * AppointRecord exists and the order has an employee, it then hands off by the record's
     * employeeClock rule. Rules 1 and 4 go to EmployeeClockService with the tag ID, and 2 and 3 go
     * to EmployeeNormalClockService without it. Any other rule, or no record, counts as success.
     */
    public boolean backByCancel(AppointOrder appointOrder, List<Map<String, Object>> transferList) {
        String appointId = appointOrder.getId();
        long userId = appointOrder.getUserId();

        // 所有任务状态改为无效
        arrangeRecordService.invalid(userId, appointId, transferList);

        // 获取排钟记录，如果排钟记录不存在无需继续执行
        AppointRecord appointRecord = appointRecordMapper.findOneByAppointOrderId(userId, appointId);
        if (appointRecord == null) {
            return true;
        }

        long employeeId = appointOrder.getEmployeeId();
        if (employeeId <= 0) {
            return true;
        }

        // The record must name the same employee as the order. A mismatch throws instead of
        // returning false, so it is never treated as an ordinary send-back failure.
        if (employeeId != appointRecord.getEmployeeId()) {
            throw new RuntimeException("排钟技师ID和排钟记录技师ID不相符");
        }

        // Tag, date, round type and rule all come from the stored order and record, not from
        // current settings, so the undo matches how the employee was originally taken.
        long tagId = appointOrder.getEmployeeTagId();
        String date = appointRecord.getDate();
        long projectClockType = appointRecord.getClockType();
        int clockRule = appointRecord.getEmployeeClock();

        if (clockRule == 1 || clockRule == 4) {
            boolean result = employeeClockService.autoBack(userId, appointId, projectClockType, employeeId, tagId, date, transferList);
            // For a primitive boolean, !BooleanUtils.isFalse(result) equals result itself, so this
            // returns whatever autoBack returned.
            return !BooleanUtils.isFalse(result);
        }

        if (clockRule == 2) {
            boolean result = employeeNormalClockService.autoBack(userId, appointId, projectClockType, employeeId, date, transferList);
            return !BooleanUtils.isFalse(result);
        }

        if (clockRule == 3) {
            boolean result = employeeNormalClockService.autoBack(userId, appointId, projectClockType, employeeId, date, transferList);
            return !BooleanUtils.isFalse(result);
        }

        return true;
    }

    @Transactional(rollbackFor = Exception.class)
    public List<Map<String, Object>> changeRoomInterior(long userId, long employeeId, long preRoomId, long roomId) {
        if (userId <= 0) {
            throw new ValidationException("门店ID不允许为空");
        }
        if (employeeId <= 0) {
            throw new ValidationException("操作人ID不允许为空");
        }
        if (preRoomId <= 0) {
            throw new ValidationException("原房间ID不允许为空");
        }
        if (roomId <= 0) {
            throw new ValidationException("房间ID不允许为空");
        }
        if (preRoomId == roomId) {
            return new ArrayList<>();
        }

        List<AppointOrder> appointOrderList = appointOrderMapper.findListByRoomId(userId, preRoomId);
        if (appointOrderList.size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        // changeRoomInner validates the new room again for each order. The first failure throws
        // and rolls back every move already made in this call.
        for (AppointOrder appointOrder : appointOrderList) {
            changeRoomInner(appointOrder, roomId, employeeId, transferList);
        }
        return transferList;
    }

    @Transactional(rollbackFor = Exception.class)
    public void changeRoom(Operator operator, String id, Long roomId) {
        if (StringUtils.isEmpty(id)) {
            throw new ValidationException("排钟ID不允许为空");
        }
        if (roomId == null || roomId <= 0) {
            throw new ValidationException("房间ID不允许为空");
        }

        // 获取排钟
        AppointOrder appointOrder = appointOrderMapper.findOneByIdAndUserId(operator.getUserId(), id);
        if (appointOrder == null) {
            throw new DataNotExistException("排钟数据不存在");
        }

        if (appointOrder.getStatus() != AppointOrder.STATUS_PENDING) {
            throw new RuntimeException("排钟数据已处理，不可更换房间");
        }
        if (roomId == appointOrder.getRoomId()) {
            throw new RuntimeException("更换房间不可与原房间相同哦");
        }

        List<Map<String, Object>> transferList = new ArrayList<>();
        changeRoomInner(appointOrder, roomId, operator.getEmployeeId(), transferList);
        transferCommonService.insertList(transferList, "appoint_order:change_room");
    }

    /**
     * 修改房间(以Map的形式存储修改数据对象)
     */
    public void changeRoomInner(AppointOrder appointOrder, long roomId, long employeeId, List<Map<String, Object>> transferList) {
        // The new room is loaded through CommonService, with an error message for a failed lookup.
        // Its ID, number and name are copied onto the order row, so the order keeps its own
        // snapshot of the room.
        RoomInnerDto roomDto = commonService.findNormalRoomDtoById(appointOrder.getUserId(), roomId, "新房间异常[roomId]");
        long now = Instant.now().getEpochSecond();
        // Versioned update of the three room columns; zero rows throws and rolls back.
        int res = appointOrderMapper.updateRoomIdById(appointOrder.getId(), roomDto.getId(), roomDto.getNumber(), roomDto.getName(), appointOrder.getVersion(), now);
        if (res == 0) {
            throw new RuntimeException("修改失败");
        }
        // The old room ID is read before setRoomId below, so the remark can record both rooms.
        long oldRoomId = appointOrder.getRoomId();
        // 记录同步数据
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", appointOrder.getUserId());
        transferMap.put("type", "appoint_order:update");
        // conditionData is taken from the unmodified order; the setters that follow produce data
        // and the changed-column map.
        transferMap.put("conditionData", JsonUtil.objToStr(appointOrder));
        appointOrder.setRoomId(roomId);
        appointOrder.setRoomName(roomDto.getName());
        appointOrder.setRoomNumber(roomDto.getNumber());
        appointOrder.setVersion(appointOrder.getVersion() + 1L);
        appointOrder.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(appointOrder));
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("room_id", appointOrder.getRoomId());
            put("room_number", appointOrder.getRoomNumber());
            put("room_name", appointOrder.getRoomName());
            put("version", appointOrder.getVersion());
            put("updated_at", appointOrder.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
        // Only orders with an assigned employee get a change-room remark, holding old_room_id and
        // new_room_id as JSON, with the acting employee as operator. The remark is queued as a
        // create with empty conditionData.
        if (appointOrder.getEmployeeId() > 0) {
            // 更新成功 记录备注
            Map<String, Long> content = new HashMap<String, Long>(16) {{
                put("old_room_id", oldRoomId);
                put("new_room_id", roomId);
            }};
            AppointOrderRemark appointOrderRemark = AppointOrderRemark.builder()
                    .appointOrderId(appointOrder.getId())
                    .content(JsonUtil.objToStr(content))
                    .operator(employeeId)
                    .type(AppointOrderRemark.TYPE_CHANGE_ROOM)
                    .userId(appointOrder.getUserId())
                    .createdAt(now)
                    .updatedAt(now)
                    .build();
            int appointOrderRemarkRes = appointOrderRemarkMapper.insert(appointOrderRemark);
            if (appointOrderRemarkRes == 0) {
                throw new RuntimeException("操作失败");
            }
            // 数据同步
            transferList.add(new HashMap<String, Object>() {{
                put("userId", appointOrder.getUserId());
                put("type", "appoint_order_remark:create");
                put("data", JsonUtil.objToStr(appointOrderRemark));
                put("modifyData", JsonUtil.objToStr(appointOrderRemark));
                put("conditionData", "");
            }});
        }
    }

    /**
     * 快捷创建校验，并返回项目内容
     */
    public String autoCreateCheckData(long userId, AppointOrderAutoCreateRequest request) {
        // 校验房间信息
        if (StringUtils.isEmpty(request.getRoomId())) {
            // A blank roomId fails first. The parse below only checks the format;
            // autoCreateCheckDataAndAssemblyData then loads the room itself as a normal room.
            throw new ValidationException("房间ID不允许为空[roomId]");
        }
        try {
            Long.parseLong(request.getRoomId());
        } catch (Exception e) {
            throw new ValidationException("房间ID不合法[roomId]");
        }
        // Validates the quick-create request field by field and returns the project content JSON
        // stored on each order. Sets are used so their sizes can be compared with the input lists,
        // which detects repeated projects and tags missing from the dictionary.
        Set<Long> projectIds = new HashSet<>();
        Set<Long> tagIds = new HashSet<>();
        // 处理项目数据校验
        if (request.getProjectInfoList() == null || request.getProjectInfoList().size() == 0) {
            throw new ValidationException("请传递项目数据参数[projectInfoList]");
        }
        // Each project entry needs a numeric project_id and a quantity that CommonService accepts.
        // The ID is parsed once here for validation and again below to be stored.
        for (Map<String, String> map : request.getProjectInfoList()) {
            if (!map.containsKey("project_id")) {
                throw new ValidationException("请传递项目ID参数[project_id]");
            }
            if (StringUtils.isEmpty(map.get("project_id"))) {
                throw new ValidationException("项目ID不允许为空[project_id]");
            }
            try {
                Long.parseLong(map.get("project_id"));
            } catch (Exception e) {
                throw new ValidationException("项目ID不合法[project_id]");
            }
            if (!map.containsKey("quantity")) {
                throw new ValidationException("请传递项目数量参数[quantity]");
            }
            if (StringUtils.isEmpty(map.get("quantity"))) {
                throw new ValidationException("项目数量不允许为空[quantity]");
            }
            commonService.checkStringQuantity(map.get("quantity"), "项目数量不合法[quantity]");
            projectIds.add(Long.parseLong(map.get("project_id")));
        }
        // A repeated project_id shrinks the set. Example: two entries both with project 7 give
        // list size 2 against set size 1, and the request fails.
        if (request.getProjectInfoList().size() != projectIds.size()) {
            throw new RuntimeException("项目数据不合法[projectInfoList]");
        }
        // 处理技师需求数据校验
        Set<String> arrangeEmployeeSet = new HashSet<>();
        if (request.getArrangeEmployeeList() == null || request.getArrangeEmployeeList().size() == 0) {
            throw new ValidationException("请传递技师需求参数[arrangeEmployeeList]");
        }
        for (Map<String, Object> map : request.getArrangeEmployeeList()) {
            if (!map.containsKey("tag_id")) {
                throw new ValidationException("请传递技师标签参数[tag_id]");
            }
            // Spring's StringUtils.isEmpty(Object) is true only for null or "", so a numeric
            // tag_id passes this check and is then parsed from its string form.
            if (StringUtils.isEmpty(map.get("tag_id"))) {
                throw new ValidationException("标签ID不允许为空[tag_id]");
            }
            try {
                Long.parseLong(map.get("tag_id").toString());
            } catch (Exception e) {
                throw new ValidationException("标签ID不合法[tag_id]");
            }
            if (!map.containsKey("sex")) {
                throw new ValidationException("请传递技师性别参数[sex]");
            }
            if (StringUtils.isEmpty(map.get("sex"))) {
                throw new ValidationException("技师性别不允许为空[sex]");
            }
            int sex;
            try {
                // sex must arrive as an Integer object. A string such as "1" fails the cast and is
                // rejected, while quantity below is parsed from its string form.
                sex = (Integer) map.get("sex");
            } catch (Exception e) {
                throw new ValidationException("技师性别不合法[sex]");
            }
            if (!BasicConstant.EMPLOYEE_SEX_NAME_ALIAS.containsKey(sex)) {
                throw new ValidationException("技师性别不合法[sex]");
            }
            if (!map.containsKey("quantity")) {
                throw new ValidationException("请传递技师需求数量参数[quantity]");
            }
            if (StringUtils.isEmpty(map.get("quantity"))) {
                throw new ValidationException("技师数量不允许为空[quantity]");
            }
            int quantity;
            try {
                quantity = Integer.parseInt(String.valueOf(map.get("quantity")));
            } catch (Exception e) {
                throw new ValidationException("技师数量不合法[quantity]");
            }
            // A zero or negative employee count is rejected, so every accepted demand yields at
            // least one order later.
            if (quantity <= 0) {
                throw new ValidationException("技师数量不合法[quantity]");
            }
            // The duplicate key joins sex and tag ID with no separator. Example: sex 1 and tag 23
            // give "123". A repeated key rejects the whole list.
            String arrangeEmployeeSetValue = map.get("sex") + map.get("tag_id").toString();
            if (arrangeEmployeeSet.contains(arrangeEmployeeSetValue)) {
                throw new ValidationException("技师需求数据不合法[arrangeEmployeeList]");
            }
            long tagId = Long.parseLong(map.get("tag_id").toString());
            tagIds.add(tagId);
            arrangeEmployeeSet.add(arrangeEmployeeSetValue);
        }
        // Customer counts are strings checked by CommonService and later parsed with
        // Integer.parseInt when orders are built.
        commonService.checkStringPeopleQuantity(request.getCustomerManQuantity(), "男客人数不合法[customerManQuantity]");
        commonService.checkStringPeopleQuantity(request.getCustomerWomanQuantity(), "女客人数不合法[customerWomanQuantity]");
        // 获取项目数据
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoNormalMapByIds(userId, projectIds, "项目ID不合法");
        // Each loaded project must not be plain goods (isNormalGoods 1) and must serve at most one
        // person, because one order stands for one employee serving one customer.
        projectDtoMap.values().forEach(item -> {
            if (item.getIsNormalGoods() == 1) {
                throw new RuntimeException("该项目: " + item.getName() + " 是普通项目，不允许排钟");
            }
            if (item.getTotalPerson() > 1) {
                throw new RuntimeException("该项目: " + item.getName() + " 人数大于1，不允许排钟");
            }
        });
        // 寻找标签
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<Map<Long, String>> dictionaryRes = basicClient.dictionaryFindNormalValuesByIds(userId, new ArrayList<>(tagIds));
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!dictionaryRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + dictionaryRes.getMessage());
        }
        // Only tags the dictionary returns as normal come back. Fewer entries than requested tags
        // means at least one tag is invalid.
        if (dictionaryRes.getData().size() != tagIds.size()) {
            throw new ValidationException("标签ID不合法");
        }
        // 构建项目数据
        List<Map<String, Object>> content = new ArrayList<>();
        // Content keeps the request's project order. project_number is left-padded to three digits
        // ("7" becomes "007"), and quantity is passed through moneySetDecimal with the argument 1.
        for (Map<String, String> map : request.getProjectInfoList()) {
            long projectId = Long.parseLong(map.get("project_id"));
            if (projectDtoMap.containsKey(projectId)) {
                Map<String, Object> res = new HashMap<>(16);
                res.put("project_id", projectDtoMap.get(projectId).getId());
                res.put("project_name", projectDtoMap.get(projectId).getName());
                res.put("project_number", org.apache.commons.lang.StringUtils.leftPad(projectDtoMap.get(projectId).getNumber(), 3, "0"));
                res.put("quantity", commonService.moneySetDecimal(map.get("quantity"), 1));

                content.add(res);
            }
        }
        return JsonUtil.objToStr(content);
    }

    /**
     * 排钟
     */
    private void arrangeEmployee(long userId, List<AppointOrder> list, List<Long> excludeEmployeeIds) {
        // Gives each order that has no employee the first employee AssignService allows, in list
        // order, by setting employeeId on the order. The earliest start is now plus the dictionary
        // type 2610 value in minutes, with negatives treated as 0; for example 5 gives now + 300
        // seconds. Each employee found is added to the caller's excludeEmployeeIds list, so later
        // orders skip them.
        if (list == null || list.size() == 0) {
            return;
        }
        List<AppointOrder> appointOrderList = list.stream().filter(item -> item.getEmployeeId() == 0L).collect(Collectors.toList());
        if (appointOrderList.size() == 0) {
            return;
        }
        // Read once per call, so every order in the list shares the same beginTime.
        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2610L);
        int autoCreateTime = Integer.parseInt(dictionaryRes);
        if (autoCreateTime < 0) {
            autoCreateTime = 0;
        }
        autoCreateTime = autoCreateTime * 60;
        long beginTime = Instant.now().getEpochSecond() + autoCreateTime;
        for (AppointOrder appointOrder : appointOrderList) {
            // Project IDs come from the stored project content JSON. The round type for that
            // project set comes from BasicClient, and the service end time comes from
            // AssignService.
            List<Map<String, Object>> projectInfoList = JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);
            List<Long> projectIds = new ArrayList<>();
            projectInfoList.forEach(stringObjectMap -> {
                long projectId = commonService.objectToLong(stringObjectMap.get("project_id"));
                projectIds.add(projectId);
            });
            // The store and employee 0 are placed in AuthContext for the call and removed right
            // after it returns.
            AuthContext.setUserId(String.valueOf(userId));
            AuthContext.setEmployeeId("0");
            JsonResult<Long> projectClockTypeRes = basicClient.projectClockForProjectIds(userId, projectIds);
            AuthContext.removeUserId();
            AuthContext.removeEmployeeId();
            if (!projectClockTypeRes.isSuccess()) {
                throw new RuntimeException("basic模块接口错误: " + projectClockTypeRes.getMessage());
            }
            Long projectClockType = projectClockTypeRes.getData();

            long endTime = assignService.getEndTimeForAppoint(userId, beginTime, projectInfoList);
            // A result of 0 or less means no employee fits. Such orders stay unassigned and are
            // left for handleExpectAppoint.
            long employeeId = assignService.findAllowAssignEmployee(userId, projectClockType, appointOrder.getEmployeeTagId(), appointOrder.getRoomId(), projectIds, appointOrder.getEmployeeSex(), beginTime, endTime, excludeEmployeeIds);
            if (employeeId > 0L) {
                appointOrder.setEmployeeId(employeeId);
                excludeEmployeeIds.add(employeeId);
            }
        }
    }

    /**
     * 排钟(返回预排钟对象)
     */
    private Map<String, ExpectAppoint> handleExpectAppoint(long userId, List<AppointOrder> list, List<Long> expectEmployeeIds) {
        // For orders still unassigned, finds an employee who frees up later and builds unsaved
        // ExpectAppoint objects keyed by order ID. Empty input, or input where all orders are
        // assigned, returns an empty map. Each tentative employee is added to expectEmployeeIds
        // and passed as an exclusion for the following orders.
        if (list == null || list.size() == 0) {
            return new HashMap<>();
        }
        // 未排钟
        List<AppointOrder> appointOrderList = list.stream().filter(item -> item.getEmployeeId() == 0L).collect(Collectors.toList());
        if (appointOrderList.size() == 0) {
            return new HashMap<>();
        }
        // nowTime serves both as the base for the earliest start and as the created/updated time
        // of each ExpectAppoint.
        long nowTime = Instant.now().getEpochSecond();
        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2610L);
        int autoCreateTime = Integer.parseInt(dictionaryRes);
        if (autoCreateTime < 0) {
            autoCreateTime = 0;
        }
        autoCreateTime = autoCreateTime * 60;
        long beginTime = nowTime + autoCreateTime;
        // 按排序值倒序，再按预约排序、预约单ID依次匹配
        appointOrderList = appointOrderList.stream().sorted
                (Comparator.comparing(AppointOrder::getSort, Comparator.reverseOrder())
                                .thenComparing(AppointOrder::getAppointSort)
                                .thenComparingLong(appointOrder -> Long.parseLong(appointOrder.getId()))
                ).collect(Collectors.toList());
        Map<String, ExpectAppoint> expectAppointMap = new HashMap<>();
        for (AppointOrder appointOrder : appointOrderList) {
            // 项目内容
            List<Map<String, Object>> projectInfoList = JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);
            List<Long> projectIds = projectInfoList.stream().map((item) -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toList());
            AuthContext.setUserId(String.valueOf(userId));
            AuthContext.setEmployeeId("0");
            JsonResult<Long> projectClockTypeRes = basicClient.projectClockForProjectIds(userId, projectIds);
            AuthContext.removeUserId();
            AuthContext.removeEmployeeId();
            if (!projectClockTypeRes.isSuccess()) {
                throw new RuntimeException("basic模块接口错误: " + projectClockTypeRes.getMessage());
            }
            Long projectClockType = projectClockTypeRes.getData();
            long endTime = assignService.getEndTimeForAppoint(userId, beginTime, projectInfoList);
            // The map carries employee_id and end_time. An empty map means no candidate, and the
            // order gets no entry.
            Map<String, Long> employeeInfo = assignService.findAllowExpectEmployee(userId, projectClockType, appointOrder.getEmployeeTagId(), appointOrder.getRoomId(), projectIds, appointOrder.getEmployeeSex(), beginTime, endTime, expectEmployeeIds);
            if (employeeInfo.isEmpty()) {
                continue;
            }
            // The end time stored here is the tentative employee's free time from AssignService;
            // callers turn it into waiting minutes.
            ExpectAppoint expectAppoint = ExpectAppoint.builder()
                    .userId(userId)
                    .appointOrderId(appointOrder.getId())
                    .employeeId(employeeInfo.get("employee_id"))
                    .createdAt(nowTime)
                    .endTime(employeeInfo.get("end_time"))
                    .updatedAt(nowTime)
                    .build();
            expectAppointMap.put(appointOrder.getId(), expectAppoint);
            expectEmployeeIds.add(expectAppoint.getEmployeeId());
        }
        return expectAppointMap;
    }

    /**
     * Device swap of an order's employee: dictionary type 3530 equal to 2 forbids it. Otherwise it
     * does exactly what changeEmployee does, under a device business type.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deviceChangeEmployee(Operator operator, String appointId) {
        String dictionaryNext = commonService.dictionaryFindByTypeId(operator.getUserId(), 3530L);
        if (Integer.parseInt(dictionaryNext) == 2) {
            throw new RuntimeException("不可更换技师");
        }
        changeEmployeeInner(operator, appointId, "appoint_order:change_employee_device");
    }

    /**
     * 设备端曾预约客人
     *
     * @param operator     操作人
     * @param id           预约单ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void deviceAppointNextHome(Operator operator, String id) {
        // Runs the same replacement as deviceChangeEmployee, but without the 3530 dictionary
        // check.
        changeEmployeeInner(operator, id, "appoint_order:change_employee_device");
    }

    /**
     * 更换技师
     *
     * @param operator     操作人
     * @param id           预约单ID
     * @param businessType 业务类型
     */
    @Transactional(rollbackFor = Exception.class)
    public void changeEmployee(Operator operator, String id, String businessType) {
        // Business type is chosen by the caller and tags the whole transfer list.
        changeEmployeeInner(operator, id, businessType);
    }

    /**
     * 修改技师信息
     *
     * @param operator     操作数
     * @param id           ID
     * @param businessType 操作名称
     */
    public void changeEmployeeInner(Operator operator, String id, String businessType) {
        // Replaces the employee on a pending, auto-arranged, assigned order. It cancels the order
        // with the change-employee source and sends the employee back, then inserts a copy with a
        // new ID and no employee so the order can be matched again. The copy keeps room, tag, sex,
        // projects, sort, appointSort, batch and created time, and takes the current operator.
        if (StringUtils.isEmpty(id)) {
            throw new ValidationException("排钟ID不允许为空");
        }
        AppointOrder appointOrder = appointOrderMapper.findOneByIdAndUserId(operator.getUserId(), id);
        if (appointOrder == null) {
            throw new DataNotExistException("排钟数据不存在");
        }
        if (appointOrder.getStatus() != AppointOrder.STATUS_PENDING) {
            throw new ValidationException("该排钟不是待处理状态,不允许操作");
        }
        if (appointOrder.getType() != AppointOrder.TYPE_ARRANGE_AUTO) {
            throw new ValidationException("该排钟不是智能排钟类型,不允许操作");
        }
        if (appointOrder.getEmployeeId() == 0L) {
            throw new ValidationException("该排钟未安排技师,不允许操作");
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        // The copy is built before cancel runs, because cancel changes appointOrder's status,
        // version and updatedAt. Built afterwards, the copy would take the cancelled status.
        AppointOrder appointOrderCreate = AppointOrder.builder()
                .id(commonService.getUniqueId(operator.getUserId()))
                .userId(operator.getUserId())
                .roomId(appointOrder.getRoomId())
                .roomName(appointOrder.getRoomName())
                .roomNumber(appointOrder.getRoomNumber())
                .type(appointOrder.getType())
                .employeeTagId(appointOrder.getEmployeeTagId())
                .employeeSex(appointOrder.getEmployeeSex())
                .employeeId(0L)
                .employeeName("")
                .employeeNumber("")
                .clockType(appointOrder.getClockType())
                .projectContent(appointOrder.getProjectContent())
                .status(appointOrder.getStatus())
                .operator(operator.getEmployeeId())
                .createdAt(appointOrder.getCreatedAt())
                .updatedAt(appointOrder.getUpdatedAt())
                .batchId(appointOrder.getBatchId())
                .employeeTime(0L)
                .appointSort(appointOrder.getAppointSort())
                .man(appointOrder.getMan())
                .woman(appointOrder.getWoman())
                .sort(appointOrder.getSort())
                .createSource(appointOrder.getCreateSource())
                .remark(appointOrder.getRemark())
                .source(appointOrder.getSource())
                .sellEmployeeId(appointOrder.getSellEmployeeId())
                .build();
        // Position 0 suits this non-device source. The skip record and pending-flag update of the
        // cancel run before the copy is inserted.
        cancel(appointOrder, transferList, AppointOrder.EMPLOYEE_BACK_YES, operator.getEmployeeId(), AppointOrder.CANCEL_SOURCE_CHANGE_EMPLOYEE, 0L);
        // projectClockType is null because the copy is auto-arranged. appointOrderInsert reads
        // that value only for manually specified orders.
        appointOrderInsert(new ArrayList<AppointOrder>() {{
            add(appointOrderCreate);
        }}, transferList, null);
        transferCommonService.insertList(transferList, businessType);
    }

    /**
     * Bulk-inserts one store's orders and queues a create entry for each. It then sets the pending
     * flag for every assigned employee, auto-sorts manually specified orders, and asks finance to
     * cancel room occupation. An empty list throws, and the inserted count must equal the list
     * size.
     */
    private void appointOrderInsert(List<AppointOrder> list, List<Map<String, Object>> transferList
            , Long projectClockType) {
        if (list.size() == 0) {
            throw new RuntimeException("没有排钟数据");
        }
        // The store of the first order is used for the status lookup and the finance call, so
        // every order in the list must belong to the same store.
        long userId = list.get(0).getUserId();
        int res = appointOrderMapper.insertList(list);
        if (res != list.size()) {
            throw new RuntimeException("操作失败");
        }
        //操作记录
        for (AppointOrder appointOrder : list) {
            transferList.add(new HashMap<String, Object>() {{
                put("userId", userId);
                put("type", "appoint_order:create");
                put("data", JsonUtil.objToStr(appointOrder));
                put("modifyData", JsonUtil.objToStr(appointOrder));
                put("conditionData", "");
            }});
        }
        //抢钟--修改技师状态
        long time = Instant.now().getEpochSecond();
        // Distinct positive employee IDs. Each needs a status row; any shortfall in the returned
        // count throws before a single status is updated.
        List<Long> employeeIds = list.stream().map(AppointOrder::getEmployeeId).filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (employeeIds.size() > 0) {
            List<EmployeeStatus> employeeStatusList = employeeStatusMapper.findListByEmployeeIds(userId, employeeIds);
            if (employeeStatusList.size() != employeeIds.size()) {
                throw new RuntimeException("技师没有技师状态数据");
            }
            for (EmployeeStatus employeeStatus : employeeStatusList) {
                // Statuses already set to YES need no write and produce no transfer entry.
                if (employeeStatus.getAppointOrderStatus() == EmployeeStatus.APPOINT_ORDER_STATUS_YES) {
                    continue;
                }
                int employeeStatusRes = employeeStatusMapper.updateAppointOrderStatusById(userId, employeeStatus.getId(),
                        EmployeeStatus.APPOINT_ORDER_STATUS_YES, employeeStatus.getVersion(), time);
                if (employeeStatusRes == 0) {
                    throw new RuntimeException("技师状态修改失败");
                }
                //操作记录
                Map<String, Object> transferMap = new HashMap<>();
                transferMap.put("userId", userId);
                transferMap.put("type", "employee_status:update");
                transferMap.put("conditionData", JsonUtil.objToStr(employeeStatus));
                employeeStatus.setAppointOrderStatus(EmployeeStatus.APPOINT_ORDER_STATUS_YES);
                employeeStatus.setVersion(employeeStatus.getVersion() + 1);
                employeeStatus.setUpdatedAt(time);
                transferMap.put("data", JsonUtil.objToStr(employeeStatus));
                Map<String, Object> modifyData = new HashMap<String, Object>() {{
                    put("appoint_order_status", employeeStatus.getAppointOrderStatus());
                    put("version", employeeStatus.getVersion());
                    put("updated_at", employeeStatus.getUpdatedAt());
                }};
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
                transferList.add(transferMap);
            }
        }
        List<Long> roomIds = list.stream().map(AppointOrder::getRoomId).filter(item -> item > 0)
                .distinct().collect(Collectors.toList());
        // When no order has a positive room, both auto-sort and the finance call are skipped.
        if (roomIds.size() == 0) {
            return;
        }
        //自动排轮并取消房间占用
        for (AppointOrder order : list) {
            // Only manually specified orders are auto-sorted, using the round type the caller
            // looked up. Callers that pass null do so only with lists that contain no manual
            // orders.
            if (AppointOrder.TYPE_SPECIFY_MANUALLY == order.getType()) {
                if (!employeeClockService.autoSortForAppoint(order, projectClockType,
                        order.getEmployeeId(), order.getEmployeeTagId(), transferList)) {
                    throw new RuntimeException("技师自动排一轮失败");
                }
            }
        }
        // Finance returns its own transfer entries for the cancelled room occupation. They are
        // appended so every change of the operation is sent together.
        JsonResult<List<Map<String, Object>>> financeRes = financeClient.roomOccupyCancelByRoomIds(userId, roomIds);
        if (!financeRes.isSuccess()) {
            throw new RuntimeException("finance模块接口错误:" + financeRes.getMessage());
        }
        transferList.addAll(financeRes.getData());
    }

    public List<OrderInfoForCreateByRoomPayDto> infoForCreateByRoomPad(Operator operator
            , AppointOrderPadInfoForCreateByRoomRequest request) {
        // Pad preview. It wraps projectInfo and employeeTag into the one-element array that
        // infoForCreateByRoom expects, for example [{"projectInfoList":[...], "tag":3}], then adds
        // the room name to each preview row. Nothing is saved.
        if (StringUtils.isEmpty(request.getProjectInfo())) {
            throw new ValidationException("项目数据不允许为空");
        }
        if (StringUtils.isEmpty(request.getRoom_id())) {
            throw new RuntimeException("房间ID不允许为空[room_id]");
        }
        String data = "[{\"projectInfoList\":" + request.getProjectInfo() + ", \"tag\":" + request.getEmployeeTag() + "}]";
        List<OrderInfoForCreateByRoomDto> list = infoForCreateByRoom(operator, request.getRoom_id(), data);
        //获取房间信息
        RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoById(operator.getUserId(), request.getRoom_id(), "获取房间数据失败");
        return list.stream().map(orderInfoForCreateByRoomDto -> OrderInfoForCreateByRoomPayDto.builder()
                .clockType(orderInfoForCreateByRoomDto.getClockType())
                .desc(orderInfoForCreateByRoomDto.getDesc())
                .employee(orderInfoForCreateByRoomDto.getEmployee())
                .roomName(roomInnerDto.getName())
                .sexStr(orderInfoForCreateByRoomDto.getSexStr())
                .project(orderInfoForCreateByRoomDto.getProject())
                .tagStr(orderInfoForCreateByRoomDto.getTagStr())
                .show(orderInfoForCreateByRoomDto.getShow())
                .build()).collect(Collectors.toList());
    }

    public long deviceRemainTimeV2(long userId, long employeeId) {
        // Estimated seconds until the employee is free. It adds the remaining time of unfinished
        // consumes from finance to the duration of the employee's queued orders.
        if (employeeId <= 0L) {
            throw new ValidationException(("技师ID不允许为空"));
        }
        JsonResult<List<ConsumeDto>> jsonResult = financeClient.listNoEndByEmployeeId(userId, employeeId);
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("finance模块接口错误: " + jsonResult.getMessage());
        }
        List<ConsumeDto> consumeDtoList = jsonResult.getData();
        List<AppointOrder> appointOrderList = appointOrderMapper.findListByEmployeeId(userId, employeeId);
        return handleNeedWaitEmployeeTime(userId, consumeDtoList, appointOrderList);
    }

    /**
     * Sum of two parts in seconds. The first is the time until the latest unfinished consume ends,
     * never negative. The second is the queued orders' duration plus 5 minutes each. Example: a
     * consume ending 600 s from now and one queued order of a 60-minute project with quantity 1
     * give 600 + 3600 + 300 = 4500.
     */
    private long handleNeedWaitEmployeeTime(long userId, List<ConsumeDto> consumeDtoList, List<AppointOrder> appointOrderList) {
        //获取需要等待的时间
        long waitTime = 0L;
        long now = Instant.now().getEpochSecond();
        //正在服务中的时间
        if (consumeDtoList.size() > 0) {
            long serviceEndTime = calcServiceEndForConsume(consumeDtoList);
            if (serviceEndTime > 0L) {
                // An end already in the past gives a negative difference, which is clamped to 0 so
                // an overrun does not shorten the queue time.
                long time = new BigDecimal(serviceEndTime).subtract(new BigDecimal(now)).longValue();
                if (time < 0L) {
                    time = 0L;
                }
                waitTime += time;
            }
        }
        //点钟的时间
        if (appointOrderList.size() > 0) {
            long time = calcWaitEmployeeAppointTime(userId, appointOrderList);
            waitTime += time;
        }
        return waitTime;
    }

    public long getServiceEndTimeByEmployeeId(long userId, long employeeId) {
        // Returns the absolute epoch-second end of the employee's latest unfinished consume, or 0
        // when there is none. Callers compare it with now themselves.
        if (employeeId <= 0L) {
            throw new ValidationException(("技师ID不允许为空"));
        }
        JsonResult<List<ConsumeDto>> jsonResult = financeClient.listNoEndByEmployeeId(userId, employeeId);
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("finance模块接口错误: " + jsonResult.getMessage());
        }
        return calcServiceEndForConsume(jsonResult.getData());
    }

    /**
     * Each consume ends at serviceBegin + quantity * serviceTime * 60, rounded up to a whole
     * second. The latest end wins, and an empty list gives 0. Example: begin 1000, quantity 1.5,
     * serviceTime 40 give 1000 + 3600 = 4600.
     */
    private long calcServiceEndForConsume(List<ConsumeDto> consumeDtoList) {
        return consumeDtoList.stream().map(item -> new BigDecimal(item.getQuantity())
                .multiply(new BigDecimal(item.getServiceTime()))
                .multiply(new BigDecimal(60))
                .add(new BigDecimal(item.getServiceBegin()))
                .setScale(0, RoundingMode.CEILING).longValue()).reduce(Long::max).orElse(0L);
    }

    public long getWaitTimeByEmployeeId(long userId, long employeeId, Long appointOrderCreatedAt) {
        // A non-positive employee ID returns 0 without a lookup. With a positive createdAt, only
        // orders that findListByEmployeeIdAndTime returns for that timestamp are counted;
        // otherwise all orders that findListByEmployeeId returns are counted.
        if (employeeId <= 0L) {
            return 0;
        }
        List<AppointOrder> appointOrderList = new ArrayList<>();
        if (appointOrderCreatedAt != null && appointOrderCreatedAt > 0L) {
            appointOrderList = appointOrderMapper.findListByEmployeeIdAndTime(userId, employeeId, appointOrderCreatedAt);
        } else {
            appointOrderList = appointOrderMapper.findListByEmployeeId(userId, employeeId);
        }
        return calcWaitEmployeeAppointTime(userId, appointOrderList);
    }

    /**
     * Adds serviceTime * quantity * 60 seconds for every project of every order, truncating each
     * term, then adds 300 seconds per order. Example: one order with a 45-minute project and
     * another with a 30-minute project at quantity 2 give 2700 + 3600 + 600 = 6900.
     */
    private long calcWaitEmployeeAppointTime(long userId, List<AppointOrder> appointOrderList) {
        if (appointOrderList.size() == 0) {
            return 0;
        }
        List<WorkDto> projectList = new ArrayList<>();
        for (AppointOrder item : appointOrderList) {
            // Projects of all orders are flattened into one list, so one CommonService call loads
            // every project needed.
            List<Map<String, Object>> projectInfoList = JsonUtil.strToObj(item.getProjectContent(), ArrayList.class);
            projectList.addAll(projectInfoList.stream().map(stringObjectMap -> WorkDto.builder()
                    .projectId(commonService.objectToLong(stringObjectMap.get("project_id")))
                    .quantity(String.valueOf(stringObjectMap.get("quantity")))
                    .build()).collect(Collectors.toList()));
        }
        //获取项目数据
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(userId
                , projectList.stream().map(WorkDto::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
        long appointTime = projectList.stream().map(dto -> {
            // The project is read from the map without a membership check, so every project ID in
            // the orders must be returned by findProjectDtoMapByIds.
            ProjectDto projectDto = projectDtoMap.get(dto.getProjectId());
            return new BigDecimal(projectDto.getServiceTime()).multiply(new BigDecimal(dto.getQuantity()))
                    .multiply(new BigDecimal(60))
                    .setScale(0, RoundingMode.DOWN).longValue();
        }).reduce(0L, (a, b) -> new BigDecimal(a).add(new BigDecimal(b)).setScale(0, RoundingMode.DOWN).longValue());
        return appointTime + 5 * 60 * appointOrderList.size();
    }

    public Map<String, Object> deviceNoticeForAppointOrderManual(long userId, String employeeIds) {
        // Builds warning lines for a device before it picks employees by hand. employeeIds is a
        // JSON array of IDs and must be non-empty with no repeats. need_notice is 1 when any line
        // exists and 2 when none does.
        if (StringUtils.isEmpty(employeeIds)) {
            throw new ValidationException("技师ID不允许为空");
        }
        List<Long> employeeIdList;
        try {
            List<Object> employeeIdListObject = JsonUtil.strToObj(employeeIds, ArrayList.class);
            employeeIdList = employeeIdListObject.stream().map(item -> commonService.objectToLong(item))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new ValidationException("技师ID不合法");
        }
        if (employeeIdList.size() == 0) {
            throw new ValidationException("技师ID不允许为空");
        }
        // Repeats are detected by comparing the list size with its set size, for example [3, 3]
        // gives 2 against 1.
        if (employeeIdList.size() != new HashSet<>(employeeIdList).size()) {
            throw new ValidationException("技师ID不允许重复");
        }
        Map<String, Object> resMap = new HashMap<>();
        List<EmployeeInfoDto> employeeInfoDtoList = commonService.findEmployeeInfoDtoListByIds(userId, employeeIdList, "获取技师数据失败");
        // Any work status other than 10 yields a line, labelled rest for 20 and paused for the
        // rest.
        List<String> noticeData = employeeInfoDtoList.stream().filter(item -> item.getWorkStatus() != 10)
                .map(item -> "养生师" + item.getNumber() + "当前为" + (20 == item.getWorkStatus() ? "休息" : "暂停") + "状态")
                .collect(Collectors.toList());
        //所有技师都不在工作状态
        if (noticeData.size() == employeeInfoDtoList.size()) {
            resMap.put("need_notice", 1);
            resMap.put("notice_data", noticeData);
            return resMap;
        }
        List<EmployeeInfoDto> employeeInfoDtoListWork = employeeInfoDtoList.stream().filter(item -> item.getWorkStatus() == 10).collect(Collectors.toList());
        Map<Long, EmployeeStatus> employeeStatusMap = employeeStatusMapper.findListByEmployeeIds(userId, employeeInfoDtoListWork.stream().map(EmployeeInfoDto::getEmployeeId).collect(Collectors.toList())).stream()
                .collect(Collectors.toMap(EmployeeStatus::getEmployeeId, Function.identity()));
        long now = Instant.now().getEpochSecond();
        // Checks run in priority order and stop at the first that applies: booking, attendance
        // other than work (overtime or rest label), suspended, busy, then queued orders. Employees
        // with no status row get no line.
        for (EmployeeInfoDto dto : employeeInfoDtoListWork) {
            if (!employeeStatusMap.containsKey(dto.getEmployeeId())) {
                continue;
            }
            EmployeeStatus employeeStatus = employeeStatusMap.get(dto.getEmployeeId());
            if (employeeStatus.getBookingStatus() == EmployeeStatus.BOOKING_STATUS_YES) {
                noticeData.add("养生师" + dto.getNumber() + "当前为预约状态");
                continue;
            }
            if (employeeStatus.getAttendanceStatus() != EmployeeStatus.ATTENDANCE_STATUS_WORK) {
                noticeData.add("养生师" + dto.getNumber() + "当前为" + (employeeStatus.getAttendanceStatus() == EmployeeStatus.ATTENDANCE_STATUS_OVERTIME ? "加班" : "休息") + "状态");
                continue;
            }
            if (employeeStatus.getOperationStatus() == EmployeeStatus.OPERATION_STATUS_SUSPEND) {
                noticeData.add("养生师" + dto.getNumber() + "当前为暂停状态");
                continue;
            }
            if (employeeStatus.getOperationStatus() == EmployeeStatus.OPERATION_STATUS_BUSY) {
                JsonResult<List<ConsumeDto>> jsonResult = financeClient.listNoEndByEmployeeId(userId, dto.getEmployeeId());
                if (!jsonResult.isSuccess()) {
                    throw new RuntimeException("finance模块接口错误: " + jsonResult.getMessage());
                }
                if (jsonResult.getData().size() > 0) {
                    // Minutes until each unfinished consume ends, rounded up, with the largest
                    // kept. Example: an end 130 s away gives 3 minutes. An end already passed
                    // gives 0 and the 'about to finish' line.
                    Long waitTimeMax = jsonResult.getData().stream().map(consume -> {
                        long endTime = new BigDecimal(consume.getServiceTime()).
                                multiply(new BigDecimal(consume.getQuantity()))
                                .multiply(new BigDecimal(60)).add(new BigDecimal(consume.getServiceBegin()))
                                .setScale(0, RoundingMode.CEILING).longValue();
                        if (endTime > now) {
                            return new BigDecimal(endTime).subtract(new BigDecimal(now))
                                    .divide(new BigDecimal(60), 0, RoundingMode.CEILING)
                                    .longValue();
                        } else {
                            return 0L;
                        }
                    }).reduce(Long::max).orElse(0L);
                    if (waitTimeMax == 0L) {
                        noticeData.add("养生师" + dto.getNumber() + "当前为忙碌状态，即将下钟");
                    } else {
                        noticeData.add("养生师" + dto.getNumber() + "可能要等待" + waitTimeMax + "分钟");
                    }
                } else {
                    noticeData.add("养生师" + dto.getNumber() + "当前为忙碌状态，即将下钟");
                }
                continue;
            }
            // Only employees that are free and at work reach this step. The number of their queued
            // order IDs is reported as customers waiting.
            if (employeeStatus.getAppointOrderStatus() == EmployeeStatus.APPOINT_ORDER_STATUS_YES) {
                List<String> appointIds = appointOrderMapper.findIdsByEmployeeId(userId, dto.getEmployeeId());
                noticeData.add("养生师" + dto.getNumber() + "前面有" + appointIds.size() + "客人在等待");
            }
        }
        resMap.put("notice_data", noticeData);
        if (noticeData.size() > 0) {
            resMap.put("need_notice", 1);
        } else {
            resMap.put("need_notice", 2);
        }
        return resMap;
    }

    @Transactional(rollbackFor = Exception.class)
    public boolean deviceNextForAppointCreate(Operator operator, Long roomId, Long employeeId) {
        // Records a skip so the device's 'next' passes over an employee for this room. Dictionary
        // type 3540 must be 1, and type 3010 supplies the skip duration, which must be positive.
        // The skip is sent as appoint_order_before:skip_employee.
        if (employeeId == null) {
            throw new ValidationException("技师ID不允许为空");
        }
        if (employeeId <= 0L) {
            throw new ValidationException("技师ID不合法");
        }
        // The room is resolved before the dictionary checks, so a missing room choice is reported
        // first.
        long roomIdEnd = deviceFindHandId(operator.getUserId(), roomId);
        String dictionaryNext = commonService.dictionaryFindByTypeId(operator.getUserId(), 3540L);
        if (Integer.parseInt(dictionaryNext) != 1) {
            throw new RuntimeException("您不可以通过下一个跳选技师");
        }
        String dictionaryTime = commonService.dictionaryFindByTypeId(operator.getUserId(), 3010L);
        if (Integer.parseInt(dictionaryTime) <= 0) {
            throw new RuntimeException("门店未设置同房间跳过技师时间，请勿使用'下一个'更换技师");
        }

        long now = Instant.now().getEpochSecond();
        // duration stores the dictionary integer as it is; skipTime and createdAt share the same
        // now.
        AppointSkip appointSkip = AppointSkip.builder()
                .userId(operator.getUserId())
                .roomId(roomIdEnd)
                .employeeId(employeeId)
                .duration(Integer.parseInt(dictionaryTime))
                .skipTime(now)
                .createdAt(now)
                .updatedAt(now)
                .build();
        int appointSkipRes = appointSkipMapper.insert(appointSkip);
        if (appointSkipRes == 0) {
            throw new RuntimeException("操作失败");
        }
        Map<String, Object> transferMap = new HashMap<String, Object>() {{
            put("userId", operator.getUserId());
            put("type", "appoint_skip:create");
            put("data", JsonUtil.objToStr(appointSkip));
            put("modifyData", JsonUtil.objToStr(appointSkip));
            put("conditionData", "");
        }};
        transferCommonService.insertList(new ArrayList<Map<String, Object>>() {{
            add(transferMap);
        }}, "appoint_order_before:skip_employee");
        return true;
    }

    public Map<String, Object> deviceBeforeCreateV3(Operator operator, Long roomId, String projectInfo) {
        // Device preview before creation. It runs the same matching as creation without saving.
        // Each order is then described as immediate, as waiting N minutes for a tentative
        // employee, or as having no match. can_next tells the device whether dictionary type 3540
        // allows skipping with 'next'.
        long roomIdEnd = deviceFindHandId(operator.getUserId(), roomId);
        Map<String, ExpectAppoint> expectAppointMap = new HashMap<>();
        long now = Instant.now().getEpochSecond();
        List<AppointOrder> appointOrderList = infoForCreateByRoomInner(operator, roomIdEnd, projectInfo, expectAppointMap);
        Map<String, Object> resMap = new HashMap<>();
        String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3540L);
        if (Integer.parseInt(dictionaryRes) == 1) {
            resMap.put("can_next", 1);
        } else {
            resMap.put("can_next", 2);
        }
        Map<Long, String> tagMap = commonService.dictionaryFindNormalValuesByIds(operator.getUserId(), appointOrderList.stream().map(AppointOrder::getEmployeeTagId).collect(Collectors.toList()), "获取标签失败");
        // Employee details are needed for tentative employees and for assigned orders that lack a
        // stored name or number. Manual orders already carry both from createCheckData.
        List<Long> employeeIds = expectAppointMap.values().stream().map(ExpectAppoint::getEmployeeId).collect(Collectors.toList());
        employeeIds.addAll(appointOrderList
                .stream()
                .filter(item -> item.getEmployeeId() > 0 && (StringUtils.isEmpty(item.getEmployeeName()) || StringUtils.isEmpty(item.getEmployeeNumber())))
                .map(AppointOrder::getEmployeeId).collect(Collectors.toList())
        );
        Map<Long, EmployeeInfoDto> employeeDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), employeeIds, "获取技师数据失败");
        List<AppointOrderBeforeCreateV3Dto> list = new ArrayList<>();
        appointOrderList.forEach(item -> {
            AppointOrderBeforeCreateV3Dto dto = AppointOrderBeforeCreateV3Dto.builder()
                    .clockType(BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()))
                    .desc("")
                    .roomId(item.getRoomId())
                    .room(item.getRoomNumber() + " " + item.getRoomName())
                    .employeeId(item.getEmployeeId())
                    .build();
            ExpectAppoint expectAppoint = null;
            if (expectAppointMap.containsKey(item.getId())) {
                expectAppoint = expectAppointMap.get(item.getId());
                dto.setExpectEmployeeId(expectAppoint.getEmployeeId());
            }
            // Auto orders show the assigned employee as immediate, else the tentative employee
            // with the wait, else 'no match' with tag and sex. Manual orders use the number and
            // name stored on the order.
            if (item.getType() == AppointOrder.TYPE_ARRANGE_AUTO) {
                if (dto.getEmployeeId() != 0) {
                    dto.setDesc("立即安排");
                    EmployeeInfoDto employeeInfoDto = employeeDtoMap.get(item.getEmployeeId());
                    dto.setEmployee(employeeInfoDto.getNumber() + " " + employeeInfoDto.getName() + " (" + tagMap.get(item.getEmployeeTagId()) + ")");
                } else if (expectAppoint != null) {
                    // Example: a tentative end 90 seconds away shows a 2-minute wait.
                    int time = 0;
                    if (now < expectAppoint.getEndTime()) {
                        // 未到结束时间时按分钟向上取整计算等待时间，否则为0
                        time = new BigDecimal(expectAppoint.getEndTime()).subtract(new BigDecimal(now)).divide(new BigDecimal(60), 0, RoundingMode.CEILING).intValue();
                    }
                    dto.setDesc("等待" + time + "分钟");
                    EmployeeInfoDto employeeInfoDto = employeeDtoMap.get(expectAppoint.getEmployeeId());
                    dto.setEmployee(employeeInfoDto.getNumber() + " " + employeeInfoDto.getName() + " (" + tagMap.get(item.getEmployeeTagId()) + ")");
                } else {
                    dto.setEmployee("无匹配技师(" + tagMap.get(item.getEmployeeTagId()) + ")" + BasicConstant.EMPLOYEE_SEX_NAME_ALIAS.get(item.getEmployeeSex()));
                }
            } else {
                dto.setEmployee(item.getEmployeeNumber() + " " + item.getEmployeeName() + " (" + tagMap.get(item.getEmployeeTagId()) + ")");
            }
            List<Map<String, Object>> projectInfoList = JsonUtil.strToObj(item.getProjectContent(), ArrayList.class);
            projectInfoList.forEach(stringObjectMap -> {
                dto.setProject(stringObjectMap.get("project_number") + " " + stringObjectMap.get("project_name"));
                dto.setQuantity(String.valueOf(stringObjectMap.get("quantity")));
                list.add(dto);
            });
        });
        resMap.put("data", list);
        return resMap;
    }

    private List<AppointOrder> infoForCreateByRoomInner(Operator operator, long roomId, String data, Map<String, ExpectAppoint> expectAppointMap) {
        // Turns the per-tag JSON array into unsaved orders. For each tag it builds auto orders
        // from men/women/any counts, then manual orders from each project's manually_list. A tag
        // may appear only once. Auto orders come before manual ones in the returned list.
        List<Object> dataList;
        try {
            dataList = JsonUtil.strToObj(data, ArrayList.class);
        } catch (Exception e) {
            throw new ValidationException("data不合法");
        }
        long now = Instant.now().getEpochSecond();
        Set<Long> tagIds = new HashSet<>();
        List<AppointOrder> appointOrderList = new ArrayList<>();
        List<AppointOrder> createList = new ArrayList<>();
        List<AppointOrder> autoCreateList = new ArrayList<>();
        for (Object object : dataList) {
            AppointOrderCreateByRoomRequest appointOrderCreateByRoomRequest = JsonUtil.strToObj(JsonUtil.objToStr(object), AppointOrderCreateByRoomRequest.class);
            // A repeated tag in the array rejects the whole request.
            if (tagIds.contains(appointOrderCreateByRoomRequest.getTag())) {
                throw new ValidationException("标签 ID: " + appointOrderCreateByRoomRequest.getTag());
            }
            tagIds.add(appointOrderCreateByRoomRequest.getTag());
            autoCreateList.addAll(createByRoomForAutoCreate(operator, roomId, appointOrderCreateByRoomRequest));
            createList.addAll(createByRoomForCreate(operator, roomId, appointOrderCreateByRoomRequest));
        }
        appointOrderList.addAll(autoCreateList);
        appointOrderList.addAll(createList);
        if (appointOrderList.size() == 0) {
            throw new ValidationException("data不合法");
        }
        // 安排技师
        List<Long> excludeEmployeeIds = createList.stream().map(AppointOrder::getEmployeeId).collect(Collectors.toList());
        if (autoCreateList.size() > 0) {
            arrangeEmployee(operator.getUserId(), autoCreateList, excludeEmployeeIds);
            // 处理预约
            List<AppointOrder> appointOrderNotEmployeeList = autoCreateList.stream().filter(item -> item.getEmployeeId() == 0).collect(Collectors.toList());
            // 加入排钟顺序
            for (int i = 0; i < appointOrderNotEmployeeList.size(); i++) {
                // combineIntToLong(now, i + 1) gives each unassigned order a distinct appointSort
                // built from the same timestamp and its position 1, 2, …. handleExpectAppoint then
                // orders by these values.
                appointOrderNotEmployeeList.get(i).setAppointSort(commonService.combineIntToLong(now, i + 1));
            }
            // Tentative employees are written into the caller's map, which is how previews learn
            // them without a return value.
            expectAppointMap.putAll(handleExpectAppoint(operator.getUserId(), appointOrderNotEmployeeList, excludeEmployeeIds));
        }
        return appointOrderList;
    }

    /**
     * PC preview for room creation, one row per order. Manual orders show their employee number.
     * Auto orders show the assigned employee as immediate, the tentative employee with the wait in
     * minutes, or 'no match' with show 2, sex and tag. A lookup that misses a needed employee or
     * tag throws.
     */
    public List<OrderInfoForCreateByRoomDto> infoForCreateByRoom(Operator operator, long roomId, String data) {
        Map<String, ExpectAppoint> expectAppointMap = new HashMap<>();
        long now = Instant.now().getEpochSecond();
        List<AppointOrder> appointOrderList = infoForCreateByRoomInner(operator, roomId, data, expectAppointMap);
        Map<Long, String> tagMap = commonService.dictionaryFindNormalValuesByIds(operator.getUserId(), appointOrderList.stream().map(AppointOrder::getEmployeeTagId).collect(Collectors.toList()), "获取标签失败");
        List<Long> employeeIds = expectAppointMap.values().stream().map(ExpectAppoint::getEmployeeId).collect(Collectors.toList());
        // Only auto orders with an employee need lookups; manual orders display the number stored
        // on the order.
        employeeIds.addAll(appointOrderList.stream()
                .filter(item -> item.getType() == AppointOrder.TYPE_ARRANGE_AUTO && item.getEmployeeId() > 0)
                .map(AppointOrder::getEmployeeId).collect(Collectors.toList())
        );
        Map<Long, EmployeeInfoDto> employeeDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), employeeIds, "获取技师数据失败");
        List<OrderInfoForCreateByRoomDto> list = new ArrayList<>();
        for (AppointOrder appointOrder : appointOrderList) {
            List<Map<String, Object>> projectInfoList = JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);
            // Project names are joined with commas, so two projects show as "A,B".
            String projectName = projectInfoList.stream().map(item -> (String) item.get("project_name")).collect(Collectors.joining(","));
            if (appointOrder.getType() == AppointOrder.TYPE_SPECIFY_MANUALLY) {
                OrderInfoForCreateByRoomDto dto = OrderInfoForCreateByRoomDto.builder()
                        .show(1)
                        .employee(appointOrder.getEmployeeNumber())
                        .desc("")
                        .clockType(BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(appointOrder.getClockType(), ""))
                        .project(projectName)
                        .build();
                list.add(dto);
            } else {
                if (appointOrder.getEmployeeId() > 0) {
                    if (!employeeDtoMap.containsKey(appointOrder.getEmployeeId())) {
                        throw new RuntimeException("获取技师数据失败");
                    }
                    EmployeeInfoDto employeeInfoDto = employeeDtoMap.get(appointOrder.getEmployeeId());
                    OrderInfoForCreateByRoomDto dto = OrderInfoForCreateByRoomDto.builder()
                            .show(1)
                            // 不足三位的前边补0
                            .employee(org.apache.commons.lang.StringUtils.leftPad(employeeInfoDto.getNumber(), 3, "0"))
                            .desc("立即安排")
                            .clockType(BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(appointOrder.getClockType(), ""))
                            .project(projectName)
                            .build();
                    list.add(dto);
                } else {
                    if (expectAppointMap.size() > 0 && expectAppointMap.containsKey(appointOrder.getId())) {
                        ExpectAppoint expectAppoint = expectAppointMap.get(appointOrder.getId());
                        // 预约
                        if (!employeeDtoMap.containsKey(expectAppoint.getEmployeeId())) {
                            throw new RuntimeException("获取预排技师数据失败");
                        } else {
                            int time = 0;
                            if (now < expectAppoint.getEndTime()) {
                                // 未到结束时间时按分钟向上取整计算等待时间，否则为0
                                time = new BigDecimal(expectAppoint.getEndTime()).subtract(new BigDecimal(now)).divide(new BigDecimal(60), 0, RoundingMode.CEILING).intValue();
                            }
                            OrderInfoForCreateByRoomDto dto = OrderInfoForCreateByRoomDto.builder()
                                    .show(1)
                                    .employee(employeeDtoMap.get(expectAppoint.getEmployeeId()).getNumber())
                                    .desc("等待" + time + "分钟")
                                    .clockType(BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(appointOrder.getClockType(), ""))
                                    .project(projectName)
                                    .build();
                            list.add(dto);
                        }
                    } else {
                        if (!tagMap.containsKey(appointOrder.getEmployeeTagId())) {
                            throw new RuntimeException("获取标签数据失败");
                        }
                        OrderInfoForCreateByRoomDto dto = OrderInfoForCreateByRoomDto.builder()
                                .show(2)
                                .employee("无匹配技师")
                                .desc("")
                                .clockType(BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(appointOrder.getClockType(), ""))
                                .project(projectName)
                                .sexStr(BasicConstant.EMPLOYEE_SEX_NAME_ALIAS.get(appointOrder.getEmployeeSex()))
                                .tagStr(tagMap.get(appointOrder.getEmployeeTagId()))
                                .build();
                        list.add(dto);
                    }
                }
            }
        }
        return list;
    }

    @Transactional(rollbackFor = Exception.class)
    public void createByRoomPad(Operator operator, AppointOrderPadInfoForCreateByRoomRequest request) {
        // Pad creation. A positive source must be a normal dictionary entry of type 4300.
        // projectInfo and tag are wrapped into the one-element array that createByRoomInner
        // expects. Remark, source and customer counts travel on a template order that overwrites
        // those fields on every created order.
        if (StringUtils.isEmpty(request.getProjectInfo())) {
            throw new ValidationException("项目数据不允许为空");
        }
        if (StringUtils.isEmpty(request.getRoomId())) {
            throw new RuntimeException("房间ID不允许为空[roomId]");
        }
        if (request.getSource() > 0) {
            commonService.dictionaryFindNormalOneByIdAndTypeId(operator.getUserId(), request.getSource(), 4300L, "来源不存在");
        }
        String data = "[{\"projectInfoList\":" + request.getProjectInfo() + ", \"tag\":" + request.getEmployeeTag() + "}]";
        createByRoomInner(operator, request.getRoomId(), data, AppointOrder.CREATE_SOURCE_SERVICE_PAD, AppointOrder.builder().remark(request.getRemark())
                .source(request.getSource())
                .man(request.getCustomerManQuantity())
                .woman(request.getCustomerWomanQuantity())
                .build());
    }

    @Transactional(rollbackFor = Exception.class)
    public List<String> deviceCreateByRoom(Operator operator, Long roomId, String projectInfo, Integer createSource) {
        // A device createSource may be 10 or 20, and null becomes 30. 20 maps to
        // CREATE_SOURCE_DEVICE_EMPLOYEE, while 10 and 30 both map to CREATE_SOURCE_DEVICE_SELL.
        // Returns the new order IDs for deviceCreateByRoomReturnData.
        if (createSource != null) {
            if (createSource != 10 && createSource != 20) {
                throw new RuntimeException("排钟源不合法[createSource]");
            }
        } else {
            createSource = 30;
        }
        long roomIdEnd = deviceFindHandId(operator.getUserId(), roomId);
        int createSourceEnd = AppointOrder.CREATE_SOURCE_DEVICE_SELL;
        if (createSource == 20) {
            createSourceEnd = AppointOrder.CREATE_SOURCE_DEVICE_EMPLOYEE;
        }
        List<AppointOrder> list = createByRoomInner(operator, roomIdEnd, projectInfo, createSourceEnd, null);
        return list.stream().map(AppointOrder::getId).collect(Collectors.toList());
    }

    private long deviceFindHandId(long userId, Long roomId) {
        // When dictionary type 3150 is 1, the device must name a room. Otherwise the device's own
        // room from AuthContext is used and roomId is ignored.
        String dictionary = commonService.dictionaryFindByTypeId(userId, 3150L);
        if (Integer.parseInt(dictionary) == 1) {
            if (roomId == null) {
                throw new ValidationException("请选择一个房间");
            }
            return roomId;
        }
        return Long.parseLong(AuthContext.getRoomId());
    }

    public List<Map<String, Object>> deviceCreateByRoomReturnData(long userId, List<String> ids) {

        // Summaries of newly created orders. The title joins 'name*quantity' with commas, for
        // example "A*1,B*1". The employee shows the stored number when assigned, else the tag name
        // plus sex. Tag names are fetched only for unassigned orders.
        if (ids.size() == 0) {
            return new ArrayList<>();
        }
        List<AppointOrder> list = appointOrderMapper.findListByIds(ids);
        Map<Long, String> tagMap = commonService.dictionaryFindValuesByIds(userId,
                list.stream().filter(item -> item.getEmployeeId() == 0).map(AppointOrder::getEmployeeTagId).collect(Collectors.toList()), "获取标签数据失败");
        return list.stream().map(appointOrder -> {
            List<Map<String, Object>> projectList = JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);
            String title = projectList.stream().map(item -> item.get("project_name") + "*" + item.get("quantity")).collect(Collectors.joining(","));
            Map<String, Object> resItem = new HashMap<>();
            resItem.put("title", title);
            resItem.put("employee_id", appointOrder.getEmployeeId());
            resItem.put("clock_type", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(appointOrder.getClockType()));
            if (appointOrder.getEmployeeId() != 0) {
                resItem.put("employee", appointOrder.getEmployeeNumber());
            } else {
                resItem.put("employee", tagMap.get(appointOrder.getEmployeeTagId()) + BasicConstant.EMPLOYEE_SEX_NAME_ALIAS.get(appointOrder.getEmployeeSex()));
            }
            return resItem;

        }).collect(Collectors.toList());
    }

    @Transactional(rollbackFor = Exception.class)
    public void createByRoom(Operator operator, long roomId, String data) {
        // PC creation from a JSON array, with no template order, so remark, source and customer
        // counts keep their assembly values.
        createByRoomInner(operator, roomId, data, AppointOrder.CREATE_SOURCE_PC, null);
    }

    /**
     * 包房创建排钟
     */
    public List<AppointOrder> createByRoomInner(Operator operator, long roomId, String data, int createSource, AppointOrder appointOrderOtherData) {

        /**
         * 预处理数据
         */
        // data转数组并检查
        List<AppointOrderCreateByRoomRequest> dataList;
        // Parsing into a raw ArrayList yields generic maps, not request objects. Each element is
        // therefore re-serialized and read as AppointOrderCreateByRoomRequest inside the loop.
        try {
            dataList = JsonUtil.strToObj(data, ArrayList.class);
        } catch (Exception e) {
            throw new ValidationException("data不合法");
        }
        long now = Instant.now().getEpochSecond(); // 当前时间戳-秒

        List<Map<String, Object>> transferList = new ArrayList<>(); //用于收集数据, 新增
        Set<Long> tagIds = new HashSet<>();
        List<AppointOrder> list = new ArrayList<>();
        List<AppointOrder> createList = new ArrayList<>();
        for (Object object : dataList) {
            AppointOrderCreateByRoomRequest appointOrderCreateByRoomRequest = JsonUtil.strToObj(JsonUtil.objToStr(object), AppointOrderCreateByRoomRequest.class);
            // Tags must be unique across the array; a repeat stops creation before anything is
            // saved.
            if (tagIds.contains(appointOrderCreateByRoomRequest.getTag())) {
                throw new ValidationException("项目ID不允许重复 ID: " + appointOrderCreateByRoomRequest.getTag());
            }
            tagIds.add(appointOrderCreateByRoomRequest.getTag());

            // Auto orders are collected before manual ones. The batch ID therefore comes from an
            // auto order when one exists, and auto orders get the lower appointSort positions.
            list.addAll(createByRoomForAutoCreate(operator, roomId, appointOrderCreateByRoomRequest));
            createList.addAll(createByRoomForCreate(operator, roomId, appointOrderCreateByRoomRequest));
        }
        list.addAll(createList);

        if (list.size() == 0) {
            throw new ValidationException("data不合法");
        }

        /**
         * 获取项目对应轮次类型
         */
        Long projectClockType = null;
        // The round type is looked up only when there are manual orders, from the distinct project
        // IDs across them, because appointOrderInsert needs it to auto-sort those orders. With
        // only auto orders it stays null.
        if (createList.size() > 0) {
            List<Long> projectIds = createList.stream().map(appointOrder -> {
                List<Map<String, Object>> projectContentList = JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);

                return projectContentList.stream().map(item -> {
                    return commonService.objectToLong(item.get("project_id"));
                }).collect(Collectors.toSet());
            }).flatMap(Collection::stream).distinct().collect(Collectors.toList());

            AuthContext.setUserId(String.valueOf(operator.getUserId()));
            AuthContext.setEmployeeId(String.valueOf(0));
            JsonResult<Long> projectClockTypeRes = basicClient.projectClockForProjectIds(operator.getUserId(), projectIds);
            AuthContext.removeUserId();
            AuthContext.removeEmployeeId();
            if (!projectClockTypeRes.isSuccess()) {
                throw new RuntimeException("basic模块接口错误: " + projectClockTypeRes.getMessage());
            }
            projectClockType = projectClockTypeRes.getData();
        }

        if (createList.size() > 0 && projectClockType == null) {
            throw new RuntimeException("获取项目对应轮次类型失败");
        }

        /**
         * 追加数据
         */
        String batchId = list.get(0).getId();
        boolean haveSellEmployeeId = false;
        // When the logged-in employee's sell field is 20, every order records that employee as
        // seller.
        if (operator.getEmployeeId() > 0) {
            EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoDtoById(operator.getUserId(), operator.getEmployeeId(), "获取当前登录人数据失败");
            if (employeeInfoDto.getSell() == 20L) {
                haveSellEmployeeId = true;
            }
        }
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setBatchId(batchId);
            // appointSort positions follow list order, so with now = T the orders get
            // combineIntToLong(T, 1), (T, 2) and so on.
            list.get(i).setAppointSort(commonService.combineIntToLong(now, i + 1));
            if (haveSellEmployeeId) {
                list.get(i).setSellEmployeeId(operator.getEmployeeId());
            }
        }

        // A template order, when given, overwrites remark, source and customer counts, replacing
        // the zeros set during assembly.
        if (appointOrderOtherData != null) {
            list.forEach(item -> {
                item.setRemark(appointOrderOtherData.getRemark());
                item.setSource(appointOrderOtherData.getSource());

                item.setMan(appointOrderOtherData.getMan());
                item.setWoman(appointOrderOtherData.getWoman());
            });
        }

        /**
         * 追加创建来源
         */
        list.forEach(item -> {
            // The create source is set last, so it applies to every order whatever path built it.
            item.setCreateSource(createSource);
        });

        // Orders are saved and the queued entries are sent in one call as appoint_order:create.
        appointOrderInsert(list, transferList, projectClockType);

        // 通过transfer批量发送数据
        transferCommonService.insertList(transferList, "appoint_order:create");

        return list;
    }

    /**
     * 检查指定项目 是否可以自动创建排钟
     *
     * @param appointOrderCreateByRoomRequest 单个标签的项目数据
     */
    public List<AppointOrder> createByRoomForAutoCreate(Operator operator, long roomId, AppointOrderCreateByRoomRequest appointOrderCreateByRoomRequest) {
        // Converts each project of one tag into a quick-create request for one unit of that
        // project. The request has up to three employee demands (men, women, any sex) for the
        // non-zero counts. Validation and order building go through
        // autoCreateCheckDataAndAssemblyData. Example: man 1 and woman 2 give three orders for
        // that project.
        String tagIdStr = appointOrderCreateByRoomRequest.getTag() + "";
        String roomIdStr = roomId + "";

        // 检查数据
        Set<Long> projectIds = new HashSet<>();
        List<AppointOrder> list = new ArrayList<>();
        for (AppointOrderCreateByRoomItemRequest item : appointOrderCreateByRoomRequest.getProjectInfoList()) {
            // The same project may not appear twice within one tag.
            if (projectIds.contains(item.getProject_id())) {
                throw new ValidationException("项目ID不允许重复 ID: " + item.getProject_id());
            }
            projectIds.add(item.getProject_id());

            final String projectId = item.getProject_id() + "";
            // Each project is requested at quantity 1.0 whatever the input. Customer counts are 0
            // here and may be replaced later by a template order.
            final String quantity = "1.0";

            Map<String, Object> map = new HashMap<>();
            map.put("roomId", roomIdStr);
            map.put("customerManQuantity", 0);
            map.put("customerWomanQuantity", 0);

            List<Map<String, String>> projectInfoList = new ArrayList<>();
            projectInfoList.add(new HashMap<String, String>() {{
                put("project_id", projectId);
                put("quantity", quantity);
            }});
            map.put("projectInfoList", projectInfoList);

            List<Map<String, Object>> arrangeEmployeeList = new ArrayList<>();
            if (item.getMan_quantity() != 0) {
                arrangeEmployeeList.add(new HashMap<String, Object>() {{
                    put("tag_id", tagIdStr);
                    put("quantity", item.getMan_quantity() + "");
                    put("sex", BasicConstant.EMPLOYEE_SEX_MAN);
                }});
            }
            if (item.getWoman_quantity() != 0) {
                arrangeEmployeeList.add(new HashMap<String, Object>() {{
                    put("tag_id", tagIdStr);
                    put("quantity", item.getWoman_quantity() + "");
                    put("sex", BasicConstant.EMPLOYEE_SEX_WOMAN);
                }});
            }
            if (item.getAll_quantity() != 0) {
                arrangeEmployeeList.add(new HashMap<String, Object>() {{
                    put("tag_id", tagIdStr);
                    put("quantity", item.getAll_quantity() + "");
                    put("sex", BasicConstant.EMPLOYEE_SEX_ALL);
                }});
            }
            // A project with all three counts at zero produces no auto order; it may still produce
            // manual ones in createByRoomForCreate.
            if (arrangeEmployeeList.size() == 0) {
                continue;
            }
            map.put("arrangeEmployeeList", arrangeEmployeeList);

            // 校验 并 组装数据
            list.addAll(autoCreateCheckDataAndAssemblyData(operator, JsonUtil.objToStr(map)));
        }
        return list;
    }

    /**
     * 检查指定数据是否能够创建排钟
     *
     * @param operator
     * @param data     对象 AppointOrderAutoCreateRequest
     */
    public List<AppointOrder> autoCreateCheckDataAndAssemblyData(Operator operator, String data) {
        // 基础校验
        AppointOrderAutoCreateRequest request = JsonUtil.strToObj(data, AppointOrderAutoCreateRequest.class);
        // Validation returns the project content. The room is then loaded as a normal room, so an
        // unusable room fails even after the format check passed.
        String projectContent = autoCreateCheckData(operator.getUserId(), request);

        // 检查房间
        RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoById(operator.getUserId(), Long.parseLong(request.getRoomId()), "房间状态不合法");

        // 生成数据
        List<AppointOrder> appointOrderList = new ArrayList<>();
        long now = Instant.now().getEpochSecond(); // 当前时间戳-秒
        // One order per requested unit. Example: quantity 3 with tag 5 and sex 2 yields three
        // orders with the same content, each with its own ID, no employee and the round clock
        // type.
        for (Map<String, Object> map : request.getArrangeEmployeeList()) {
            int quantity = Integer.parseInt(String.valueOf(map.get("quantity")));
            long tagId = commonService.objectToLong(map.get("tag_id"));
            // The cast is sound because autoCreateCheckData already required sex to be an Integer.
            int sex = (int) map.get("sex");
            for (int i = quantity; i > 0; i--) {
                AppointOrder appointOrder = AppointOrder.builder()
                        .man(Integer.parseInt(request.getCustomerManQuantity()))
                        .operator(operator.getEmployeeId())
                        .projectContent(projectContent)
                        .type(AppointOrder.TYPE_ARRANGE_AUTO)
                        .roomId(roomInnerDto.getId())
                        .roomName(roomInnerDto.getName())
                        .roomNumber(roomInnerDto.getNumber())
                        .status(AppointOrder.STATUS_PENDING)
                        .userId(operator.getUserId())
                        .woman(Integer.parseInt(request.getCustomerWomanQuantity()))
                        .employeeTagId(tagId)
                        .employeeSex(sex)
                        .employeeNumber("")
                        .employeeName("")
                        .employeeId(0L)
                        .clockType(BasicConstant.CLOCK_TYPE_ROUND)
                        .version(0L)
                        .sort(0)
                        .remark("")
                        .source(0L)
                        .createdAt(now)
                        .updatedAt(now)
                        .build();
                // A failure to get a unique ID is reported as a plain failure message.
                try {
                    appointOrder.setId(commonService.getUniqueId(operator.getUserId()));
                } catch (Exception e) {
                    throw new RuntimeException("操作失败");
                }
                appointOrderList.add(appointOrder);
            }
        }
        return appointOrderList;
    }

    /**
     * 检查指定项目 是否可以创建排钟
     *
     * @param appointOrderCreateByRoomRequest 单个标签的项目数据
     */
    public List<AppointOrder> createByRoomForCreate(Operator operator, long roomId, AppointOrderCreateByRoomRequest appointOrderCreateByRoomRequest) {
        // Turns each project's manually_list into a manual create request for one unit of that
        // project, one employee entry per map. Each entry holds tag, clock_type and employee_id as
        // strings. createCheckData validates it. Projects with an empty manually_list are skipped.
        String tagIdStr = appointOrderCreateByRoomRequest.getTag() + "";
        String roomIdStr = roomId + "";

        // 检查数据
        List<AppointOrder> list = new ArrayList<>();
        for (AppointOrderCreateByRoomItemRequest item : appointOrderCreateByRoomRequest.getProjectInfoList()) {
            // manually_list must be non-null for every project, since size() is called on it
            // directly.
            if (item.getManually_list().size() == 0) {
                continue;
            }

            final String projectId = item.getProject_id() + "";
            final String quantity = "1.0";
            Map<String, Object> data = new HashMap<>();
            data.put("roomId", roomIdStr);
            data.put("customerManQuantity", 0);
            data.put("customerWomanQuantity", 0);

            List<Map<String, String>> projectInfoList = new ArrayList<>();
            projectInfoList.add(new HashMap<String, String>() {{
                put("project_id", projectId);
                put("quantity", quantity);
            }});
            data.put("projectInfoList", projectInfoList);

            List<Map<String, String>> employeeInfoList = new ArrayList<>();
            for (Map<String, Object> map : item.getManually_list()) {
                // Only presence is checked here; format, employee type, tag and clock rules are
                // enforced by createCheckData.
                if (!map.containsKey("employee_id")) {
                    throw new ValidationException("请传递技师ID参数" + "[employee_id]");
                }
                if (!map.containsKey("clock_type")) {
                    throw new ValidationException("请传递钟类型参数" + "[clock_type]");
                }

                employeeInfoList.add(new HashMap<String, String>() {{
                    put("tag_id", tagIdStr);
                    put("clock_type", map.get("clock_type") + "");
                    put("employee_id", map.get("employee_id") + "");
                }});
            }
            data.put("employeeInfoList", employeeInfoList);

            list.addAll(createCheckData(operator, JsonUtil.objToStr(data)));
        }
        return list;
    }

    /**
     * 获取技师指定钟类型的排钟ID
     */
    public String findIdByEmployeeIdAndClockType(long userId, long employeeId, int clockType) {
        // Validates the store, the employee and that clockType is a known clock type, then returns
        // the mapper's order ID for that pair, which may be null.
        if (userId <= 0) {
            throw new ValidationException("门店ID不合法");
        }
        if (employeeId <= 0) {
            throw new ValidationException("技师ID不合法");
        }
        if (!BasicConstant.CLOCK_TYPE_NAME_ALIAS.containsKey(clockType)) {
            throw new ValidationException("钟类型不合法");
        }
        return appointOrderMapper.findOneByEmployeeIdAndClockType(userId, employeeId, clockType);
    }

    /**
     * 排班所需的设备状态数据
     */
    public List<Map<String, Object>> deviceEmployeeForArrange(Operator operator) {
        // 获取所有技师
        JsonResult<List<EmployeeInfoListDto>> jsonResult = basicClient.employeeInfoFindEmployeeListByUserId(operator.getUserId());
        // Lists every employee of the store with its status row and the number of queued orders.
        // status_list holds the status DTO itself, or an empty list when there is none. Sex and
        // star level labels are added and shift_info is dropped. More than one status row for an
        // employee throws.
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        if (jsonResult.getData().size() == 0) {
            return new ArrayList<>();
        }

        // 批量获取工作状态 并 按技师聚合
        List<EmployeeInfoListDto> list = jsonResult.getData();
        // Status rows are grouped by employee, so a duplicate row shows up as a list longer than
        // one.
        Map<Long, List<EmployeeStatusDto>> employeeStatusDtoMap = employeeStatusMapper.findListByEmployeeIds(operator.getUserId(), list.stream().map(EmployeeInfoListDto::getEmployeeId).collect(Collectors.toList())).stream().map(item -> modelMapper.map(item, EmployeeStatusDto.class)).collect(Collectors.groupingBy(EmployeeStatusDto::getEmployeeId));

        // 获取字段对应的字典
        Map<Long, String> starLevelMap = commonService.dictionaryFindValuesByIds(operator.getUserId(), list.stream().map(EmployeeInfoListDto::getStarLevel).collect(Collectors.toList()), "获取技师星级数据失败");

        return list.stream().map(item -> {
            Map<String, Object> map = JsonUtil.strToObj(JsonUtil.objToStr(item), HashMap.class);

            if (employeeStatusDtoMap.containsKey(item.getEmployeeId())) {
                List<EmployeeStatusDto> employeeStatusDtos = employeeStatusDtoMap.get(item.getEmployeeId());
                if (employeeStatusDtos.size() != 1) {
                    throw new RuntimeException("技师工作状态有误");
                }
                map.put("status_list", employeeStatusDtos.get(0));
            } else {
                map.put("status_list", new ArrayList<>());
            }
            // One mapper call per employee to count queued order IDs.
            List<String> appointOrderIds = appointOrderMapper.findIdsByEmployeeId(operator.getUserId(), item.getEmployeeId());
            map.put("appoint_count", appointOrderIds.size());

            map.put("sex_string", BasicConstant.EMPLOYEE_SEX_NAME_ALIAS.get(item.getSex()));
            map.put("star_level_string", starLevelMap.getOrDefault(item.getStarLevel(),""));

            map.remove("shift_info");
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * 设备端技师列表
     */
    public List<Map<String, Object>> deviceEmployee(Operator operator) {
        // 获取所有技师
        JsonResult<List<EmployeeInfoListDto>> jsonResult = basicClient.employeeInfoFindEmployeeListByUserId(operator.getUserId());
        // Returns every employee as a map enriched with trend data. EmployeeService.trendsInner
        // fills the DTO list in place, so the lookup map is built only after that call.
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        if (jsonResult.getData().size() == 0) {
            return new ArrayList<>();
        }

        // 设置基础参数
        List<EmployeeTrendsDto> employeeTrendsDtoList = jsonResult.getData().stream().map(employeeInfoDto -> {
            return EmployeeTrendsDto.builder().employeeId(employeeInfoDto.getEmployeeId()).type(employeeInfoDto.getType()).build();
        }).collect(Collectors.toList());

        employeeService.trendsInner(operator.getUserId(), employeeTrendsDtoList, false);

        Map<Long, EmployeeTrendsDto> employeeTrendsDtoMap = employeeTrendsDtoList.stream().collect(Collectors.toMap(EmployeeTrendsDto::getEmployeeId, Function.identity()));

        return jsonResult.getData().stream().map(item -> {
            // Every employee has a trend DTO, since both lists come from the same BasicClient
            // result.
            EmployeeTrendsDto employeeTrendsDto = employeeTrendsDtoMap.get(item.getEmployeeId());
            Map<String, Object> map = JsonUtil.strToObj(JsonUtil.objToStr(item), HashMap.class);
            map.put("tag_sort_clock_list", employeeTrendsDto.getTagSortClockList());
            map.put("status_list", employeeTrendsDto.getStatusList());
            map.put("employee_clock_info", employeeTrendsDto.getEmployeeClockInfo());
            map.put("employee_normal_clock_info", employeeTrendsDto.getEmployeeNormalClockInfo());
            map.put("original_arrange_info", employeeTrendsDto.getOriginalArrangeInfo());
            return map;
        }).collect(Collectors.toList());
    }

    public List<AppointOrderForHomeDto> deviceAppointOrderForHome(long userId)
    {
        // Home-screen orders for the device's room; dictionary type 4010 equal to 2 hides them.
        // Each order gets tag text, a padded employee number, the clock name's first character,
        // sex, a display time, projects, a wait count and an auto flag. Unassigned orders then get
        // their tentative employee.
        String showAppoint = commonService.dictionaryFindByTypeId(userId, 4010L);
        if (Integer.parseInt(showAppoint) == 2) {
            return new ArrayList<>();
        }
        // 获取待处理和等待列表
        List<AppointOrderForHomeDto> appointOrderList = appointOrderMapper.findListByRoomIdAndLimit(userId, Long.parseLong(AuthContext.getRoomId())).stream()
                .map(item -> modelMapper.map(item, AppointOrderForHomeDto.class))
                .collect(Collectors.toList());
        if (appointOrderList.size() == 0) {
            return appointOrderList;
        }
        List<Long> tagIds = appointOrderList.stream().map(AppointOrderForHomeDto::getEmployeeTagId).filter(employeeTagId -> employeeTagId > 0).distinct().collect(Collectors.toList());
        Map<Long, String> tagMap = commonService.dictionaryFindValuesByIds(userId, tagIds, "获取技师标签数据失败");
        for (AppointOrderForHomeDto dto : appointOrderList) {
            dto.setTagStr(tagMap.getOrDefault(dto.getEmployeeTagId(), ""));
            if (dto.getEmployeeId() > 0) {
                dto.setEmployeeNumber(org.apache.commons.lang.StringUtils.leftPad(dto.getEmployeeNumber(), 3, "0"));
            }
            // Keeps only the first character of the clock type name for the compact home display.
            dto.setClockTypeStr(BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(dto.getClockType()).substring(0, 1));
            dto.setSexStr(BasicConstant.EMPLOYEE_SEX_NAME_ALIAS.getOrDefault(dto.getEmployeeSex(), ""));
            // The display time is employeeTime for an assigned order when that time is set, and
            // the creation time otherwise.
            if (dto.getEmployeeId() > 0 && dto.getEmployeeTime() > 0) {
                dto.setTime(dto.getEmployeeTime());
            } else {
                dto.setTime(dto.getCreatedAt());
            }
            dto.setProjectList(JsonUtil.strToObj(dto.getProjectContent(), ArrayList.class));
            // waitPerson counts orders in this list with a smaller numeric ID and the same
            // employee ID. BigInteger compares "99" below "100". For an unassigned order it counts
            // earlier unassigned orders in the list.
            long waitPerson = appointOrderList.stream()
                    .filter(item -> new BigInteger(item.getId()).compareTo(new BigInteger(dto.getId())) < 0)
                    .filter(item -> item.getEmployeeId() == dto.getEmployeeId())
                    .count();
            dto.setWaitPerson(waitPerson);
            // checkAuto is 1 for auto-arranged orders and 2 for others.
            if (dto.getType() == AppointOrder.TYPE_ARRANGE_AUTO) {
                dto.setCheckAuto(1);
            } else {
                dto.setCheckAuto(2);
            }
        }
        List<String> appointOrderIds = appointOrderList.stream().filter(item -> item.getEmployeeId() == 0).map(AppointOrderForHomeDto::getId).collect(Collectors.toList());
        if (appointOrderIds.size() == 0) {
            return appointOrderList;
        }
        // Collectors.toMap throws on two expect rows for one order ID, so each order may have at
        // most one.
        Map<String, ExpectAppoint> expectAppointMap = expectAppointMapper.findListByAppointOrderIds(userId, appointOrderIds).stream().collect(Collectors.toMap(ExpectAppoint::getAppointOrderId, Function.identity()));
        if (expectAppointMap.size() == 0) {
            return appointOrderList;
        }
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(userId, expectAppointMap.values().stream().map(ExpectAppoint::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");
        // 获取预排技师数据信息
        for (AppointOrderForHomeDto dto : appointOrderList) {
            if (dto.getEmployeeId() > 0 || !expectAppointMap.containsKey(dto.getId())) {
                continue;
            }
            ExpectAppoint expectAppoint = expectAppointMap.get(dto.getId());
            EmployeeInfoDto employeeInfoDto = employeeInfoDtoMap.get(expectAppoint.getEmployeeId());
            Map<String, Object> map = new HashMap<>();
            map.put("employee_id", expectAppoint.getEmployeeId());
            map.put("number", org.apache.commons.lang.StringUtils.leftPad(employeeInfoDto.getNumber(), 3, "0"));
            map.put("name", employeeInfoDto.getName());
            map.put("end_time", expectAppoint.getEndTime());
            dto.setExpectEmployeeInfo(map);
        }
        return appointOrderList;
    }

    /**
     * 查看房间的下单信息
     */
    public List<AppointOrderDeviceDto> deviceFindListByRoomId(long userId, long roomId)
    {
        // Lists the room's orders for a device, with operator name, tag, sex and clock labels and
        // a 'name*quantity' project string. Assigned orders get the estimated start and queued
        // wait. Unassigned orders get the tentative employee with wait minutes rounded up.
        if (roomId <= 0) {
            throw new ValidationException("房间ID不允许小于0");
        }
        // 查询房间下的排钟数据
        List<AppointOrderDeviceDto> appointOrderList = appointOrderMapper.findListByRoomId(userId, roomId).stream()
                .map(item -> modelMapper.map(item, AppointOrderDeviceDto.class))
                .collect(Collectors.toList());
        if (appointOrderList.size() == 0) {
            return appointOrderList;
        }
        long now = Instant.now().getEpochSecond();
        Map<Long, String> tagMap = commonService.dictionaryFindValuesByIds(userId, appointOrderList.stream()
                .map(AppointOrderDeviceDto::getEmployeeTagId)
                .collect(Collectors.toList()), "获取技师标签数据失败");
        // 创建人ID获取操作人信息
        Map<Long, EmployeeInfoDto> operatorMap = commonService.findEmployeeInfoDtoMapByIds(userId, appointOrderList.stream()
                .map(AppointOrderDeviceDto::getOperator)
                .distinct()
                .collect(Collectors.toList()), "获取创建人信息失败");
        for (AppointOrderDeviceDto dto : appointOrderList) {
            // 处理项目，支持多选
            List<Map<String, Object>> projectList = JsonUtil.strToObj(dto.getProjectContent(), ArrayList.class);
            dto.setProjectList(projectList);
            // 操作人姓名
            if (dto.getOperator() > 0) {
                // Only positive operators are looked up, and each one must be in operatorMap.
                dto.setOperatorString(operatorMap.get(dto.getOperator()).getName());
            }
            // 获取技师标签
            dto.setEmployeeTagString(tagMap.getOrDefault(dto.getEmployeeTagId(), ""));
            // 技师性别
            dto.setEmployeeSexString(BasicConstant.EMPLOYEE_SEX_NAME_ALIAS.getOrDefault(dto.getEmployeeSex(), ""));
            // 待钟方式
            dto.setClockTypeString(BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(dto.getClockType(), ""));
            // 拼接项目展示文本: 项目名*数量
            String projectShowStr = projectList.stream().map(content -> content.get("project_name") + "*" + content.get("quantity")).collect(Collectors.joining(","));
            dto.setProjectShowStr(projectShowStr);
            // 已选技师: 预计服务时间与等待时间
            if (dto.getEmployeeId() > 0) {
                // Math.max keeps the estimate from lying in the past: an idle employee returns 0
                // and gets now. Each assigned order costs one finance call and one mapper call.
                long employeeEndTime = getServiceEndTimeByEmployeeId(userId, dto.getEmployeeId());
                dto.setEstimateEmployeeTime(Math.max(employeeEndTime, now));
                dto.setOtherTime(getWaitTimeByEmployeeId(userId, dto.getEmployeeId(), dto.getCreatedAt()));
                // 三位数技师编号
                dto.setEmployeeNumber(org.apache.commons.lang.StringUtils.leftPad(dto.getEmployeeNumber(), 3, "0"));
            }
        }
        // 获取未选择技师的排钟(推荐技师)
        List<String> appointOrderIds = appointOrderList.stream().filter(item -> item.getEmployeeId() == 0).map(AppointOrderDeviceDto::getId).collect(Collectors.toList());
        if (appointOrderIds.size() == 0) {
            return appointOrderList;
        }
        // 获取用户预排技师记录
        Map<String, ExpectAppoint> expectAppointMap = expectAppointMapper.findListByAppointOrderIds(userId, appointOrderIds).stream().collect(Collectors.toMap(ExpectAppoint::getAppointOrderId, Function.identity()));
        if (expectAppointMap.size() == 0) {
            return appointOrderList;
        }
        // 获取预排技师详细信息
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(userId, expectAppointMap.values().stream().map(ExpectAppoint::getEmployeeId).collect(Collectors.toList()), "获取技师数据失败");
        for (AppointOrderDeviceDto dto : appointOrderList) {
            if (dto.getEmployeeId() > 0 || !expectAppointMap.containsKey(dto.getId())) {
                continue;
            }
            ExpectAppoint expectAppoint = expectAppointMap.get(dto.getId());
            EmployeeInfoDto employeeInfoDto = employeeInfoDtoMap.get(expectAppoint.getEmployeeId());
            dto.setExpectEmployeeId(expectAppoint.getEmployeeId());
            // Example: a tentative end 61 seconds away gives 2 minutes; an end already passed
            // stays 0.
            int time = 0;
            if (now < expectAppoint.getEndTime()) {
                time = new BigDecimal(expectAppoint.getEndTime())
                        .subtract(new BigDecimal(now))
                        .divide(new BigDecimal(60), 0, RoundingMode.CEILING)
                        .intValue();
            }
            Map<String, Object> map = new HashMap<>();
            map.put("employee_id", expectAppoint.getEmployeeId());
            map.put("employee_number", org.apache.commons.lang.StringUtils.leftPad(employeeInfoDto.getNumber(), 3, "0"));
            map.put("employee_name", employeeInfoDto.getName());
            map.put("end_time", expectAppoint.getEndTime());
            map.put("wait_minutes", time);
            dto.setExpectEmployeeInfo(map);
        }
        return appointOrderList;
    }

    // 查询排钟等待人数
    public int findWaitPersonByEmployeeId(long userId, long employeeId, String id)
    {
        // Counts the employee's orders whose numeric ID is smaller than id. id must be numeric or
        // the BigInteger parse throws. The order itself is not counted.
        if (userId <= 0) {
            throw new ValidationException("门店ID不允许为空");
        }
        if (employeeId <= 0) {
            throw new ValidationException("技师ID不允许为空");
        }
        if (!StringUtils.hasText(id)) {
            throw new ValidationException("排钟ID不允许为空");
        }
        List<String> ids = appointOrderMapper.findIdsByEmployeeId(userId, employeeId)
                .stream()
                .filter(item -> new BigInteger(item).compareTo(new BigInteger(id)) < 0)
                .collect(Collectors.toList());
        return ids.size();
    }

    public AppointOrderInnerDto findOneByEmployeeId(long userId, long employeeId)
    {
        // Returns null when the mapper finds nothing; which order is chosen is set by the mapper's
        // ordering.
        if (userId <= 0) {
            throw new ValidationException("门店ID不合法");
        }
        if (employeeId <= 0) {
            throw new ValidationException("技师ID不合法");
        }
        AppointOrder appointOrder = appointOrderMapper.findOneByEmployeeIdAndOrderBy(userId, employeeId);
        if (appointOrder == null) {
            return null;
        }
        return modelMapper.map(appointOrder, AppointOrderInnerDto.class);
    }

    /**
     * 确认待处理排钟并写入排钟消耗记录
     *
     * @param request 排钟确认请求
     * @return 需同步的数据列表
     */
    @Transactional(rollbackFor = Exception.class)
    public List<Map<String, Object>> updateStatusInsertAppointConsume(OrderUpdateStatusAndInsertRequest request)
    {
        // Confirms a pending order with its service time and links it to consume IDs, returning
        // transfer entries for the caller to send. Repeated consume IDs are collapsed. The
        // employee's pending flag is then cleared if nothing else holds them. When dictionary type
        // 3260 is 1, EmployeeStatusService also updates the booking status.
        AppointOrder appointOrder = appointOrderMapper.findOneByIdAndUserId(request.getUserId(), request.getId());
        if (appointOrder == null) {
            throw new DataNotExistException("排钟数据不存在");
        }
        if (appointOrder.getStatus() != AppointOrder.STATUS_PENDING) {
            throw new RuntimeException("该排钟数据不是待处理状态,不允许操作");
        }
        long now = Instant.now().getEpochSecond();
        // Versioned confirm; zero rows throws before any link is written.
        int updateRes = appointOrderMapper.updateConfirmById(request.getId(), request.getServiceTime(), appointOrder.getVersion(), now);
        if (updateRes == 0) {
            throw new RuntimeException("操作失败");
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        // The new version is computed once and used for both the object and the queued
        // changed-column map.
        long newVersion = appointOrder.getVersion() + 1;
        // 记录排钟修改数据
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", request.getUserId());
        transferMap.put("type", "appoint_order:update");
        transferMap.put("conditionData", JsonUtil.objToStr(appointOrder));
        appointOrder.setStatus(AppointOrder.STATUS_CONFIRM);
        appointOrder.setServiceTime(request.getServiceTime());
        appointOrder.setVersion(newVersion);
        appointOrder.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(appointOrder));
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("status", appointOrder.getStatus());
            put("version", appointOrder.getVersion());
            put("service_time", appointOrder.getServiceTime());
            put("updated_at", appointOrder.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
        // The mapping step both builds each link and queues its create entry, so the entries
        // follow the distinct order of the input.
        List<AppointConsume> appointConsumeList = request.getConsumeIds().stream().distinct().map(consumeId -> {
            AppointConsume appointConsume = AppointConsume.builder().consumeId(consumeId).appointId(request.getId()).build();
            transferList.add(new HashMap<String, Object>() {{
                put("userId", request.getUserId());
                put("type", "appoint_consume:create");
                put("data", JsonUtil.objToStr(appointConsume));
                put("modifyData", JsonUtil.objToStr(appointConsume));
                put("conditionData", "");
            }});
            return appointConsume;
        }).collect(Collectors.toList());
        // The inserted count must match the list; otherwise the whole confirmation rolls back.
        int insertRes = appointConsumeMapper.insertList(appointConsumeList);
        if (insertRes != appointConsumeList.size()) {
            throw new RuntimeException("操作失败");
        }
        // Runs after the confirm update, so the lookup of the employee's remaining orders sees
        // this order's new status.
        employeeStatusUpdateAppointOrderStatus(request.getUserId(), appointOrder.getEmployeeId(), transferList);
        // 判断操作前:是否需要调整技师的状态
        String dictionary = commonService.dictionaryFindByTypeId(request.getUserId(), 3260L);
        if (Integer.parseInt(dictionary) != 1) {
            return transferList;
        }
        // An empty map means nothing changed, and no entry is added.
        Map<String, Object> transferMap2 = employeeStatusService.updateBookingStatusNoBuEmployeeId(request.getUserId(), appointOrder.getEmployeeId());
        if (transferMap2.size() > 0) {
            transferList.add(transferMap2);
        }
        return transferList;
    }

    public List<AppointOrderHandEmployeeDto> handEmployee(Operator operator, String data)
    {
        // Quick-create preview: builds orders from the request without saving them and matches
        // employees with no prior exclusions. It sets appointSort on the unassigned orders and
        // finds tentative employees for them. Returns one DTO per order with tag, employee or
        // tentative employee, and wait minutes. Every tag must resolve in the dictionary.
        List<AppointOrder> appointOrderList = autoCreateCheckDataAndAssemblyData(operator, data);
        // 获取员工标签数据
        List<Long> tagIds = appointOrderList.stream().map(AppointOrder::getEmployeeTagId).distinct().collect(Collectors.toList());
        JsonResult<Map<Long, String>> result = basicClient.dictionaryFindValuesByIds(operator.getUserId(), tagIds);
        if (!result.isSuccess()) {
            throw new RuntimeException("basic模块接口错误");
        }
        if (result.getData().size() != tagIds.size()) {
            throw new RuntimeException("获取标签失败");
        }
        Map<Long, String> tagMap = result.getData();
        arrangeEmployee(operator.getUserId(), appointOrderList, new ArrayList<>());
        List<AppointOrder> appointOrderNotEmployeeList = appointOrderList.stream().filter(item -> item.getEmployeeId() == 0).collect(Collectors.toList());
        long now = Instant.now().getEpochSecond();
        for (int i = 0; i < appointOrderNotEmployeeList.size(); i++) {
            appointOrderNotEmployeeList.get(i).setAppointSort(commonService.combineIntToLong(now, i + 1));
        }
        Map<String, ExpectAppoint> expectAppointMap = handleExpectAppoint(operator.getUserId(), appointOrderNotEmployeeList, new ArrayList<>());
        // Assigned and tentative employees are looked up in one call, and the map stays empty when
        // there are none.
        List<Long> employeeIds = appointOrderList.stream().map(AppointOrder::getEmployeeId).filter(item -> item != 0).distinct().collect(Collectors.toList());
        employeeIds.addAll(expectAppointMap.values().stream().map(ExpectAppoint::getEmployeeId).collect(Collectors.toList()));
        Map<Long, EmployeeInfoDto> employeeDtoMap = new HashMap<>();
        if (employeeIds.size() > 0) {
            employeeDtoMap.putAll(commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), employeeIds, "获取技师数据失败"));
        }
        List<AppointOrderHandEmployeeDto> list = new ArrayList<>();
        for (AppointOrder appointOrder : appointOrderList) {
            AppointOrderHandEmployeeDto dto = AppointOrderHandEmployeeDto.builder()
                    .employeeId(appointOrder.getEmployeeId())
                    .sex(appointOrder.getEmployeeSex())
                    .sexStr(BasicConstant.EMPLOYEE_SEX_NAME_ALIAS.get(appointOrder.getEmployeeSex()))
                    .tag(appointOrder.getEmployeeTagId())
                    .build();
            if (tagMap.containsKey(dto.getTag())) {
                dto.setTagInfo(new HashMap<String, Object>() {{
                    put("id", dto.getTag());
                    put("value", tagMap.get(dto.getTag()));
                }});
            }
            if (dto.getEmployeeId() != 0) {
                // An assigned employee missing from the lookup simply gets no info, while a
                // missing tentative employee throws.
                if (employeeDtoMap.size() > 0 && employeeDtoMap.containsKey(dto.getEmployeeId())) {
                    dto.setEmployeeInfo(new HashMap<String, Object>() {{
                        put("employee_id", dto.getEmployeeId());
                        put("number", employeeDtoMap.get(dto.getEmployeeId()).getNumber());
                        put("name", employeeDtoMap.get(dto.getEmployeeId()).getName());
                    }});
                }
            } else if (expectAppointMap.size() > 0 && expectAppointMap.containsKey(appointOrder.getId())) {
                ExpectAppoint expectAppoint = expectAppointMap.get(appointOrder.getId());
                if (!employeeDtoMap.containsKey(expectAppoint.getEmployeeId())) {
                    throw new RuntimeException("获取预排技师数据失败");
                }
                dto.setExpectEmployeeId(expectAppoint.getEmployeeId());
                int time = 0;
                // Example: an end 125 seconds away gives 3 minutes, by the same rounding used in
                // the device previews.
                if (now < expectAppoint.getEndTime()) {
                    time = new BigDecimal(expectAppoint.getEndTime())
                            .subtract(new BigDecimal(now))
                            .divide(new BigDecimal(60), 0, RoundingMode.CEILING)
                            .intValue();
                }
                Map<String, Object> map = new HashMap<>();
                map.put("employee_id", expectAppoint.getEmployeeId());
                map.put("number", employeeDtoMap.get(expectAppoint.getEmployeeId()).getNumber());
                map.put("name", employeeDtoMap.get(expectAppoint.getEmployeeId()).getName());
                map.put("end_time", expectAppoint.getEndTime());
                map.put("wait_minutes", time);
                dto.setExpectEmployeeInfo(map);
            }
            list.add(dto);
        }
        return list;
    }

    /**
     * 创建排钟
     *
     * @param operator 操作人
     * @param data     JSON串 排钟信息,数组嵌套
     */
    @Transactional(rollbackFor = Exception.class)
    public String autoCreate(Operator operator, String data)
    {
        // Transactional wrapper, so the insert and the transfer send roll back together on
        // failure.
        return autoCreateInner(operator, data);
    }

    /**
     * 自动产生排钟数据并保存
     *
     * @param operator 操作人
     * @param data     POST json
     * @return batchId 排钟数据批次ID
     */
    public String autoCreateInner(Operator operator, String data) {
        // Builds orders from the quick-create request and gives them all the first order's ID as
        // batch ID, the PC source and appointSort positions. It then saves them and sends the
        // list. Validation guarantees at least one order, because each demand needs a positive
        // quantity. No employee matching runs here.
        if (StringUtils.isEmpty(data)) {
            throw new ValidationException("data不允许为空");
        }
        long now = Instant.now().getEpochSecond();

        // 获取自动排钟数据
        List<AppointOrder> appointOrderList = this.autoCreateCheckDataAndAssemblyData(operator, data);
        String batchId = appointOrderList.get(0).getId(); // 排钟批次ID
        // 赋值 AppointOrder
        for (int i = 0; i < appointOrderList.size(); i++) {
            appointOrderList.get(i).setBatchId(batchId);
            appointOrderList.get(i).setCreateSource(AppointOrder.CREATE_SOURCE_PC);
            appointOrderList.get(i).setAppointSort(commonService.combineIntToLong(now, i + 1));
        }

        // 保存 AppointOrder
        List<Map<String, Object>> transferList = new ArrayList<>();
        this.appointOrderInsert(appointOrderList, transferList, null);
        transferCommonService.insertList(transferList, "appoint_order:create");

        return batchId;
    }

    /**
     * 创建排钟前校验 
     *
     * @param operator 操作人
     * @param data     排钟接口JSON
     * @return List<AppointOrder>
     */
    public List<AppointOrder> createCheckData(Operator operator, String data) {
        // 解析数据
        AppointOrderCreateRequest request = JsonUtil.strToObj(data, AppointOrderCreateRequest.class);
        // 校验房间号
        if (StringUtils.isEmpty(request.getRoomId())) {
            // A blank roomId fails before the format check and the room lookup.
            throw new ValidationException("请传递房间ID参数[roomId]");
        }
        try {
            Long.parseLong(request.getRoomId());
        } catch (Exception e) {
            throw new ValidationException("房间ID不合法[roomId]");
        }
        // Validates a manual create request and returns one pending order per employee entry.
        // Projects must be unique, not plain goods and single-person. Employees must be unique,
        // exist, be of type 20 and carry the chosen tag. Each employee is then checked against the
        // projects it may serve and the store's clock rules.
        JsonResult<RoomInnerDto> roomResult = basicClient.roomFindOneNormalById(operator.getUserId(), Long.parseLong(request.getRoomId()));
        if (!roomResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + roomResult.getMessage());
        }
        if (roomResult.getData() == null) {
            throw new ValidationException("房间ID不合法");
        }
        // 检验项目
        if (request.getProjectInfoList() == null || request.getProjectInfoList().size() == 0) {
            throw new ValidationException("请传递项目数据参数[projectInfoList]");
        }
        Set<Long> projectIds = new HashSet<>();
        request.getProjectInfoList().forEach(infoMap -> {
            if (!infoMap.containsKey("project_id")) {
                throw new ValidationException("请传递项目ID参数[project_id]");
            }
            if (StringUtils.isEmpty(infoMap.get("project_id"))) {
                throw new ValidationException("项目ID不允许为空[project_id]");
            }
            try {
                // The parse sits inside the try, and the add runs only when it succeeds. A
                // repeated project shrinks the set, which the size check after the loop rejects.
                projectIds.add(Long.parseLong(infoMap.get("project_id")));
            } catch (Exception e) {
                throw new ValidationException("项目ID不合法[project_id]");
            }
            if (!infoMap.containsKey("quantity")) {
                throw new ValidationException("请传递项目数量参数[quantity]");
            }
            if (StringUtils.isEmpty(infoMap.get("quantity"))) {
                throw new ValidationException("项目数量不允许为空[quantity]");
            }
            commonService.checkStringQuantity(infoMap.get("quantity"), "项目数量不合法[quantity]");
        });
        if (request.getProjectInfoList().size() != projectIds.size()) {
            throw new RuntimeException("项目数据不合法[projectInfoList]");
        }
        // 检验技师
        List<Long> employeeIds = new ArrayList<>();
        request.getEmployeeInfoList().forEach(infoMap -> {
            if (!infoMap.containsKey("tag_id")) {
                throw new ValidationException("请传递标签ID参数[tag_id]");
            }
            if (StringUtils.isEmpty(infoMap.get("tag_id"))) {
                throw new ValidationException("标签ID不允许为空[tag_id]");
            }
            try {
                Long.parseLong(infoMap.get("tag_id"));
            } catch (Exception e) {
                throw new ValidationException("标签ID不合法[tag_id]");
            }
            if (!infoMap.containsKey("employee_id")) {
                throw new ValidationException("请传递技师ID参数[employee_id]");
            }
            if (StringUtils.isEmpty(infoMap.get("employee_id"))) {
                throw new ValidationException("技师ID不允许为空[employee_id]");
            }
            try {
                employeeIds.add(Long.parseLong(infoMap.get("employee_id")));
            } catch (Exception e) {
                throw new ValidationException("技师ID不合法[employee_id]");
            }
            if (!infoMap.containsKey("clock_type")) {
                throw new ValidationException("请传递钟类型参数[clock_type]");
            }
            if (StringUtils.isEmpty(infoMap.get("clock_type"))) {
                throw new ValidationException("钟类型不允许为空[clock_type]");
            }
            try {
                Integer.parseInt(infoMap.get("clock_type"));
            } catch (Exception e) {
                throw new ValidationException("钟类型不合法[clock_type]");
            }
            int clockTypeValue = Integer.parseInt(infoMap.get("clock_type"));
            if (!BasicConstant.CLOCK_TYPE_NAME_ALIAS.containsKey(clockTypeValue)) {
                throw new ValidationException("钟类型不合法[clock_type]");
            }
        });
        // Repeated employee IDs make the set smaller than the list, and the request is refused.
        if (new HashSet<>(employeeIds).size() != request.getEmployeeInfoList().size()) {
            throw new ValidationException("请传递技师需求参数[employeeInfoList]");
        }
        commonService.checkStringPeopleQuantity(request.getCustomerManQuantity(), "男客人数不合法[customerManQuantity]");
        commonService.checkStringPeopleQuantity(request.getCustomerWomanQuantity(), "女客人数不合法[customerWomanQuantity]");
        // 获取项目数据
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoNormalMapByIds(operator.getUserId(), projectIds, "项目ID不合法");
        projectDtoMap.values().forEach((ProjectDto item) -> {
            if (item.getIsNormalGoods() == 1) {
                throw new RuntimeException(item.getName() + " 是普通商品，不允许排钟");
            }
            if (item.getTotalPerson() > 1) {
                throw new RuntimeException("该项目: " + item.getName() + " 人数大于1，不允许排钟");
            }
        });
        JsonResult<List<EmployeeInfoDto>> employeeInfoRes = basicClient.employeeInfoFindWithTagListByEmployeeIds(employeeIds);
        if (!employeeInfoRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + employeeInfoRes.getMessage());
        }
        // When no employees come back at all, the first requested ID is named.
        if (employeeInfoRes.getData().size() == 0) {
            throw new ValidationException("技师不存在 ID: " + new ArrayList<>(employeeIds).get(0));
        }
        if (employeeInfoRes.getData().size() != new HashSet<>(employeeIds).size()) {
            Set<Long> employeeInfoResIds = employeeInfoRes.getData().stream().map(EmployeeInfoDto::getEmployeeId).collect(Collectors.toSet());
            // Otherwise the first requested ID missing from the result is named.
            long errorEmployeeInfoId = employeeIds.stream().filter(item -> !employeeInfoResIds.contains(item)).limit(1).collect(Collectors.toList()).get(0);
            throw new ValidationException("技师不存在 ID: " + errorEmployeeInfoId);
        }
        // Only employees of type 20 may be picked by hand.
        List<EmployeeInfoDto> notEmployeeList = employeeInfoRes.getData().stream().filter(item -> item.getType() != 20).collect(Collectors.toList());
        if (notEmployeeList.size() > 0) {
            throw new ValidationException("选择人员: " + notEmployeeList.stream().map(EmployeeInfoDto::getName).collect(Collectors.joining(",")) + " 非技师身份，不能操作");
        }
        // 数据拼装
        List<Map<String, Object>> projectContent = new ArrayList<>();
        for (Map<String, String> map : request.getProjectInfoList()) {
            long projectId = Long.parseLong(map.get("project_id"));
            if (projectDtoMap.containsKey(projectId)) {
                Map<String, Object> res = new HashMap<>(16);
                res.put("project_id", projectDtoMap.get(projectId).getId());
                res.put("project_name", projectDtoMap.get(projectId).getName());
                res.put("project_number", org.apache.commons.lang.StringUtils.leftPad(projectDtoMap.get(projectId).getNumber(), 3, "0"));
                res.put("quantity", commonService.moneySetDecimal(map.get("quantity"), 1));
                projectContent.add(res);
            }
        }
        String projectContentStr = JsonUtil.objToStr(projectContent);

        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = employeeInfoRes.getData().stream()
                .collect(Collectors.toMap(EmployeeInfoDto::getEmployeeId, Function.identity()));
        long now = Instant.now().getEpochSecond();
        List<AppointOrder> appointOrderList = new ArrayList<>();
        for (Map<String, String> map : request.getEmployeeInfoList()) {
            long employeeId = Long.parseLong(map.get("employee_id"));
            long tagId = commonService.objectToLong(map.get("tag_id"));
            int clockType = Integer.parseInt(map.get("clock_type"));
            if (!employeeInfoDtoMap.containsKey(employeeId)) {
                throw new RuntimeException("技师不存在");
            }
            EmployeeInfoDto employeeInfoDto = employeeInfoDtoMap.get(employeeId);
            // The chosen tag must be one of the employee's tags.
            if (employeeInfoDto.getTagIds() == null || !employeeInfoDto.getTagIds().contains(tagId)) {
                throw new RuntimeException("技师: " + employeeInfoDto.getName() + " 标签信息有误");
            }
            AppointOrder appointOrder = AppointOrder.builder()
                    .man(Integer.parseInt(request.getCustomerManQuantity()))
                    .operator(operator.getEmployeeId())
                    .type(AppointOrder.TYPE_SPECIFY_MANUALLY)
                    .roomId(roomResult.getData().getId())
                    .roomName(roomResult.getData().getName())
                    .roomNumber(roomResult.getData().getNumber())
                    .status(AppointOrder.STATUS_PENDING)
                    .userId(operator.getUserId())
                    .woman(Integer.parseInt(request.getCustomerWomanQuantity()))
                    .employeeTagId(tagId)
                    .employeeSex(0)
                    .employeeNumber(employeeInfoDto.getNumber())
                    .employeeName(employeeInfoDto.getName())
                    .employeeId(employeeId)
                    .clockType(clockType)
                    .projectContent(projectContentStr)
                    .createdAt(now)
                    .updatedAt(now)
                    .sort(0)
                    .remark("")
                    .source(0L)
                    .build();
            try {
                appointOrder.setId(commonService.getUniqueId(operator.getUserId()));
            } catch (Exception e) {
                throw new RuntimeException("操作失败");
            }
            appointOrderList.add(appointOrder);
        }
        // 状态校验
        for (AppointOrder order : appointOrderList) {
            // 校验是否能服务该项目
            this.checkEmployeeServeProject(order.getUserId(), order.getClockType(), order.getEmployeeId(), order.getProjectContent());
            // 技师状态校验
            EmployeeStatus employeeStatus = employeeStatusMapper.findOneByEmployeeId(order.getUserId(), order.getEmployeeId());
            if (employeeStatus == null) {
                throw new RuntimeException("技师状态不存在");
            }
            // Only call-clock orders face the attendance, booking and suspend rules. Each rule
            // reads its own dictionary type (3280 rest, 3310 overtime, 3300 booking, 3290
            // suspend), and 2 forbids.
            if (order.getClockType() == BasicConstant.CLOCK_TYPE_CALL) { // 点钟
                // 上下班
                if (employeeStatus.getAttendanceStatus() == EmployeeStatus.ATTENDANCE_STATUS_REST) {
                    String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3280L);
                    int rule = Integer.parseInt(dictionaryRes);
                    if (rule == 2) {
                        throw new RuntimeException("休息技师不可以排点钟");
                    }
                } else if (employeeStatus.getAttendanceStatus() == EmployeeStatus.ATTENDANCE_STATUS_OVERTIME) {
                    String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3310L);
                    int rule = Integer.parseInt(dictionaryRes);
                    if (rule == 2) {
                        throw new RuntimeException("加班技师不可以排点钟");
                    }
                }
                // 预约状态
                if (employeeStatus.getBookingStatus() == EmployeeStatus.BOOKING_STATUS_YES) {
                    String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3300L);
                    int rule = Integer.parseInt(dictionaryRes);
                    if (rule == 2) {
                        throw new RuntimeException("预约技师不可以排点钟");
                    }
                }
                // 营业状态
                if (employeeStatus.getOperationStatus() == EmployeeStatus.OPERATION_STATUS_SUSPEND) {
                    String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3290L);
                    int rule = Integer.parseInt(dictionaryRes);
                    if (rule == 2) {
                        throw new RuntimeException("暂停技师不可以排点钟");
                    }
                }
            }
            // When the employee already has an order, dictionary type 3690 equal to 2 forbids
            // another. Otherwise only a call-clock order may queue behind it, and queued orders
            // keep employeeTime unset.
            String pendingData = appointOrderMapper.findIdByEmployeeId(order.getUserId(), order.getEmployeeId());
            if (pendingData != null) {
                String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3690L);
                int rule = Integer.parseInt(dictionaryRes);
                if (rule == 2) { // 上钟路上不准排钟
                    throw new RuntimeException("技师正在上钟路上");
                }
                // 已经有排钟了，只能排点钟等待
                if (order.getClockType() != BasicConstant.CLOCK_TYPE_CALL) {
                    throw new RuntimeException("技师名下已有排钟，只能排点钟等待");
                }
                continue;
            }
            // A free employee with nothing queued gets employeeTime now, which the home list uses
            // as the display time.
            if (employeeStatus.getOperationStatus() == EmployeeStatus.OPERATION_STATUS_FREE) {
                order.setEmployeeTime(now);
            }
        }

        return appointOrderList;
    }

    @Transactional(rollbackFor = Exception.class)
    public void backwardById(Operator operator, String id) {
        // Swaps appointSort with the neighbouring order chosen by findBackwardById. Only pending,
        // auto, unassigned orders qualify. Both rows update with their own versions, and both
        // changes are queued and sent as appoint_order:backward.
        if (StringUtils.isEmpty(id)) {
            throw new ValidationException("排钟ID不允许为空");
        }
        AppointOrder appointOrder = appointOrderMapper.findOneByIdAndUserId(operator.getUserId(), id);
        if (appointOrder == null) {
            throw new DataNotExistException("排钟数据不存在");
        }
        if (appointOrder.getStatus() != AppointOrder.STATUS_PENDING) {
            throw new ValidationException("排钟数据已处理，不可操作");
        }
        if (appointOrder.getType() != AppointOrder.TYPE_ARRANGE_AUTO) {
            throw new ValidationException("排钟数据非智能排钟，不可操作");
        }
        if (appointOrder.getEmployeeId() > 0) {
            throw new ValidationException("排钟数据已安排技师，不可操作");
        }
        long now = Instant.now().getEpochSecond();
        AppointOrder appointOrderMax = appointOrderMapper.findBackwardById(operator.getUserId(), appointOrder.getAppointSort());
        if (appointOrderMax == null) {
            throw new RuntimeException("该排钟已是最后，不可移动");
        }
        // Both original values are captured before any update or setter, so each row receives the
        // other's old value. Example: 1001 and 1002 become 1002 and 1001.
        BigInteger appointSortMax = appointOrderMax.getAppointSort();
        BigInteger appointSort = appointOrder.getAppointSort();
        // The current appointSort is passed along with the version, so the update matches only the
        // row as read.
        int appointOrderRes = appointOrderMapper.updateAppointSortByIdForExchangeSort(appointOrder.getId(), appointOrder.getUserId(), appointOrder.getAppointSort(), appointSortMax, appointOrder.getVersion(), now);
        if (appointOrderRes == 0) {
            throw new RuntimeException("操作失败");
        }
        int appointOrderMaxRes = appointOrderMapper.updateAppointSortByIdForExchangeSort(appointOrderMax.getId(), appointOrderMax.getUserId(), appointOrderMax.getAppointSort(), appointSort, appointOrderMax.getVersion(), now);
        if (appointOrderMaxRes == 0) {
            throw new RuntimeException("操作失败");
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", operator.getUserId());
        transferMap.put("type", "appoint_order:update");
        transferMap.put("conditionData", JsonUtil.objToStr(appointOrder));
        appointOrder.setAppointSort(appointSortMax);
        appointOrder.setVersion(appointOrder.getVersion() + 1);
        appointOrder.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(appointOrder));
        Map<String, Object> modifyData = new HashMap<String, Object>() {
            {
                put("appoint_sort", appointOrder.getAppointSort());
                put("version", appointOrder.getVersion());
                put("updated_at", appointOrder.getUpdatedAt());
            }
        };
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
        Map<String, Object> transferMapMax = new HashMap<>();
        transferMapMax.put("userId", operator.getUserId());
        transferMapMax.put("type", "appoint_order:update");
        // conditionData for the neighbour is taken before its setters, as for the moved order
        // above.
        transferMapMax.put("conditionData", JsonUtil.objToStr(appointOrderMax));
        appointOrderMax.setAppointSort(appointSort);
        appointOrderMax.setVersion(appointOrderMax.getVersion() + 1);
        appointOrderMax.setUpdatedAt(now);
        transferMapMax.put("data", JsonUtil.objToStr(appointOrderMax));
        Map<String, Object> modifyDataMax = new HashMap<String, Object>() {
            {
                put("appoint_sort", appointOrderMax.getAppointSort());
                put("version", appointOrderMax.getVersion());
                put("updated_at", appointOrderMax.getUpdatedAt());
            }
        };
        transferMapMax.put("modifyData", JsonUtil.objToStr(modifyDataMax));
        transferList.add(transferMapMax);
        transferCommonService.insertList(transferList, "appoint_order:backward");
    }

    @Transactional(rollbackFor = Exception.class)
    public void forwardById(Operator operator, String id) {
        // Mirror of backwardById using findForwardById, the neighbour ahead in the queue. An order
        // already at the front is refused.
        if (StringUtils.isEmpty(id)) {
            throw new ValidationException("排钟ID不允许为空");
        }
        AppointOrder appointOrder = appointOrderMapper.findOneByIdAndUserId(operator.getUserId(), id);
        if (appointOrder == null) {
            throw new DataNotExistException("排钟数据不存在");
        }
        if (appointOrder.getStatus() != AppointOrder.STATUS_PENDING) {
            throw new ValidationException("排钟数据已处理，不可操作");
        }
        if (appointOrder.getType() != AppointOrder.TYPE_ARRANGE_AUTO) {
            throw new ValidationException("排钟数据非智能排钟，不可操作");
        }
        if (appointOrder.getEmployeeId() > 0) {
            throw new ValidationException("排钟数据已安排技师，不可操作");
        }
        long now = Instant.now().getEpochSecond();
        AppointOrder appointOrderMin = appointOrderMapper.findForwardById(operator.getUserId(), appointOrder.getAppointSort());
        if (appointOrderMin == null) {
            throw new RuntimeException("该排钟已是最优先，不可移动");
        }
        // Both values are read first so the two updates exchange them, exactly as in backwardById.
        BigInteger appointSortMin = appointOrderMin.getAppointSort();
        BigInteger appointSort = appointOrder.getAppointSort();
        int appointOrderRes = appointOrderMapper.updateAppointSortByIdForExchangeSort(appointOrder.getId(), appointOrder.getUserId(), appointOrder.getAppointSort(), appointSortMin, appointOrder.getVersion(), now);
        if (appointOrderRes == 0) {
            throw new RuntimeException("操作失败");
        }
        int appointOrderMinRes = appointOrderMapper.updateAppointSortByIdForExchangeSort(appointOrderMin.getId(), appointOrderMin.getUserId(), appointOrderMin.getAppointSort(), appointSort, appointOrderMin.getVersion(), now);
        if (appointOrderMinRes == 0) {
            throw new RuntimeException("操作失败");
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", operator.getUserId());
        transferMap.put("type", "appoint_order:update");
        transferMap.put("conditionData", JsonUtil.objToStr(appointOrder));
        appointOrder.setAppointSort(appointSortMin);
        appointOrder.setVersion(appointOrder.getVersion() + 1);
        appointOrder.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(appointOrder));
        Map<String, Object> modifyData = new HashMap<String, Object>() {
            {
                put("appoint_sort", appointOrder.getAppointSort());
                put("version", appointOrder.getVersion());
                put("updated_at", appointOrder.getUpdatedAt());
            }
        };
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
        Map<String, Object> transferMapMin = new HashMap<>();
        transferMapMin.put("userId", operator.getUserId());
        transferMapMin.put("type", "appoint_order:update");
        transferMapMin.put("conditionData", JsonUtil.objToStr(appointOrderMin));
        appointOrderMin.setAppointSort(appointSort);
        appointOrderMin.setVersion(appointOrderMin.getVersion() + 1);
        appointOrderMin.setUpdatedAt(now);
        transferMapMin.put("data", JsonUtil.objToStr(appointOrderMin));
        Map<String, Object> modifyDataMin = new HashMap<String, Object>() {
            {
                put("appoint_sort", appointOrderMin.getAppointSort());
                put("version", appointOrderMin.getVersion());
                put("updated_at", appointOrderMin.getUpdatedAt());
            }
        };
        transferMapMin.put("modifyData", JsonUtil.objToStr(modifyDataMin));
        transferList.add(transferMapMin);
        transferCommonService.insertList(transferList, "appoint_order:forward");
    }

    @Transactional(rollbackFor = Exception.class)
    public void topByRoom(Operator operator, Long roomId) {
        // Raises all of a room's orders that the mapper selects above the store's current top
        // sort. Example: top 4 and three orders give 5, 6 and 7. handleExpectAppoint sorts by sort
        // descending, so larger values are matched earlier. With no top yet, numbering starts at
        // 1.
        if (roomId == null || roomId <= 0) {
            throw new ValidationException("房间ID不允许为空");
        }
        List<AppointOrder> appointOrderList = appointOrderMapper.findListForTopByRoom(operator.getUserId(), roomId);
        if (appointOrderList.size() == 0) {
            throw new RuntimeException("该房间暂无可以置顶的排钟数据");
        }
        long now = Instant.now().getEpochSecond();
        Integer appointOrderSort = appointOrderMapper.findTopSortForTopByRoom(operator.getUserId());
        int sort = 0;
        if (appointOrderSort != null) {
            sort = appointOrderSort;
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        for (int i = 0; i < appointOrderList.size(); i++) {
            int sortEnd = sort + i + 1;
            AppointOrder appointOrder = appointOrderList.get(i);
            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", operator.getUserId());
            transferMap.put("type", "appoint_order:update");
            // conditionData is serialized before the update and the setters, so it keeps the old
            // sort.
            transferMap.put("conditionData", JsonUtil.objToStr(appointOrder));
            int updateRes = appointOrderMapper.updateSortById(appointOrder.getId(), sortEnd, appointOrder.getVersion(), now);
            if (updateRes == 0) {
                throw new RuntimeException("操作失败");
            }
            appointOrder.setSort(sortEnd);
            appointOrder.setVersion(appointOrder.getVersion() + 1);
            appointOrder.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(appointOrder));
            Map<String, Object> modifyData = new HashMap<String, Object>() {
                {
                    put("version", appointOrder.getVersion());
                    put("sort", appointOrder.getSort());
                    put("updated_at", appointOrder.getUpdatedAt());
                }
            };
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            transferList.add(transferMap);
        }
        transferCommonService.insertList(transferList, "appoint_order:top_by_room");
    }

    @Transactional(rollbackFor = Exception.class)
    public String create(Operator operator, String data) {
        // Manual creation. It validates the request into orders and looks up the round type for
        // all their projects, which appointOrderInsert needs for auto-sort. It then shares the
        // first order's ID as batch ID, sets the PC source and appointSort positions, and saves
        // and sends. Returns the batch ID.
        List<AppointOrder> appointOrderList = createCheckData(operator, data);
        Set<Long> projectIds = new HashSet<>();
        for (AppointOrder appointOrder : appointOrderList) {
            List<Map<String, Object>> projectContentList = JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);
            projectIds.addAll(projectContentList.stream().map(item -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toSet()));
        }
        JsonResult<Long> projectClockTypeRes = basicClient.projectClockForProjectIds(operator.getUserId(), new ArrayList<>(projectIds));
        if (!projectClockTypeRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + projectClockTypeRes.getMessage());
        }
        Long projectClockType = projectClockTypeRes.getData();
        String batchId = appointOrderList.get(0).getId();
        long now = Instant.now().getEpochSecond();
        for (int i = 0; i < appointOrderList.size(); i++) {
            appointOrderList.get(i).setBatchId(batchId);
            appointOrderList.get(i).setCreateSource(AppointOrder.CREATE_SOURCE_PC);
            appointOrderList.get(i).setAppointSort(commonService.combineIntToLong(now, i + 1));
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        appointOrderInsert(appointOrderList, transferList, projectClockType);
        transferCommonService.insertList(transferList, "appoint_order:create");
        return batchId;
    }

    private void checkEmployeeServeProject(long userId, int clockType, long employeeId, String projectContent) {
        // Empty project content is an error. If the clock-type rule waives the check it returns
        // early. Otherwise every project ID must be in the employee's servable list from
        // BasicClient, and the first missing one is named.
        List<Map<String, Object>> projectInfoList = JsonUtil.strToObj(projectContent, ArrayList.class);
        if (projectInfoList.size() == 0) {
            throw new RuntimeException("项目内容不能为空");
        }
        if (checkEmployeeClockType(userId, clockType)) {
            return;
        }
        JsonResult<List<Long>> projectIdsRes = basicClient.projectEmployeeFindByEmployeeId(userId, employeeId);
        if (!projectIdsRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + projectIdsRes.getMessage());
        }
        List<Long> projectIds = projectInfoList.stream().map(item -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toList());
        // An employee with no servable projects fails on the first project.
        if (projectIdsRes.getData().size() == 0) {
            throw new RuntimeException("技师不能服务项目 ID: " + projectIds.get(0));
        }
        List<Long> projectIdNotUseful = projectIds.stream().filter(item -> !projectIdsRes.getData().contains(item)).collect(Collectors.toList());
        if (projectIdNotUseful.size() > 0) {
            throw new RuntimeException("技师不能服务项目 ID: " + projectIdNotUseful.get(0));
        }
    }

    // A dictionary rule of 1 for the clock type skips the project check.
    private boolean checkEmployeeClockType(long userId, int clockType) {
        // Round, select and call types read dictionary types 2830, 2820 and 2810. Any other clock
        // type skips the project check.
        if (clockType == BasicConstant.CLOCK_TYPE_ROUND) {
            String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2830L);
            int rule = Integer.parseInt(dictionaryRes);
            return rule == 1;
        }
        if (clockType == BasicConstant.CLOCK_TYPE_SELECT) {
            String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2820L);
            int rule = Integer.parseInt(dictionaryRes);
            return rule == 1;
        }
        if (clockType == BasicConstant.CLOCK_TYPE_CALL) {
            String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2810L);
            int rule = Integer.parseInt(dictionaryRes);
            return rule == 1;
        }
        return true;
    }

    public void pageListCheckRequest(AppointOrderSearch request) {
        // Validates paging and fills start/end seconds. Without both dates, the store's default
        // range from CommonService is used.
        if (request.getPage() <= 0) {
            throw new ValidationException("传入的页码必须大于0");
        }
        if (request.getPageSize() > 50) {
            throw new ValidationException("每页展示条数不能差超过50");
        }
        if (StringUtils.isEmpty(request.getStart_date()) || StringUtils.isEmpty(request.getEnd_date())) {
            request.setStart(commonService.getStartDate(request.getUser_id()));
            request.setEnd(commonService.getEndDate(request.getUser_id()));
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            int day = 0;
            try {
                long startDateTime = dateFormat.parse(request.getStart_date()).getTime() / 1000;
                long endDateTime = dateFormat.parse(request.getEnd_date()).getTime() / 1000;
                // Span in hundredths of a day. Two full days are 172800 s, and 172800*100/86400 =
                // 200, the largest allowed. Two days plus 15 minutes give 201 and fail.
                day = (int) ((endDateTime - startDateTime) * 100 / 86400);
                request.setStart((int) startDateTime);
                request.setEnd((int) endDateTime);
            } catch (Exception e) {
                throw new RuntimeException("开始日期/结束日期不合法");
            }
            if (day > 200) {
                throw new ValidationException("结束日期和开始日期相差不能超过2天");
            }
            if (day < 0) {
                throw new ValidationException("结束日期不能小于开始日期");
            }
        }
    }

    public AppointOrderPadList pageListPad(long userId, AppointOrderPadSearch request) {
        // Pad list: maps pad search fields onto the general search, with type becoming status. A
        // single date becomes that day from 00:00:00 to 23:59:59. It then runs pageList and adds
        // each row's queued wait in seconds.
        AppointOrderSearch appointOrderSearch = AppointOrderSearch.builder()
                .page(request.getPage())
                .pageSize(request.getPageSize())
                .user_id(userId)
                .employee_number(request.getEmployee_number())
                .room_number(request.getRoom_number())
                .status(request.getType())
                .build();
        if (!StringUtils.isEmpty(request.getDate())) {
            appointOrderSearch.setStart_date(request.getDate() + " 00:00:00");
            appointOrderSearch.setEnd_date(request.getDate() + " 23:59:59");
        }
        AppointOrderList appointOrderList = pageList(appointOrderSearch);
        List<AppointOrderPadDto> list = appointOrderList.getList().stream().map(item -> {
            AppointOrderPadDto dto = BeanUtil.copyProperties(item, AppointOrderPadDto.class);
            // getWaitTimeByEmployeeId returns 0 for unassigned rows, so they show no wait.
            dto.setOtherTime(getWaitTimeByEmployeeId(userId, item.getEmployeeId(), dto.getCreatedAt()));
            return dto;
        }).collect(Collectors.toList());
        return AppointOrderPadList.builder().page(appointOrderList.getPage()).list(list).build();
    }

    /**
     * 分页列表。 注意这里面 2个状态字段变换
     *
     * @param request 搜索条件
     * @return 列表
     */
    public AppointOrderList pageList(AppointOrderSearch request) {
        // After validation, a zero count returns an empty page with pageCount 0 and loads no rows.
        pageListCheckRequest(request);

        long total = appointOrderMapper.count(request);
        if (total == 0) {
            return AppointOrderList.builder()
                    .list(new ArrayList<>())
                    .page((new HashMap<String, Object>() {
                        {
                            put("currentPage", request.getPage());
                            put("itemCount", total);
                            put("pageCount", 0);
                            put("pageSize", request.getPageSize());
                        }
                    }))
                    .build();
        }

        List<AppointOrderDto> list = appointOrderMapper.findAll(request).stream().map(item -> {
            return modelMapper.map(item, AppointOrderDto.class);
        }).collect(Collectors.toList());

        // pageCount rounds up, so 101 rows at 20 per page give 6.
        long pageCount = new BigDecimal(total).divide(new BigDecimal(request.getPageSize()), 0, RoundingMode.CEILING).longValue();
        if (list.size() == 0) {
            return AppointOrderList.builder()
                    .list(list)
                    .page((new HashMap<String, Object>() {
                        {
                            put("currentPage", request.getPage());
                            put("itemCount", total);
                            put("pageCount", pageCount);
                            put("pageSize", request.getPageSize());
                        }
                    }))
                    .build();
        }

        // 取消信息
        List<AppointOrderDto> cancelList = list.stream().filter(item -> item.getStatus() == AppointOrder.STATUS_CANCEL).collect(Collectors.toList());
        if (cancelList.size() > 0) {
            // 取消人员信息
            List<Long> cancelEmployeeIds = cancelList.stream().map(AppointOrderDto::getCancelEmployeeId).distinct().collect(Collectors.toList());
            Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(request.getUser_id(), cancelEmployeeIds, "获取取消人员信息失败");
            // 取消房间信息
            List<Long> roomIds = cancelList.stream().filter(item -> item.getCancelSource() == AppointOrder.CANCEL_SOURCE_DEVICE).map(AppointOrderDto::getCancelPosition).distinct().collect(Collectors.toList());
            Map<Long, RoomInnerDto> roomInnerDtoMap = commonService.findRoomDtoMapByIds(request.getUser_id(), roomIds, "获取房间信息失败");
            for (AppointOrderDto appointOrderDto : list) {
                if (appointOrderDto.getStatus() != AppointOrder.STATUS_CANCEL) continue;
                appointOrderDto.setCancelTimeStr(commonService.longToDateStr("yyyy-MM-dd HH:mm:ss", appointOrderDto.getUpdatedAt()));
                if (employeeInfoDtoMap.containsKey(appointOrderDto.getCancelEmployeeId())) {
                    appointOrderDto.setCancelEmployeeStr(employeeInfoDtoMap.get(appointOrderDto.getCancelEmployeeId()).getName());
                }
                if (appointOrderDto.getCancelSource() != AppointOrder.CANCEL_SOURCE_DEVICE) {
                    appointOrderDto.setCancelPlatform(AppointOrder.CANCEL_SOURCE_ALIAS.get(appointOrderDto.getCancelSource()));
                } else {
                    if (roomInnerDtoMap.containsKey(appointOrderDto.getCancelPosition())) {
                        appointOrderDto.setCancelPlatform(AppointOrder.CANCEL_SOURCE_ALIAS.get(appointOrderDto.getCancelSource()) +
                                "(" + roomInnerDtoMap.get(appointOrderDto.getCancelPosition()).getNumber() + ")");
                    } else {
                        appointOrderDto.setCancelPlatform(AppointOrder.CANCEL_SOURCE_ALIAS.get(appointOrderDto.getCancelSource()));
                    }
                }
            }
        }

        // 技师标签
        Set<Long> employeeTagIds = list.stream().map(AppointOrderDto::getEmployeeTagId).filter(employeeTagId -> employeeTagId > 0).collect(Collectors.toSet());
        if (employeeTagIds.size() > 0) {
            JsonResult<Map<Long, String>> result = basicClient.dictionaryFindValuesByIds(request.getUser_id(), new ArrayList<>(employeeTagIds));
            if (!result.isSuccess()) {
                throw new RuntimeException("basic模块接口错误");
            }
            if (result.getData().size() != employeeTagIds.size()) {
                throw new RuntimeException("获取技师标签失败");
            }
            Map<Long, String> dictionaryMap = result.getData();
            for (AppointOrderDto item : list) {
                // 补床头牌
                if (item.getEmployeeId() == 0 && dictionaryMap.containsKey(item.getEmployeeTagId())) {
                    item.setEmployeeName(dictionaryMap.get(item.getEmployeeTagId()));
                }
                // 标签
                if (dictionaryMap.containsKey(item.getEmployeeTagId())) {
                    item.setTagName(dictionaryMap.get(item.getEmployeeTagId()));
                }
            }
        }

        // 获取预排技师
        for (AppointOrderDto item : list) {
            if (item.getEmployeeId() == 0) {
                // One expect lookup per unassigned row; an end time above 0 is also copied as
                // text.
                ExpectAppoint expectAppoint = expectAppointMapper.findOneByAppointOrderIdAndDesc(request.getUser_id(), item.getId());
                if (expectAppoint != null) {
                    item.setExpectEmployeeId(expectAppoint.getEmployeeId());
                    if (expectAppoint.getEndTime() > 0) {
                        item.setEmployeeEndTime(expectAppoint.getEndTime() + "");
                    }
                }
            }
        }

        // 状态处理
        for (AppointOrderDto item : list) {
            if (item.getEmployeeId() == 0) {
                item.setHasEmployee(20);
            } else {
                item.setHasEmployee(10);
                item.setEmployeeName(item.getEmployeeNumber());
            }
            item.setSexStr(BasicConstant.EMPLOYEE_SEX_NAME_ALIAS.getOrDefault(item.getEmployeeSex(), ""));
            item.setClockTypeStr(BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(item.getClockType(), ""));
            item.setRoomStr(item.getRoomNumber());
            item.setProjectList(JsonUtil.strToObj(item.getProjectContent(), ArrayList.class));
            item.setServiceBegin(item.getServiceTime());

            // status is rewritten for display while statusOrigin keeps the stored value: confirmed
            // 10, cancelled 50, pending with an employee 20, pending with only a tentative
            // employee 30, pending with neither 40. Code after this point must test statusOrigin.
            item.setStatusOrigin(item.getStatus());
            if (item.getStatusOrigin() == AppointOrder.STATUS_CONFIRM) {
                item.setStatus(10);
            } else if (item.getStatusOrigin() == AppointOrder.STATUS_CANCEL) {
                item.setStatus(50);
            } else if (item.getEmployeeId() != 0 && item.getStatusOrigin() == AppointOrder.STATUS_PENDING) {
                item.setStatus(20);
            } else if (item.getExpectEmployeeId() != 0 && item.getEmployeeId() == 0 && item.getStatusOrigin() == AppointOrder.STATUS_PENDING) {
                item.setStatus(30);
            } else if (item.getExpectEmployeeId() == 0 && item.getEmployeeId() == 0 && item.getStatusOrigin() == AppointOrder.STATUS_PENDING) {
                item.setStatus(40);
            }
        }

        // 预排技师
        Set<Long> expectEmployeeIds = list.stream().map(AppointOrderDto::getExpectEmployeeId).filter(expectEmployeeId -> expectEmployeeId > 0).collect(Collectors.toSet());
        if (expectEmployeeIds.size() > 0) {
            Map<Long, EmployeeInfoDto> employeeInfoMap = commonService.findEmployeeInfoDtoMapByIds(request.getUser_id(), expectEmployeeIds, "预排技师信息获取失败");
            for (AppointOrderDto item : list) {
                if (item.getExpectEmployeeId() != 0 && employeeInfoMap.containsKey(item.getExpectEmployeeId())) {
                    item.setExpectEmployeeNumber(employeeInfoMap.get(item.getExpectEmployeeId()).getNumber());
                }
            }
        }

        // 起钟房间
        List<String> appointIds = list.stream().filter(item -> item.getStatusOrigin() == AppointOrder.STATUS_CONFIRM).map(AppointOrderDto::getId).distinct().collect(Collectors.toList());
        List<AppointConsume> appointConsumeList = new ArrayList<>();
        if (appointIds.size() > 0) {
            // 获取起钟数据
            appointConsumeList.addAll(appointConsumeMapper.findListByAppointIds(appointIds));
        }
        if (appointConsumeList.size() > 0) {
            // 获取订单数据
            List<String> consumeIds = appointConsumeList.stream().map(AppointConsume::getConsumeId).distinct().collect(Collectors.toList());
            JsonResult<List<ConsumeDto>> consumeRes = financeClient.consumeFindListByIds(request.getUser_id(), consumeIds);
            if (!consumeRes.isSuccess()) {
                throw new RuntimeException("finance模块接口错误: " + consumeRes.getMessage());
            }
            if (consumeIds.size() != consumeRes.getData().size()) {
                throw new RuntimeException("获取起钟数据失败");
            }
            // 获取房间数据
            Map<Long, String> roomMap = new HashMap<>();
            List<Long> roomIds = consumeRes.getData().stream().map(ConsumeDto::getRoomId).filter(roomId -> roomId > 0).distinct().collect(Collectors.toList());
            if (roomIds.size() > 0) {
                JsonResult<List<RoomInnerDto>> roomRes = basicClient.roomFindListByIds(request.getUser_id(), roomIds);
                if (!roomRes.isSuccess()) {
                    throw new RuntimeException("basic模块接口错误: " + roomRes.getMessage());
                }
                if (roomIds.size() != roomRes.getData().size()) {
                    throw new RuntimeException("获取起钟房间数据失败");
                }
                // 获取房间号
                roomMap = roomRes.getData().stream().collect(Collectors.toMap(RoomInnerDto::getId, RoomInnerDto::getNumber));
            }

            Map<String, Long> consumeMap = consumeRes.getData().stream().collect(Collectors.toMap(ConsumeDto::getId, ConsumeDto::getRoomId));
            Map<String, List<String>> appointConsumeMap = appointConsumeList.stream().collect(Collectors.groupingBy(AppointConsume::getAppointId, Collectors.mapping(AppointConsume::getConsumeId, Collectors.toList())));
            for (AppointOrderDto item : list) {
                // 起钟房间
                if (item.getStatusOrigin() == AppointOrder.STATUS_CONFIRM && appointConsumeMap.containsKey(item.getId())) {
                    // finalRoomMap copies roomMap, which was reassigned above, so the lambda
                    // captures an effectively final variable.
                    Map<Long, String> finalRoomMap = roomMap;
                    List<String> beginRoomStrList = appointConsumeMap.get(item.getId()).stream().filter(consumeMap::containsKey).map(consumeMap::get).filter(beginRoomId -> beginRoomId > 0 && finalRoomMap.containsKey(beginRoomId)).map(finalRoomMap::get).collect(Collectors.toList());
                    if (beginRoomStrList.size() > 0) {
                        item.setBeginRoomStr(beginRoomStrList.get(0));
                    }
                }
            }
        }

        // 操作人员信息
        Set<Long> operatorList = list.stream().map(AppointOrderDto::getOperator).filter(operator -> operator > 0).collect(Collectors.toSet());
        if (operatorList.size() > 0) {
            Map<Long, EmployeeInfoDto> employeeMap = commonService.findEmployeeInfoDtoMapByIds(request.getUser_id(), operatorList, "操作员工信息获取失败");
            list.forEach(item -> {
                if (employeeMap.containsKey(item.getOperator())) {
                    item.setOperatorName(employeeMap.get(item.getOperator()).getName());
                }
            });
        }

        return AppointOrderList.builder()
                .list(list)
                .page((new HashMap<String, Object>() {
                    {
                        put("currentPage", request.getPage());
                        put("itemCount", total);
                        put("pageCount", pageCount);
                        put("pageSize", request.getPageSize());
                    }
                }))
                .build();
    }

    public AppointOrderInnerDto findById(long userId, String id) {
        // Invalid input or a missing order returns null instead of throwing.
        if (userId <= 0 || StringUtils.isEmpty(id)) return null;

        AppointOrder appointOrder = appointOrderMapper.findOneByIdAndUserId(userId, id);
        if (appointOrder == null) return null;

        return modelMapper.map(appointOrder, AppointOrderInnerDto.class);
    }

    public List<AppointOrderInnerDto> findByIds(long userId, List<String> ids) {
        // An empty ID list returns an empty list without querying.
        if (ids.size() == 0) return new ArrayList<>();

        return appointOrderMapper.findListByIdsAndUserId(userId, ids).stream().map(item -> {
            return modelMapper.map(item, AppointOrderInnerDto.class);
        }).collect(Collectors.toList());
    }

    public List<AppointOrderInnerDto> listForInner(AppointOrderInnerSearch request) {
        // Page size must be 1–100. The three flags are forced to 1 before the query, overriding
        // any values the caller set.
        if (request.getPageSize() > 100 || request.getPageSize() <= 0) {
            throw new ValidationException("返回的数据条数只能是1~100");
        }
        if (request.getUserId() <= 0) {
            throw new ValidationException("门店ID不合法");
        }

        request.setEmployee(1);
        request.setEmployeeTimeDuration(1);
        request.setType(1);

        return appointOrderMapper.listForInner(request).stream().map(item -> {
            return modelMapper.map(item, AppointOrderInnerDto.class);
        }).collect(Collectors.toList());
    }

    public List<Map<String, Object>> tvListForRoom(long userId) {
        // Returns the mapper's rows as maps, with no further mapping.
        return appointOrderMapper.findLimitListByUserId(userId);
    }

    public List<Map<String, Object>> tvCancelList(long userId) {
        // The cutoff passed to the mapper is now minus 180 seconds.
        long time = Instant.now().getEpochSecond() - 180;
        List<AppointOrder> appointOrderList = appointOrderMapper.findCancelListByUserId(userId, time);
        if (appointOrderList.size() == 0) {
            return new ArrayList<>();
        }
        Map<Long, String> tagMap = commonService.dictionaryFindValuesByIds(userId, appointOrderList.stream().map(AppointOrder::getEmployeeTagId).collect(Collectors.toList()), "获取技师标签数据失败");
        List<Long> operatorIds = appointOrderList.stream().map(AppointOrder::getOperator).filter(item -> item > 0).distinct().collect(Collectors.toList());
        Map<Long, EmployeeInnerDto> operatorMap = new HashMap<>();
        if (operatorIds.size() > 0) {
            // Operators are fetched with 100 passed as the batch argument, and every positive
            // operator must come back.
            operatorMap.putAll(commonService.batchAcquisitionEmployee(userId, operatorIds, 100).stream().collect(Collectors.toMap(EmployeeInnerDto::getId, Function.identity())));
            if (operatorMap.size() != operatorIds.size()) {
                throw new RuntimeException("获取操作人信息失败");
            }
        }
        return appointOrderList.stream().map(appointOrder -> {
            Map<String, Object> map = JsonUtil.strToObj(JsonUtil.objToStr(appointOrder), HashMap.class);
            List<Map<String, Object>> projectList = JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);
            map.put("project_list", projectList);
            map.put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(appointOrder.getClockType(), ""));
            if (appointOrder.getOperator() > 0) {
                // Positive operators show their username; others show "ID: " with the raw value.
                map.put("operator_string", operatorMap.get(appointOrder.getOperator()).getUsername());
            } else {
                map.put("operator_string", "ID: " + appointOrder.getOperator());
            }
            map.put("employee_tag_string", tagMap.getOrDefault(appointOrder.getEmployeeTagId(), ""));
            map.put("employee_sex_string", BasicConstant.EMPLOYEE_SEX_NAME_ALIAS.getOrDefault(appointOrder.getEmployeeSex(), ""));
            return map;
        }).collect(Collectors.toList());
    }

    public List<AppointOrderListFromFrontDto> listFromFront(AppointOrderListFromFrontSearch request) {
        // type 为 2 时，返回的数据条数只能是 1~50
        if (request.getType() == 2 && (request.getLimit() > 50 || request.getLimit() <= 0)) {
            throw new ValidationException("返回的数据条数只能是1~50");
        }
        // Rows come from the mapper for the search. Tag strings, operator usernames, queued wait,
        // projects, labels and tentative employee info with wait minutes are then added.
        List<AppointOrderListFromFrontDto> list = appointOrderMapper.listFromFront(request)
                .stream()
                .map(item -> modelMapper.map(item, AppointOrderListFromFrontDto.class))
                .collect(Collectors.toList());
        if (list.size() == 0) {
            return list;
        }
        // 从列表中 取出来所有的 技师标签id
        Set<Long> employeeTagIds = list.stream()
                .map(AppointOrderListFromFrontDto::getEmployeeTagId)
                .filter(employeeTagId -> employeeTagId != 0)
                .collect(Collectors.toSet());
        // 查询标签
        if (employeeTagIds.size() > 0) {
            JsonResult<Map<Long, String>> result = basicClient.dictionaryFindNormalValuesByIds(request.getUser_id(), new ArrayList<>(employeeTagIds));
            if (!result.isSuccess()) {
                throw new RuntimeException("basic模块接口错误");
            }
            // A missing tag anywhere in the list fails the whole call.
            if (result.getData().size() != employeeTagIds.size()) { // 没有查询到
                throw new RuntimeException("技师标签获取失败");
            }
            for (AppointOrderListFromFrontDto item : list) {
                if (item.getEmployeeTagId() != 0 && result.getData().containsKey(item.getEmployeeTagId())) {
                    item.setEmployeeTagString(result.getData().get(item.getEmployeeTagId()));
                }
            }
        }
        // 获取操作员数据
        Map<Long, EmployeeInnerDto> employeeMap = commonService.findEmployeeDtoMapByIds(request.getUser_id(), list.stream().map(AppointOrderListFromFrontDto::getOperator).filter(operator -> operator > 0).distinct().collect(Collectors.toList()), "操作员工信息获取失败");
        // 填充其他数据
        long now = Instant.now().getEpochSecond();
        for (AppointOrderListFromFrontDto item : list) {
            if (employeeMap.containsKey(item.getOperator())) {
                item.setOperatorString(employeeMap.get(item.getOperator()).getUsername());
            }
            if (item.getEmployeeId() > 0) {
                item.setOtherTime(getWaitTimeByEmployeeId(request.getUser_id(), item.getEmployeeId(), item.getCreatedAt()));
            }
            item.setProjectList(JsonUtil.strToObj(item.getProjectContent(), ArrayList.class));
            item.setClockTypeString(BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(item.getClockType(), ""));
            item.setEmployeeSexString(BasicConstant.EMPLOYEE_SEX_NAME_ALIAS.getOrDefault(item.getEmployeeSex(), ""));
            // 未指定技师的订单，获取预排信息并判断过没过期
            if (item.getEmployeeId() == 0) {
                ExpectAppoint expectAppoint = expectAppointMapper.findOneByAppointOrderIdAndDesc(item.getUserId(), item.getId());
                if (expectAppoint != null) {
                    ExpectAppointDto expectAppointDto = modelMapper.map(expectAppoint, ExpectAppointDto.class);
                    // Wait minutes are rounded up by hand: 125 s gives 2 minutes with remainder 5,
                    // so 3. An end at or before now gives 0.
                    if ((expectAppointDto.getEndTime() - now) <= 0) {
                        // 已经过期了
                        expectAppointDto.setWaitMinutes(0L);
                    } else {
                        // 说明没有过期, 计算出需要等多少分钟
                        long waitMinutes = (expectAppointDto.getEndTime() - now) / 60;
                        long remainder = (expectAppointDto.getEndTime() - now) % 60;
                        expectAppointDto.setWaitMinutes(remainder > 0 ? (waitMinutes + 1) : waitMinutes);
                    }
                    item.setExpectEmployeeInfo(expectAppointDto);
                }
            }
        }
        // 判断是否有需要补充预排技师信息的数据
        Set<Long> expectEmployeeIds = list.stream().filter(item -> item.getExpectEmployeeInfo() != null && item.getExpectEmployeeInfo().getEmployeeId() > 0)
                .map(item -> item.getExpectEmployeeInfo().getEmployeeId())
                .collect(Collectors.toSet());
        // Names and numbers are filled only for tentative employees the lookup returns.
        if (expectEmployeeIds.size() > 0) {
            Map<Long, EmployeeInfoDto> employeeInfoMap = commonService.findEmployeeInfoDtoMapByIds(request.getUser_id(), expectEmployeeIds, "预排技师信息获取失败");
            for (AppointOrderListFromFrontDto item : list) {
                if (item.getExpectEmployeeInfo()  == null) {
                    continue;
                }
                if (!employeeInfoMap.containsKey(item.getExpectEmployeeInfo().getEmployeeId())) {
                    continue;
                }
                EmployeeInfoDto employeeInfoDto = employeeInfoMap.get(item.getExpectEmployeeInfo().getEmployeeId());
                item.getExpectEmployeeInfo().setEmployeeName(employeeInfoDto.getName());
                item.getExpectEmployeeInfo().setEmployeeNumber(employeeInfoDto.getNumber());
            }
        }
        return list;
    }

    public EmployeeInfoForManualDto employeeInfoForManual(long userId, long employeeId) {
        // Gathers what a manual pick needs. It finds the unfinished consume that ends last, with
        // its remaining seconds and room. It also collects the queued orders oldest first with
        // elapsed seconds, bookings with HH:mm times, the total wait and dictionary flags 5260 and
        // 5250.
        long nowTime = Instant.now().getEpochSecond();
        // 从finance模块 找到最后结束的工作中的消费信息
        JsonResult<List<ConsumeDto>> jsonResult = financeClient.listNoEndByEmployeeId(userId, employeeId);
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("finance模块接口错误: " + jsonResult.getMessage());
        }
        List<ConsumeDto> consumeDtoList = jsonResult.getData();
        ConsumeDto lastConsumeDto = null;
        long lastConsumeRemainTime = 0L;
        for (int i =0; i < consumeDtoList.size(); i++) {
            ConsumeDto consumeDto = consumeDtoList.get(i);
            // The end is serviceBegin + quantity * serviceTime * 60, rounded up. The remaining
            // time is not clamped, so an overrun consume gives a negative value.
            long time = new BigDecimal(consumeDto.getQuantity()) // 钟数
                    .multiply(new BigDecimal(consumeDto.getServiceTime() * 60)) // 钟时
                    .setScale(0, RoundingMode.CEILING).longValue(); // 向上取整
            time = consumeDto.getServiceBegin() + time; // 离开时间
            time = time - nowTime;
            // 比较结束时间，取最大值
            if (lastConsumeDto == null) {
                // 第一次赋值
                lastConsumeDto = consumeDto;
                lastConsumeRemainTime = time;
            } else if (lastConsumeRemainTime < time) { // 本条时间 > 前值
                lastConsumeRemainTime = time;
                lastConsumeDto = consumeDto;
            }
        }
        LastEndConsumeDto lastEndConsumeDto = null;
        if (lastConsumeDto != null) {
            List<String> roomStr = new ArrayList<>();
            if (lastConsumeDto.getRoomId() > 0) {
                List<Long> roomIds = new ArrayList<>();
                roomIds.add(lastConsumeDto.getRoomId());
                Map<Long, RoomInnerDto> roomInnerDtoMap = commonService.findRoomDtoMapByIds(userId, roomIds, "房间数据获取失败");
                if (roomInnerDtoMap.containsKey(lastConsumeDto.getRoomId())) {
                    RoomInnerDto roomInnerDto = roomInnerDtoMap.get(lastConsumeDto.getRoomId());
                    roomStr.add(String.valueOf(roomInnerDto.getNumber()));
                    if (!StringUtils.isEmpty(roomInnerDto.getName())) {
                        // The room name is added only when it differs from the number padded to
                        // the name's length. Example: number 8 with name "008" pads to "008" and
                        // the name is dropped, while name "VIP" is kept.
                        String numberNew = org.apache.commons.lang.StringUtils.leftPad(roomInnerDto.getNumber(), roomInnerDto.getName().length(), "0");
                        if (!numberNew.equals(roomInnerDto.getName())) {
                            roomStr.add(roomInnerDto.getName());
                        }
                    }
                }
            }
            lastEndConsumeDto = LastEndConsumeDto.builder()
                    .time(lastConsumeRemainTime)
                    .roomStr(String.join(" ", roomStr))
                    .build();

        }
        // 获取前台登记的单子，按创建时间升序
        List<AppointOrder> appointOrderList = appointOrderMapper.findListByEmployeeId(userId, employeeId)
                .stream()
                .sorted((o1, o2) -> Long.compare(o1.getCreatedAt(), o2.getCreatedAt()))
                .collect(Collectors.toList());
        List<AppointOrderForEmployeeDto> appointOrderForEmployeeDtoList = new ArrayList<>();
        for (int i = 0; i < appointOrderList.size(); i++) {
            AppointOrder appointOrder = appointOrderList.get(i);
            List<String> projectStr = new ArrayList<>();
            List<Map<String, Object>> projectContentList = JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);
            for (int j = 0; j < projectContentList.size(); j++) {
                projectStr.add((String)projectContentList.get(j).get("project_name"));
            }
            List<String> roomStr = new ArrayList<>();
            roomStr.add(appointOrder.getRoomNumber());
            if (!StringUtils.isEmpty(appointOrder.getRoomName())) {
                String numberNew = org.apache.commons.lang.StringUtils.leftPad(appointOrder.getRoomNumber(), appointOrder.getRoomName().length(), "0");
                if (!numberNew.equals(appointOrder.getRoomName())) {
                    roomStr.add(appointOrder.getRoomName());
                }
            }
            // Elapsed seconds since the order was created, clamped at 0.
            long time = appointOrder.getCreatedAt();
            time = nowTime - time;
            if (time <= 0) {
                time = 0L;
            }
            appointOrderForEmployeeDtoList.add(AppointOrderForEmployeeDto.builder()
                    .roomStr(String.join(" ", roomStr)) // 房间
                    .projectStr(String.join(";", projectStr)) // 项目
                    .clockTypeStr(BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(appointOrder.getClockType())) // 钟种
                    .time(time)
                    .build());
        }
        // 查询该技师的预约
        List<EmployeeBookingDto> employeeBookingDtoList = employeeBookingService.findListByEmployeeId(userId, employeeId);
        SimpleDateFormat sdfForBooking = new SimpleDateFormat("HH:mm");
        List<BookingInfoForManualDto> bookingInfoForManualDtoList = new ArrayList<>();
        for (int i = 0; i < employeeBookingDtoList.size(); i++) {
            // bookingTime is in seconds and multiplied by 1000 for the formatter, which uses the
            // JVM default time zone.
            String timeStr = sdfForBooking.format(employeeBookingDtoList.get(i).getBookingTime() * 1000L);
            bookingInfoForManualDtoList.add(BookingInfoForManualDto.builder()
                    .id(String.valueOf(employeeBookingDtoList.get(i).getId()))
                    .bookingEmployeeId(String.valueOf(employeeBookingDtoList.get(i).getBookingEmployeeId()))
                    .name(employeeBookingDtoList.get(i).getName())
                    .mobile(employeeBookingDtoList.get(i).getMobile())
                    .remark(employeeBookingDtoList.get(i).getRemark())
                    .roomStr("")
                    .timeStr(timeStr)
                    .build());
        }
        // 计算该技师的等待时间
        long remainTime = handleNeedWaitEmployeeTime(userId, consumeDtoList, appointOrderList);
        return EmployeeInfoForManualDto.builder()
                .lastEndConsume(lastEndConsumeDto)
                .appointOrderList(appointOrderForEmployeeDtoList)
                .bookingList(bookingInfoForManualDtoList)
                .remainTime(remainTime)
                .canBookingCancel(Integer.parseInt(commonService.dictionaryFindByTypeId(userId, 5260L)))
                .canBookingStore(Integer.parseInt(commonService.dictionaryFindByTypeId(userId, 5250L)))
                .build();
    }

    /**
     * Builds a per-store key, so store 12 gives "appoint_order:12".
     */
    public String lockKey(long userId) {
        return "appoint_order:"+userId;
    }
}
