package cn.ku52.taishan.schedule.service;
import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.schedule.dto.AppointOrderBeforeCreateV3Dto;
import cn.ku52.taishan.schedule.dto.AppointOrderCreateByRoomRequest;
import cn.ku52.taishan.schedule.dto.AppointOrderPadInfoForCreateByRoomRequest;
import cn.ku52.taishan.schedule.dto.OrderInfoForCreateByRoomDto;
import cn.ku52.taishan.schedule.mapper.AppointOrderMapper;
import cn.ku52.taishan.schedule.mapper.AppointSkipMapper;
import cn.ku52.taishan.schedule.model.AppointOrder;
import cn.ku52.taishan.schedule.model.AppointSkip;
import cn.ku52.taishan.schedule.model.ExpectAppoint;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class AppointOrderService {
    @Resource
    AppointSkipMapper appointSkipMapper;
    @Resource
    AppointOrderMapper appointOrderMapper;
    @Autowired
    CommonService commonService;
    @Autowired
    TransferCommonService transferCommonService;
    @Transactional(rollbackFor = Exception.class)
    public boolean deviceNextForAppointCreate(Operator operator, Long roomId, Long employeeId) {
        if (employeeId == null) {
            throw new ValidationException("技师ID不允许为空");
        }
        if (employeeId <= 0L) {
            throw new ValidationException("技师ID不合法");
        }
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
            if (item.getType() == 0x14) {
                if (dto.getEmployeeId() != 0) {
                    dto.setDesc("立即安排");
                    EmployeeInfoDto employeeInfoDto = employeeDtoMap.get(item.getEmployeeId());
                    dto.setEmployee(employeeInfoDto.getNumber() + " " + employeeInfoDto.getName() + " (" + tagMap.get(item.getEmployeeTagId()) + ")");
                } else if (expectAppoint != null) {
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
                appointOrderNotEmployeeList.get(i).setAppointSort(commonService.combineIntToLong(now, i + 1));
            }
            expectAppointMap.putAll(handleExpectAppoint(operator.getUserId(), appointOrderNotEmployeeList, excludeEmployeeIds));
        }
        return appointOrderList;
    }
    public List<OrderInfoForCreateByRoomDto> infoForCreateByRoom(Operator operator, long roomId, String data) {
        Map<String, ExpectAppoint> expectAppointMap = new HashMap<>();
        long now = Instant.now().getEpochSecond();
        List<AppointOrder> appointOrderList = infoForCreateByRoomInner(operator, roomId, data, expectAppointMap);
        Map<Long, String> tagMap = commonService.dictionaryFindNormalValuesByIds(operator.getUserId(), appointOrderList.stream().map(AppointOrder::getEmployeeTagId).collect(Collectors.toList()), "获取标签失败");
        List<Long> employeeIds = expectAppointMap.values().stream().map(ExpectAppoint::getEmployeeId).collect(Collectors.toList());
        employeeIds.addAll(appointOrderList.stream()
                .filter(appointOrder1 -> appointOrder1.getType() == 0x14 && appointOrder1.getEmployeeId() > 0)
                .map(AppointOrder::getEmployeeId).collect(Collectors.toList())
        );
        Map<Long, EmployeeInfoDto> employeeDtoMap = commonService.findEmployeeInfoDtoMapByIds(operator.getUserId(), employeeIds, "获取技师数据失败");
        List<OrderInfoForCreateByRoomDto> list = new ArrayList<>();
        for (AppointOrder appointOrder : appointOrderList) {
            List<Map<String, Object>> projectInfoList = JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);
            String projectName = projectInfoList.stream().map(item -> (String) item.get("project_name")).collect(Collectors.joining(","));
            if (appointOrder.getType() == 0x0A) {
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
        createByRoomInner(operator, request.getRoomId(), data, 20, AppointOrder.builder().remark(request.getRemark())
                .source(request.getSource())
                .man(request.getCustomerManQuantity())
                .woman(request.getCustomerWomanQuantity())
                .build());
    }
    @Transactional(rollbackFor = Exception.class)
    public List<String> deviceCreateByRoom(Operator operator, Long roomId, String projectInfo, Integer createSource) {
        if (createSource != null) {
            if (createSource != 10 && createSource != 20) {
                throw new RuntimeException("排钟源不合法[createSource]");
            }
        } else {
            createSource = 30;
        }
        long roomIdEnd = deviceFindHandId(operator.getUserId(), roomId);
        int createSourceEnd = 30;
        if (createSource == 20) {
            createSourceEnd = 40;
        }
        List<AppointOrder> list = createByRoomInner(operator, roomIdEnd, projectInfo, createSourceEnd, null);
        return list.stream().map(AppointOrder::getId).collect(Collectors.toList());
    }
    private long deviceFindHandId(long userId, Long roomId) {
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
        createByRoomInner(operator, roomId, data, 10, null);
    }
}
