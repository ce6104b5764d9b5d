package cn.ku52.taishan.schedule.service;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.client.FinanceClient;
import cn.ku52.taishan.finance.dto.ConsumeDto;
import cn.ku52.taishan.finance.dto.WorkDto;
import cn.ku52.taishan.schedule.dto.AppointOrderPadInfoForCreateByRoomRequest;
import cn.ku52.taishan.schedule.dto.OrderInfoForCreateByRoomDto;
import cn.ku52.taishan.schedule.dto.OrderInfoForCreateByRoomPayDto;
import cn.ku52.taishan.schedule.mapper.AppointOrderMapper;
import cn.ku52.taishan.schedule.mapper.EmployeeStatusMapper;
import cn.ku52.taishan.schedule.model.AppointOrder;
import cn.ku52.taishan.schedule.model.EmployeeStatus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class AppointOrderService {
    @Autowired
    EmployeeClockService employeeClockService;
    @Autowired
    TransferCommonService transferCommonService;
    @Autowired
    FinanceClient financeClient;
    @Autowired
    CommonService commonService;
    @Resource
    AppointOrderMapper appointOrderMapper;
    @Resource
    EmployeeStatusMapper employeeStatusMapper;

    /**
     * 修改技师信息
     *
     * @param operator     操作数
     * @param id           ID
     * @param businessType 操作名称
     */
    public void changeEmployeeInner(Operator operator, String id, String businessType) {
        if (StringUtils.isEmpty(id)) {
            throw new ValidationException("排钟ID不允许为空");
        }
        AppointOrder appointOrder = appointOrderMapper.findOneByIdAndUserId(operator.getUserId(), id);
        if (appointOrder == null) {
            throw new DataNotExistException("排钟数据不存在");
        }
        if (appointOrder.getStatus() != 10) {
            throw new ValidationException("该排钟不是待处理状态,不允许操作");
        }
        if (appointOrder.getType() != 20) {
            throw new ValidationException("该排钟不是智能排钟类型,不允许操作");
        }
        if (appointOrder.getEmployeeId() == 0L) {
            throw new ValidationException("该排钟未安排技师,不允许操作");
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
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
        cancel(appointOrder, transferList, 1, operator.getEmployeeId(), 60, 0L);
        appointOrderInsert(new ArrayList<AppointOrder>() {{
            add(appointOrderCreate);
        }}, transferList, null);
        transferCommonService.insertList(transferList, businessType);
    }

    private void appointOrderInsert(List<AppointOrder> list, List<Map<String, Object>> transferList
            , Long projectClockType) {
        if (list.size() == 0) {
            throw new RuntimeException("没有排钟数据");
        }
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
        List<Long> employeeIds = list.stream().map(AppointOrder::getEmployeeId).filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (employeeIds.size() > 0) {
            List<EmployeeStatus> employeeStatusList = employeeStatusMapper.findListByEmployeeIds(userId, employeeIds);
            if (employeeStatusList.size() != employeeIds.size()) {
                throw new RuntimeException("技师没有技师状态数据");
            }
            for (EmployeeStatus employeeStatus : employeeStatusList) {
                if (employeeStatus.getAppointOrderStatus() == 20) {
                    continue;
                }
                int employeeStatusRes = employeeStatusMapper.updateAppointOrderStatusById(userId, employeeStatus.getId(),
                        20, employeeStatus.getVersion(), time);
                if (employeeStatusRes == 0) {
                    throw new RuntimeException("技师状态修改失败");
                }
                //操作记录
                Map<String, Object> transferMap = new HashMap<>();
                transferMap.put("userId", userId);
                transferMap.put("type", "employee_status:update");
                transferMap.put("conditionData", JsonUtil.objToStr(employeeStatus));
                employeeStatus.setAppointOrderStatus(20);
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
        if (roomIds.size() == 0) {
            return;
        }
        //自动排轮并取消房间占用
        for (AppointOrder order : list) {
            if (10 == order.getType()) {
                if (!employeeClockService.autoSortForAppoint(order, projectClockType,
                        order.getEmployeeId(), order.getEmployeeTagId(), transferList)) {
                    throw new RuntimeException("技师自动排一轮失败");
                }
            }
        }
        JsonResult<List<Map<String, Object>>> financeRes = financeClient.roomOccupyCancelByRoomIds(userId, roomIds);
        if (!financeRes.isSuccess()) {
            throw new RuntimeException("finance模块接口错误:" + financeRes.getMessage());
        }
        transferList.addAll(financeRes.getData());
    }

    public List<OrderInfoForCreateByRoomPayDto> infoForCreateByRoomPad(Operator operator
            , AppointOrderPadInfoForCreateByRoomRequest request) {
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

    private long handleNeedWaitEmployeeTime(long userId, List<ConsumeDto> consumeDtoList, List<AppointOrder> appointOrderList) {
        //获取需要等待的时间
        long waitTime = 0L;
        long now = Instant.now().getEpochSecond();
        //正在服务中的时间
        if (consumeDtoList.size() > 0) {
            long serviceEndTime = calcServiceEndForConsume(consumeDtoList);
            if (serviceEndTime > 0L) {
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
        if (employeeId <= 0L) {
            throw new ValidationException(("技师ID不允许为空"));
        }
        JsonResult<List<ConsumeDto>> jsonResult = financeClient.listNoEndByEmployeeId(userId, employeeId);
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("finance模块接口错误: " + jsonResult.getMessage());
        }
        return calcServiceEndForConsume(jsonResult.getData());
    }

    private long calcServiceEndForConsume(List<ConsumeDto> consumeDtoList) {
        return consumeDtoList.stream().map(item -> new BigDecimal(item.getQuantity())
                .multiply(new BigDecimal(item.getServiceTime()))
                .multiply(new BigDecimal(60))
                .add(new BigDecimal(item.getServiceBegin()))
                .setScale(0, RoundingMode.CEILING).longValue()).reduce(Long::max).orElse(0L);
    }

    public long getWaitTimeByEmployeeId(long userId, long employeeId, Long appointOrderCreatedAt) {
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

    private long calcWaitEmployeeAppointTime(long userId, List<AppointOrder> appointOrderList) {
        if (appointOrderList.size() == 0) {
            return 0;
        }
        List<WorkDto> projectList = new ArrayList<>();
        for (AppointOrder item : appointOrderList) {
            List<Map<String, Object>> projectInfoList = (List) JsonUtil.strToObj(item.getProjectContent(), ArrayList.class);
            projectList.addAll(projectInfoList.stream().map(stringObjectMap -> WorkDto.builder()
                    .projectId(commonService.objectToLong(stringObjectMap.get("project_id")))
                    .quantity(String.valueOf(stringObjectMap.get("quantity")))
                    .build()).collect(Collectors.toList()));
        }
        //获取项目数据
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoMapByIds(userId
                , projectList.stream().map(WorkDto::getProjectId).collect(Collectors.toList()), "获取项目数据失败");
        long appointTime = projectList.stream().map(dto -> {
            ProjectDto projectDto = projectDtoMap.get(dto.getProjectId());
            return new BigDecimal(projectDto.getServiceTime()).multiply(new BigDecimal(dto.getQuantity()))
                    .multiply(new BigDecimal(60))
                    .setScale(0, RoundingMode.DOWN).longValue();
        }).reduce(0L, (a, b) -> new BigDecimal(a).add(new BigDecimal(b)).setScale(0, RoundingMode.DOWN).longValue());
        return appointTime + 5 * 60 * appointOrderList.size();
    }

    public Map<String, Object> deviceNoticeForAppointOrderManual(long userId, String employeeIds) {
        if (StringUtils.isEmpty(employeeIds)) {
            throw new ValidationException("技师ID不允许为空");
        }
        List<Long> employeeIdList;
        try {
            List<Object> employeeIdListObject = (List) JsonUtil.strToObj(employeeIds, ArrayList.class);
            employeeIdList = employeeIdListObject.stream().map(item -> commonService.objectToLong(item))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new ValidationException("技师ID不合法");
        }
        if (employeeIdList.size() == 0) {
            throw new ValidationException("技师ID不允许为空");
        }
        if (employeeIdList.size() != new HashSet<>(employeeIdList).size()) {
            throw new ValidationException("技师ID不允许重复");
        }
        Map<String, Object> resMap = new HashMap<>();
        List<EmployeeInfoDto> employeeInfoDtoList = commonService.findEmployeeInfoDtoListByIds(userId, employeeIdList, "获取技师数据失败");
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
        for (EmployeeInfoDto dto : employeeInfoDtoListWork) {
            if (!employeeStatusMap.containsKey(dto.getEmployeeId())) {
                continue;
            }
            EmployeeStatus employeeStatus = employeeStatusMap.get(dto.getEmployeeId());
            if (employeeStatus.getBookingStatus() == 20) {
                noticeData.add("养生师" + dto.getNumber() + "当前为预约状态");
                continue;
            }
            if (employeeStatus.getAttendanceStatus() != 10) {
                noticeData.add("养生师" + dto.getNumber() + "当前为" + (employeeStatus.getAttendanceStatus() == 20 ? "加班" : "休息") + "状态");
                continue;
            }
            if (employeeStatus.getOperationStatus() == 30) {
                noticeData.add("养生师" + dto.getNumber() + "当前为暂停状态");
                continue;
            }
            if (employeeStatus.getOperationStatus() == 20) {
                JsonResult<List<ConsumeDto>> jsonResult = financeClient.listNoEndByEmployeeId(userId, dto.getEmployeeId());
                if (!jsonResult.isSuccess()) {
                    throw new RuntimeException("finance模块接口错误: " + jsonResult.getMessage());
                }
                if (jsonResult.getData().size() > 0) {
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
            if (employeeStatus.getAppointOrderStatus() == 20) {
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
}
