package cn.ku52.taishan.schedule.service;
import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.schedule.dto.AppointOrderDeviceDto;
import cn.ku52.taishan.schedule.dto.AppointOrderForHomeDto;
import cn.ku52.taishan.schedule.dto.AppointOrderHandEmployeeDto;
import cn.ku52.taishan.schedule.dto.OrderUpdateStatusAndInsertRequest;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerDto;
import cn.ku52.taishan.schedule.mapper.AppointConsumeMapper;
import cn.ku52.taishan.schedule.mapper.AppointOrderMapper;
import cn.ku52.taishan.schedule.mapper.ExpectAppointMapper;
import cn.ku52.taishan.schedule.model.AppointConsume;
import cn.ku52.taishan.schedule.model.AppointOrder;
import cn.ku52.taishan.schedule.model.ExpectAppoint;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class AppointOrderService
{
    @Resource
    AppointOrderMapper appointOrderMapper;

    @Autowired
    ModelMapper modelMapper;

    @Resource
    ExpectAppointMapper expectAppointMapper;

    @Autowired
    BasicClient basicClient;

    @Autowired
    EmployeeStatusService employeeStatusService;

    @Autowired
    CommonService commonService;

    @Resource
    AppointConsumeMapper appointConsumeMapper;

    public List<AppointOrderForHomeDto> deviceAppointOrderForHome(long userId)
    {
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
            dto.setClockTypeStr(BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(dto.getClockType()).substring(0, 1));
            dto.setSexStr(BasicConstant.EMPLOYEE_SEX_NAME_ALIAS.getOrDefault(dto.getEmployeeSex(), ""));
            if (dto.getEmployeeId() > 0 && dto.getEmployeeTime() > 0) {
                dto.setTime(dto.getEmployeeTime());
            } else {
                dto.setTime(dto.getCreatedAt());
            }
            dto.setProjectList(JsonUtil.strToObj(dto.getProjectContent(), ArrayList.class));
            long waitPerson = appointOrderList.stream()
                    .filter(item -> new BigInteger(item.getId()).compareTo(new BigInteger(dto.getId())) < 0)
                    .filter(item -> item.getEmployeeId() == dto.getEmployeeId())
                    .count();
            dto.setWaitPerson(waitPerson);
            if (dto.getType() == 20) {
                dto.setCheckAuto(1);
            } else {
                dto.setCheckAuto(2);
            }
        }
        List<String> appointOrderIds = appointOrderList.stream().filter(item -> item.getEmployeeId() == 0).map(AppointOrderForHomeDto::getId).collect(Collectors.toList());
        if (appointOrderIds.size() == 0) {
            return appointOrderList;
        }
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
        AppointOrder appointOrder = appointOrderMapper.findOneByIdAndUserId(request.getUserId(), request.getId());
        if (appointOrder == null) {
            throw new DataNotExistException("排钟数据不存在");
        }
        if (appointOrder.getStatus() != 10) {
            throw new RuntimeException("该排钟数据不是待处理状态,不允许操作");
        }
        long now = Instant.now().getEpochSecond();
        int updateRes = appointOrderMapper.updateConfirmById(request.getId(), request.getServiceTime(), appointOrder.getVersion(), now);
        if (updateRes == 0) {
            throw new RuntimeException("操作失败");
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        long newVersion = appointOrder.getVersion() + 1;
        // 记录排钟修改数据
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", request.getUserId());
        transferMap.put("type", "appoint_order:update");
        transferMap.put("conditionData", JsonUtil.objToStr(appointOrder));
        appointOrder.setStatus(20);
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
        int insertRes = appointConsumeMapper.insertList(appointConsumeList);
        if (insertRes != appointConsumeList.size()) {
            throw new RuntimeException("操作失败");
        }
        employeeStatusUpdateAppointOrderStatus(request.getUserId(), appointOrder.getEmployeeId(), transferList);
        // 判断操作前:是否需要调整技师的状态
        String dictionary = commonService.dictionaryFindByTypeId(request.getUserId(), 3260L);
        if (Integer.parseInt(dictionary) != 1) {
            return transferList;
        }
        Map<String, Object> transferMap2 = employeeStatusService.updateBookingStatusNoBuEmployeeId(request.getUserId(), appointOrder.getEmployeeId());
        if (transferMap2.size() > 0) {
            transferList.add(transferMap2);
        }
        return transferList;
    }

    public List<AppointOrderHandEmployeeDto> handEmployee(Operator operator, String data)
    {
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
        return autoCreateInner(operator, data);
    }

}
