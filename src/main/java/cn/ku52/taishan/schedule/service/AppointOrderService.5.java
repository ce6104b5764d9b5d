package cn.ku52.taishan.schedule.service;
import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.EmployeeInfoListDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.schedule.dto.AppointOrderAutoCreateRequest;
import cn.ku52.taishan.schedule.dto.AppointOrderCreateByRoomItemRequest;
import cn.ku52.taishan.schedule.dto.AppointOrderCreateByRoomRequest;
import cn.ku52.taishan.schedule.dto.EmployeeStatusDto;
import cn.ku52.taishan.schedule.dto.EmployeeTrendsDto;
import cn.ku52.taishan.schedule.mapper.AppointOrderMapper;
import cn.ku52.taishan.schedule.mapper.EmployeeStatusMapper;
import cn.ku52.taishan.schedule.model.AppointOrder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AppointOrderService {

    @Resource
    EmployeeStatusMapper employeeStatusMapper;
    @Resource
    AppointOrderMapper appointOrderMapper;

    @Autowired
    EmployeeService employeeService;
    @Autowired
    ModelMapper modelMapper;
    @Autowired
    BasicClient basicClient;
    @Autowired
    CommonService commonService;
    @Autowired
    TransferCommonService transferCommonService;

    /**
     * 包房创建排钟
     */
    public List<AppointOrder> createByRoomInner(Operator operator, long roomId, String data, int createSource, AppointOrder appointOrderOtherData) {

        /**
         * 预处理数据
         */
        // data转数组并检查
        List<AppointOrderCreateByRoomRequest> dataList;
        try {
            dataList = (List<AppointOrderCreateByRoomRequest>) JsonUtil.strToObj(data, ArrayList.class);
        } catch (Exception e) {
            throw new ValidationException("data不合法");
        }
        long now = Instant.now().getEpochSecond(); // 当前时间戳-秒

        List<Map<String, Object>> transferList = new ArrayList<>(); //用于收集数据, 新增
        Set<Long> tagIds = new HashSet<>();
        List<AppointOrder> list = new ArrayList<>();
        List<AppointOrder> createList = new ArrayList<>();
        for (Object object : dataList) {
            AppointOrderCreateByRoomRequest appointOrderCreateByRoomRequest = (AppointOrderCreateByRoomRequest) JsonUtil.strToObj(JsonUtil.objToStr(object), AppointOrderCreateByRoomRequest.class);
            if (tagIds.contains(appointOrderCreateByRoomRequest.getTag())) {
                throw new ValidationException("项目ID不允许重复 ID: " + appointOrderCreateByRoomRequest.getTag());
            }
            tagIds.add(appointOrderCreateByRoomRequest.getTag());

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
        if (createList.size() > 0) {
            List<Long> projectIds = createList.stream().map(appointOrder -> {
                List<Map<String, Object>> projectContentList = (List<Map<String, Object>>) JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);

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
        if (operator.getEmployeeId() > 0) {
            EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoDtoById(operator.getUserId(), operator.getEmployeeId(), "获取当前登录人数据失败");
            if (employeeInfoDto.getSell() == 20L) {
                haveSellEmployeeId = true;
            }
        }
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setBatchId(batchId);
            list.get(i).setAppointSort(commonService.combineIntToLong(now, i + 1));
            if (haveSellEmployeeId) {
                list.get(i).setSellEmployeeId(operator.getEmployeeId());
            }
        }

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
            item.setCreateSource(createSource);
        });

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
        String tagIdStr = appointOrderCreateByRoomRequest.getTag() + "";
        String roomIdStr = roomId + "";

        // 检查数据
        Set<Long> projectIds = new HashSet<>();
        List<AppointOrder> list = new ArrayList<>();
        for (AppointOrderCreateByRoomItemRequest item : appointOrderCreateByRoomRequest.getProjectInfoList()) {
            if (projectIds.contains(item.getProject_id())) {
                throw new ValidationException("项目ID不允许重复 ID: " + item.getProject_id());
            }
            projectIds.add(item.getProject_id());

            final String projectId = item.getProject_id() + "";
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
                    put("sex", 1);
                }});
            }
            if (item.getWoman_quantity() != 0) {
                arrangeEmployeeList.add(new HashMap<String, Object>() {{
                    put("tag_id", tagIdStr);
                    put("quantity", item.getWoman_quantity() + "");
                    put("sex", 2);
                }});
            }
            if (item.getAll_quantity() != 0) {
                arrangeEmployeeList.add(new HashMap<String, Object>() {{
                    put("tag_id", tagIdStr);
                    put("quantity", item.getAll_quantity() + "");
                    put("sex", 3);
                }});
            }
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
        AppointOrderAutoCreateRequest request = (AppointOrderAutoCreateRequest) JsonUtil.strToObj(data, AppointOrderAutoCreateRequest.class);
        String projectContent = autoCreateCheckData(operator.getUserId(), request);

        // 检查房间
        RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoById(operator.getUserId(), Long.parseLong(request.getRoomId()), "房间状态不合法");

        // 生成数据
        List<AppointOrder> appointOrderList = new ArrayList<>();
        long now = Instant.now().getEpochSecond(); // 当前时间戳-秒
        for (Map<String, Object> map : request.getArrangeEmployeeList()) {
            int quantity = Integer.parseInt(String.valueOf(map.get("quantity")));
            long tagId = commonService.objectToLong(map.get("tag_id"));
            int sex = (int) map.get("sex");
            for (int i = quantity; i > 0; i--) {
                AppointOrder appointOrder = AppointOrder.builder()
                        .man(Integer.parseInt(request.getCustomerManQuantity()))
                        .operator(operator.getEmployeeId())
                        .projectContent(projectContent)
                        .type(20)
                        .roomId(roomInnerDto.getId())
                        .roomName(roomInnerDto.getName())
                        .roomNumber(roomInnerDto.getNumber())
                        .status(10)
                        .userId(operator.getUserId())
                        .woman(Integer.parseInt(request.getCustomerWomanQuantity()))
                        .employeeTagId(tagId)
                        .employeeSex(sex)
                        .employeeNumber("")
                        .employeeName("")
                        .employeeId(0L)
                        .clockType(10)
                        .version(0L)
                        .sort(0)
                        .remark("")
                        .source(0L)
                        .createdAt(now)
                        .updatedAt(now)
                        .build();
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
        String tagIdStr = appointOrderCreateByRoomRequest.getTag() + "";
        String roomIdStr = roomId + "";

        // 检查数据
        List<AppointOrder> list = new ArrayList<>();
        for (AppointOrderCreateByRoomItemRequest item : appointOrderCreateByRoomRequest.getProjectInfoList()) {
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
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        if (jsonResult.getData().size() == 0) {
            return new ArrayList<>();
        }

        // 批量获取工作状态 并 按技师聚合
        List<EmployeeInfoListDto> list = jsonResult.getData();
        Map<Long, List<EmployeeStatusDto>> employeeStatusDtoMap = employeeStatusMapper.findListByEmployeeIds(operator.getUserId(), list.stream().map(EmployeeInfoListDto::getEmployeeId).collect(Collectors.toList())).stream().map(item -> (EmployeeStatusDto) modelMapper.map(item, EmployeeStatusDto.class)).collect(Collectors.groupingBy(EmployeeStatusDto::getEmployeeId));

        // 获取字段对应的字典
        Map<Long, String> starLevelMap = commonService.dictionaryFindValuesByIds(operator.getUserId(), list.stream().map(EmployeeInfoListDto::getStarLevel).collect(Collectors.toList()), "获取技师星级数据失败");

        return list.stream().map(item -> {
            Map<String, Object> map = (Map<String, Object>) JsonUtil.strToObj(JsonUtil.objToStr(item), HashMap.class);

            if (employeeStatusDtoMap.containsKey(item.getEmployeeId())) {
                List<EmployeeStatusDto> employeeStatusDtos = employeeStatusDtoMap.get(item.getEmployeeId());
                if (employeeStatusDtos.size() != 1) {
                    throw new RuntimeException("技师工作状态有误");
                }
                map.put("status_list", employeeStatusDtos.get(0));
            } else {
                map.put("status_list", new ArrayList<>());
            }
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
            EmployeeTrendsDto employeeTrendsDto = employeeTrendsDtoMap.get(item.getEmployeeId());
            Map<String, Object> map = (Map<String, Object>) JsonUtil.strToObj(JsonUtil.objToStr(item), HashMap.class);
            map.put("tag_sort_clock_list", employeeTrendsDto.getTagSortClockList());
            map.put("status_list", employeeTrendsDto.getStatusList());
            map.put("employee_clock_info", employeeTrendsDto.getEmployeeClockInfo());
            map.put("employee_normal_clock_info", employeeTrendsDto.getEmployeeNormalClockInfo());
            map.put("original_arrange_info", employeeTrendsDto.getOriginalArrangeInfo());
            return map;
        }).collect(Collectors.toList());
    }
}
