package cn.ku52.taishan.schedule.service;

import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.schedule.dto.AppointOrderAutoCreateRequest;
import cn.ku52.taishan.schedule.mapper.AppointOrderMapper;
import cn.ku52.taishan.schedule.mapper.AppointOrderRemarkMapper;
import cn.ku52.taishan.schedule.model.AppointOrder;
import cn.ku52.taishan.schedule.model.AppointOrderRemark;
import cn.ku52.taishan.schedule.model.ExpectAppoint;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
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
    AppointOrderMapper appointOrderMapper;
    @Autowired
    BasicClient basicClient;
    @Resource
    AppointOrderRemarkMapper appointOrderRemarkMapper;
    @Autowired
    CommonService commonService;
    @Autowired
    AssignService assignService;
    /**
     * 修改房间(以Map的形式存储修改数据对象)
     */
    public void changeRoomInner(AppointOrder appointOrder, long roomId, long employeeId, List<Map<String, Object>> transferList) {
        RoomInnerDto roomDto = commonService.findNormalRoomDtoById(appointOrder.getUserId(), roomId, "新房间异常[roomId]");
        long now = Instant.now().getEpochSecond();
        int res = appointOrderMapper.updateRoomIdById(appointOrder.getId(), roomDto.getId(), roomDto.getNumber(), roomDto.getName(), appointOrder.getVersion(), now);
        if (res == 0) {
            throw new RuntimeException("修改失败");
        }
        long oldRoomId = appointOrder.getRoomId();
        // 记录同步数据
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", appointOrder.getUserId());
        transferMap.put("type", "appoint_order:update");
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
                    .type(10)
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
            throw new ValidationException("房间ID不允许为空[roomId]");
        }
        try {
            Long.parseLong(request.getRoomId());
        } catch (Exception e) {
            throw new ValidationException("房间ID不合法[roomId]");
        }
        Set<Long> projectIds = new HashSet<>();
        Set<Long> tagIds = new HashSet<>();
        // 处理项目数据校验
        if (request.getProjectInfoList() == null || request.getProjectInfoList().size() == 0) {
            throw new ValidationException("请传递项目数据参数[projectInfoList]");
        }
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
            if (quantity <= 0) {
                throw new ValidationException("技师数量不合法[quantity]");
            }
            String arrangeEmployeeSetValue = map.get("sex") + map.get("tag_id").toString();
            if (arrangeEmployeeSet.contains(arrangeEmployeeSetValue)) {
                throw new ValidationException("技师需求数据不合法[arrangeEmployeeList]");
            }
            long tagId = Long.parseLong(map.get("tag_id").toString());
            tagIds.add(tagId);
            arrangeEmployeeSet.add(arrangeEmployeeSetValue);
        }
        commonService.checkStringPeopleQuantity(request.getCustomerManQuantity(), "男客人数不合法[customerManQuantity]");
        commonService.checkStringPeopleQuantity(request.getCustomerWomanQuantity(), "女客人数不合法[customerWomanQuantity]");
        // 获取项目数据
        Map<Long, ProjectDto> projectDtoMap = commonService.findProjectDtoNormalMapByIds(userId, projectIds, "项目ID不合法");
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
        if (dictionaryRes.getData().size() != tagIds.size()) {
            throw new ValidationException("标签ID不合法");
        }
        // 构建项目数据
        List<Map<String, Object>> content = new ArrayList<>();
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
        if (list == null || list.size() == 0) {
            return;
        }
        List<AppointOrder> appointOrderList = list.stream().filter(item -> item.getEmployeeId() == 0L).collect(Collectors.toList());
        if (appointOrderList.size() == 0) {
            return;
        }
        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2610L);
        int autoCreateTime = Integer.parseInt(dictionaryRes);
        if (autoCreateTime < 0) {
            autoCreateTime = 0;
        }
        autoCreateTime = autoCreateTime * 60;
        long beginTime = Instant.now().getEpochSecond() + autoCreateTime;
        for (AppointOrder appointOrder : appointOrderList) {
            List<Map<String, Object>> projectInfoList = (List<Map<String, Object>>) JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);
            List<Long> projectIds = new ArrayList<>();
            projectInfoList.forEach(stringObjectMap -> {
                long projectId = commonService.objectToLong(stringObjectMap.get("project_id"));
                projectIds.add(projectId);
            });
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
        if (list == null || list.size() == 0) {
            return new HashMap<>();
        }
        // 未排钟
        List<AppointOrder> appointOrderList = list.stream().filter(item -> item.getEmployeeId() == 0L).collect(Collectors.toList());
        if (appointOrderList.size() == 0) {
            return new HashMap<>();
        }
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
            List<Map<String, Object>> projectInfoList = (List<Map<String, Object>>) JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);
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
            Map<String, Long> employeeInfo = assignService.findAllowExpectEmployee(userId, projectClockType, appointOrder.getEmployeeTagId(), appointOrder.getRoomId(), projectIds, appointOrder.getEmployeeSex(), beginTime, endTime, expectEmployeeIds);
            if (employeeInfo.isEmpty()) {
                continue;
            }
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
        changeEmployeeInner(operator, id, businessType);
    }
}
