package cn.ku52.taishan.schedule.service;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.client.FinanceClient;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerDto;
import cn.ku52.taishan.schedule.mapper.AppointConsumeMapper;
import cn.ku52.taishan.schedule.mapper.AppointOrderMapper;
import cn.ku52.taishan.schedule.mapper.AppointOrderRemarkMapper;
import cn.ku52.taishan.schedule.mapper.AppointRecordMapper;
import cn.ku52.taishan.schedule.mapper.AppointSkipMapper;
import cn.ku52.taishan.schedule.mapper.EmployeeStatusMapper;
import cn.ku52.taishan.schedule.mapper.ExpectAppointMapper;
import cn.ku52.taishan.schedule.model.AppointOrder;
import cn.ku52.taishan.schedule.model.AppointRecord;
import cn.ku52.taishan.schedule.model.EmployeeStatus;
import cn.ku52.taishan.schedule.model.ExpectAppoint;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.BooleanUtils;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class AppointOrderService {

    @Resource
    EmployeeStatusMapper employeeStatusMapper;

    @Resource
    AppointSkipMapper appointSkipMapper;

    @Resource
    AppointOrderMapper appointOrderMapper;

    @Autowired
    EmployeeService employeeService;

    @Autowired
    ModelMapper modelMapper;

    @Resource
    ExpectAppointMapper expectAppointMapper;

    @Autowired
    BasicClient basicClient;

    @Resource
    AppointOrderRemarkMapper appointOrderRemarkMapper;

    @Autowired
    EmployeeStatusService employeeStatusService;

    @Autowired
    TransferCommonService transferCommonService;

    @Autowired
    AppointSkipService appointSkipService;

    /**
     * 按房间ID获取排钟房间状态(true=有排钟，false=没有排钟)
     */
    public Map<Long, Boolean> findMapByRoomIdsInterior(long userId, List<Long> roomIds) {
        if (userId <= 0) {
            throw new ValidationException("门店ID不允许为空");
        }
        if (roomIds == null || roomIds.size() == 0) {
            throw new ValidationException("房间ID不允许为空");
        }
        if (roomIds.size() > 100) {
            throw new ValidationException("房间ID个数只能是1~100");
        }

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
        if (userId <= 0) {
            throw new ValidationException("门店ID不允许为空");
        }
        if (roomId <= 0) {
            throw new ValidationException("房间ID不允许为空");
        }

        return appointOrderMapper.findListByRoomId(userId, roomId).stream().map(item -> modelMapper.map(item, AppointOrderInnerDto.class)).collect(
                Collectors.toList());
    }

    private void cancel(AppointOrder appointOrder, List<Map<String, Object>> transferList, int employeeBack, long cancelEmployeeId, int cancelSource, Long cancelPosition) {
        if (appointOrder == null) {
            return;
        }

        // 非待处理状态不重复取消
        if (appointOrder.getStatus() != 10) {
            return;
        }

        if (cancelEmployeeId <= 0) {
            throw new RuntimeException("取消人员ID不允许为空");
        }

        if (!AppointOrder.CANCEL_SOURCE_ALIAS.containsKey(cancelSource)) {
            throw new RuntimeException("取消源不合法");
        }

        if (cancelSource != 30) {
            cancelPosition = 0L;
        } else {
            if (cancelPosition == null || cancelPosition <= 0) {
                throw new RuntimeException("取消位置不允许为空");
            }
        }

        long now = Instant.now().getEpochSecond();
        int updateRes = appointOrderMapper.cancelById(appointOrder.getId(), cancelEmployeeId, cancelSource, cancelPosition, appointOrder.getVersion(), now);
        if (updateRes == 0) {
            throw new RuntimeException("取消失败");
        }

        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", appointOrder.getUserId());
        transferMap.put("type", "appoint_order:update");
        transferMap.put("conditionData", JsonUtil.objToStr(appointOrder));
        appointOrder.setStatus(30);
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
        if (employeeBack == 1 && !backByCancel(appointOrder, transferList)) {
            throw new RuntimeException("技师打回原位失败");
        }

        appointSkipService.createByAppointOrder(appointOrder.getUserId(), appointOrder.getEmployeeId(), appointOrder.getRoomId(), transferList);

        // 校验技师是否可以空闲
        employeeStatusUpdateAppointOrderStatus(appointOrder.getUserId(), appointOrder.getEmployeeId(), transferList);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deviceCancelOneFromFront(Operator operator, String id) {
        // 字典值为2时表示不允许该操作
        String dictionaryDelete = commonService.dictionaryFindByTypeId(operator.getUserId(), 2790L);
        if (Integer.parseInt(dictionaryDelete) == 2) {
            throw new RuntimeException("您无权删除排钟信息");
        }

        String dictionaryDeleteAny = commonService.dictionaryFindByTypeId(operator.getUserId(), 3170L);
        if (Integer.parseInt(dictionaryDeleteAny) == 2) {
            cancelOneFromFrontInner(operator, id, operator.getEmployeeId(), 1, "客房只允许删除自己的排钟信息", 30, Long.parseLong(AuthContext.getRoomId()));
        } else {
            cancelOneFromFrontInner(operator, id, null, 1, null, 30, Long.parseLong(AuthContext.getRoomId()));
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void cancelOneFromFront(Operator operator, String id, Long employeeId, int employeeBack,
                                   String errorEmployeeMessage, int cancelSource) {
        cancelOneFromFrontInner(operator, id, employeeId, employeeBack, errorEmployeeMessage, cancelSource, null);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deviceAppointCancelForHome(Operator operator, String id) {
        String deleteAppoint = commonService.dictionaryFindByTypeId(operator.getUserId(), 2790L);
        if (Integer.parseInt(deleteAppoint) == 2) {
            throw new RuntimeException("您无权删除排钟信息");
        }

        Long employeeId = null;
        String deleteOtherAppoint = commonService.dictionaryFindByTypeId(operator.getUserId(), 3170L);
        if (Integer.parseInt(deleteOtherAppoint) == 2) {
            employeeId = operator.getEmployeeId();
        }

        cancelOneFromFrontInner(operator, id, employeeId, 1, "客房只允许删除自己的排钟信息", 30, Long.parseLong(AuthContext.getRoomId()));
    }

    private void cancelOneFromFrontInner(Operator operator, String id, Long employeeId, int employeeBack,
                                         String errorEmployeeMessage, int cancelSource,Long cancelPosition) {
        if (StringUtils.isEmpty(id)) {
            throw new ValidationException("排钟ID不允许为空");
        }

        AppointOrder appointOrder = appointOrderMapper.findOneByIdAndUserId(operator.getUserId(), id);
        if (appointOrder == null) {
            throw new DataNotExistException("排钟数据不存在");
        }

        if (employeeId != null && appointOrder.getEmployeeId() != employeeId) {
            throw new RuntimeException(errorEmployeeMessage);
        }

        if (appointOrder.getStatus() != 10) {
            throw new RuntimeException("排钟数据不是待处理状态,不允许取消");
        }

        List<Map<String, Object>> transferList = new ArrayList<>();
        cancel(appointOrder, transferList, employeeBack, operator.getEmployeeId(), cancelSource,cancelPosition);
        transferCommonService.insertList(transferList, "appoint_order:cancel");
    }

    private void employeeStatusUpdateAppointOrderStatus(long userId, long employeeId, List<Map<String, Object>> transferList) {
        if ((employeeId == 0) || userId == 0) {
            return;
        }

        String pendingData = appointOrderMapper.findIdByEmployeeId(userId, employeeId);
        if (pendingData != null) {
            return;
        }

        EmployeeStatus employeeStatus = employeeStatusMapper.findOneByEmployeeId(userId, employeeId);
        if (employeeStatus == null) {
            throw new RuntimeException("技师ID: " + employeeId + " 的工作状态表不存在");
        }
        if (employeeStatus.getAppointOrderStatus() == 10) {
            return;
        }

        long now = Instant.now().getEpochSecond();
        int employeeStatusRes = employeeStatusMapper.updateAppointOrderStatusById(userId, employeeStatus.getId(), 10, employeeStatus.getVersion(), now);
        if (employeeStatusRes == 0) {
            throw new RuntimeException("操作失败");
        }
        Map<String, Object> transferMap2 = new HashMap<>();
        transferMap2.put("userId", userId);
        transferMap2.put("type", "employee_status:update");
        transferMap2.put("conditionData", JsonUtil.objToStr(employeeStatus));
        employeeStatus.setAppointOrderStatus(10);
        employeeStatus.setVersion(employeeStatus.getVersion() + 1);
        employeeStatus.setUpdatedAt(now);
        transferMap2.put("data", JsonUtil.objToStr(employeeStatus));
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("appoint_order_status", employeeStatus.getAppointOrderStatus());
            put("version", employeeStatus.getVersion());
            put("updated_at", employeeStatus.getUpdatedAt());
        }};
        transferMap2.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap2);
    }


    @Autowired
    CommonService commonService;

    @Resource
    AppointConsumeMapper appointConsumeMapper;

    @Autowired
    FinanceClient financeClient;

    @Autowired
    ArrangeRecordService arrangeRecordService;

    @Resource
    AppointRecordMapper appointRecordMapper;

    @Autowired
    EmployeeClockService employeeClockService;

    @Autowired
    AssignService assignService;

    @Autowired
    EmployeeNormalClockService employeeNormalClockService;

    @Autowired
    EmployeeBookingService employeeBookingService;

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

        if (employeeId != appointRecord.getEmployeeId()) {
            throw new RuntimeException("排钟技师ID和排钟记录技师ID不相符");
        }

        long tagId = appointOrder.getEmployeeTagId();
        String date = appointRecord.getDate();
        long projectClockType = appointRecord.getClockType();
        int clockRule = appointRecord.getEmployeeClock();

        if (clockRule == 1 || clockRule == 4) {
            boolean result = employeeClockService.autoBack(userId, appointId, projectClockType, employeeId, tagId, date, transferList);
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

        if (appointOrder.getStatus() != 10) {
            throw new RuntimeException("排钟数据已处理，不可更换房间");
        }
        if (roomId == appointOrder.getRoomId()) {
            throw new RuntimeException("更换房间不可与原房间相同哦");
        }

        List<Map<String, Object>> transferList = new ArrayList<>();
        changeRoomInner(appointOrder, roomId, operator.getEmployeeId(), transferList);
        transferCommonService.insertList(transferList, "appoint_order:change_room");
    }

}
