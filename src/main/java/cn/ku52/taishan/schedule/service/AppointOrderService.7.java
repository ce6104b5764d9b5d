package cn.ku52.taishan.schedule.service;

import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.schedule.dto.AppointOrderCreateRequest;
import cn.ku52.taishan.schedule.mapper.AppointOrderMapper;
import cn.ku52.taishan.schedule.mapper.EmployeeStatusMapper;
import cn.ku52.taishan.schedule.model.AppointOrder;
import cn.ku52.taishan.schedule.model.EmployeeStatus;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class AppointOrderService {

    @Resource
    EmployeeStatusMapper employeeStatusMapper;
    @Resource
    AppointOrderMapper appointOrderMapper;
    @Autowired
    BasicClient basicClient;
    @Autowired
    CommonService commonService;
    @Autowired
    TransferCommonService transferCommonService;

    /**
     * 自动产生排钟数据并保存
     *
     * @param operator 操作人
     * @param data     POST json
     * @return batchId 排钟数据批次ID
     */
    public String autoCreateInner(Operator operator, String data) {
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
            appointOrderList.get(i).setCreateSource(10);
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
        AppointOrderCreateRequest request = (AppointOrderCreateRequest) JsonUtil.strToObj(data, AppointOrderCreateRequest.class);
        // 校验房间号
        if (StringUtils.isEmpty(request.getRoomId())) {
            throw new ValidationException("请传递房间ID参数[roomId]");
        }
        try {
            Long.parseLong(request.getRoomId());
        } catch (Exception e) {
            throw new ValidationException("房间ID不合法[roomId]");
        }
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
        if (employeeInfoRes.getData().size() == 0) {
            throw new ValidationException("技师不存在 ID: " + new ArrayList<>(employeeIds).get(0));
        }
        if (employeeInfoRes.getData().size() != new HashSet<>(employeeIds).size()) {
            Set<Long> employeeInfoResIds = employeeInfoRes.getData().stream().map(EmployeeInfoDto::getEmployeeId).collect(Collectors.toSet());
            long errorEmployeeInfoId = employeeIds.stream().filter(item -> !employeeInfoResIds.contains(item)).limit(1).collect(Collectors.toList()).get(0);
            throw new ValidationException("技师不存在 ID: " + errorEmployeeInfoId);
        }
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
        for (Map<String, Object> map : request.getEmployeeInfoList()) {
            long employeeId = Long.parseLong((String) map.get("employee_id"));
            long tagId = commonService.objectToLong(map.get("tag_id"));
            int clockType = Integer.parseInt((String) map.get("clock_type"));
            if (!employeeInfoDtoMap.containsKey(employeeId)) {
                throw new RuntimeException("技师不存在");
            }
            EmployeeInfoDto employeeInfoDto = employeeInfoDtoMap.get(employeeId);
            if (employeeInfoDto.getTagIds() == null || !employeeInfoDto.getTagIds().contains(tagId)) {
                throw new RuntimeException("技师: " + employeeInfoDto.getName() + " 标签信息有误");
            }
            AppointOrder appointOrder = AppointOrder.builder()
                    .man(Integer.parseInt(request.getCustomerManQuantity()))
                    .operator(operator.getEmployeeId())
                    .type(10)
                    .roomId(roomResult.getData().getId())
                    .roomName(roomResult.getData().getName())
                    .roomNumber(roomResult.getData().getNumber())
                    .status(10)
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
            if (order.getClockType() == 40) { // 点钟
                // 上下班
                if (employeeStatus.getAttendanceStatus() == 30) {
                    String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3280L);
                    int rule = Integer.parseInt(dictionaryRes);
                    if (rule == 2) {
                        throw new RuntimeException("休息技师不可以排点钟");
                    }
                } else if (employeeStatus.getAttendanceStatus() == 20) {
                    String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3310L);
                    int rule = Integer.parseInt(dictionaryRes);
                    if (rule == 2) {
                        throw new RuntimeException("加班技师不可以排点钟");
                    }
                }
                // 预约状态
                if (employeeStatus.getBookingStatus() == 20) {
                    String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3300L);
                    int rule = Integer.parseInt(dictionaryRes);
                    if (rule == 2) {
                        throw new RuntimeException("预约技师不可以排点钟");
                    }
                }
                // 营业状态
                if (employeeStatus.getOperationStatus() == 30) {
                    String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3290L);
                    int rule = Integer.parseInt(dictionaryRes);
                    if (rule == 2) {
                        throw new RuntimeException("暂停技师不可以排点钟");
                    }
                }
            }
            String pendingData = appointOrderMapper.findIdByEmployeeId(order.getUserId(), order.getEmployeeId());
            if (pendingData != null) {
                String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 3690L);
                int rule = Integer.parseInt(dictionaryRes);
                if (rule == 2) { // 上钟路上不准排钟
                    throw new RuntimeException("技师正在上钟路上");
                }
                // 已经有排钟了，只能排点钟等待
                if (order.getClockType() != 40) {
                    throw new RuntimeException("技师名下已有排钟，只能排点钟等待");
                }
                continue;
            }
            if (employeeStatus.getOperationStatus() == 10) {
                order.setEmployeeTime(now);
            }
        }

        return appointOrderList;
    }
    
}
