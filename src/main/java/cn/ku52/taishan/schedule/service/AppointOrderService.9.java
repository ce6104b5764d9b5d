package cn.ku52.taishan.schedule.service;

import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.EmployeeInnerDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.client.FinanceClient;
import cn.ku52.taishan.finance.dto.ConsumeDto;
import cn.ku52.taishan.schedule.dto.AppointOrderDto;
import cn.ku52.taishan.schedule.dto.AppointOrderList;
import cn.ku52.taishan.schedule.dto.AppointOrderSearch;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerDto;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerSearch;
import cn.ku52.taishan.schedule.mapper.AppointConsumeMapper;
import cn.ku52.taishan.schedule.mapper.AppointOrderMapper;
import cn.ku52.taishan.schedule.mapper.ExpectAppointMapper;
import cn.ku52.taishan.schedule.model.AppointConsume;
import cn.ku52.taishan.schedule.model.AppointOrder;
import cn.ku52.taishan.schedule.model.ExpectAppoint;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.springframework.util.StringUtils;

@Service
public class AppointOrderService {
    @Resource
    AppointOrderMapper appointOrderMapper;

    @Autowired
    ModelMapper modelMapper;

    @Resource
    ExpectAppointMapper expectAppointMapper;

    @Autowired
    BasicClient basicClient;

    @Autowired
    CommonService commonService;

    @Resource
    AppointConsumeMapper appointConsumeMapper;

    @Autowired
    FinanceClient financeClient;

    /**
     * 分页列表。 注意这里面 2个状态字段变换
     *
     * @param request 搜索条件
     * @return 列表
     */
    public AppointOrderList pageList(AppointOrderSearch request) {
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

        List<AppointOrderDto> list = appointOrderMapper.findAll(request).stream().map(code -> {
            return modelMapper.map(code, AppointOrderDto.class);
        }).collect(Collectors.toList());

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
        List<AppointOrderDto> cancelList = list.stream().filter(item -> item.getStatus() == 30).collect(Collectors.toList());
        if (cancelList.size() > 0) {
            // 取消人员信息
            List<Long> cancelEmployeeIds = cancelList.stream().map(AppointOrderDto::getCancelEmployeeId).distinct().collect(Collectors.toList());
            Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(request.getUser_id(), cancelEmployeeIds, "获取取消人员信息失败");
            // 取消房间信息
            List<Long> roomIds = cancelList.stream().filter(item -> item.getCancelSource() == 30).map(AppointOrderDto::getCancelPosition).distinct().collect(Collectors.toList());
            Map<Long, RoomInnerDto> roomInnerDtoMap = commonService.findRoomDtoMapByIds(request.getUser_id(), roomIds, "获取房间信息失败");
            for (AppointOrderDto appointOrderDto : list) {
                if (appointOrderDto.getStatus() != 30) continue;
                appointOrderDto.setCancelTimeStr(commonService.longToDateStr("yyyy-MM-dd HH:mm:ss", appointOrderDto.getUpdatedAt()));
                if (employeeInfoDtoMap.containsKey(appointOrderDto.getCancelEmployeeId())) {
                    appointOrderDto.setCancelEmployeeStr(employeeInfoDtoMap.get(appointOrderDto.getCancelEmployeeId()).getName());
                }
                if (appointOrderDto.getCancelSource() != 30) {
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

            item.setStatusOrigin(item.getStatus());
            if (item.getStatusOrigin() == 20) {
                item.setStatus(10);
            } else if (item.getStatusOrigin() == 30) {
                item.setStatus(50);
            } else if (item.getEmployeeId() != 0 && item.getStatusOrigin() == 10) {
                item.setStatus(20);
            } else if (item.getExpectEmployeeId() != 0 && item.getEmployeeId() == 0 && item.getStatusOrigin() == 10) {
                item.setStatus(30);
            } else if (item.getExpectEmployeeId() == 0 && item.getEmployeeId() == 0 && item.getStatusOrigin() == 10) {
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
        List<String> appointIds = list.stream().filter(item -> item.getStatusOrigin() == 20).map(AppointOrderDto::getId).distinct().collect(Collectors.toList());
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
                if (item.getStatusOrigin() == 20 && appointConsumeMap.containsKey(item.getId())) {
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
        if (userId <= 0 || StringUtils.isEmpty(id)) return null;

        AppointOrder appointOrder = appointOrderMapper.findOneByIdAndUserId(userId, id);
        if (appointOrder == null) return null;

        return modelMapper.map(appointOrder, AppointOrderInnerDto.class);
    }

    public List<AppointOrderInnerDto> findByIds(long userId, List<String> ids) {
        if (ids.size() == 0) return new ArrayList<>();

        return appointOrderMapper.findListByIdsAndUserId(userId, ids).stream().map(item -> {
            return modelMapper.map(item, AppointOrderInnerDto.class);
        }).collect(Collectors.toList());
    }

    public List<AppointOrderInnerDto> listForInner(AppointOrderInnerSearch request) {
        if (request.getPageSize() > 100 || request.getPageSize() <= 0) {
            throw new ValidationException("返回的数据条数只能是1~100");
        }
        if (request.getUserId() <= 0) {
            throw new ValidationException("门店ID不合法");
        }

        request.setEmployee(1);
        request.setEmployeeTimeDuration(1);
        request.setType(1);

        return appointOrderMapper.listForInner(request).stream().map(code -> {
            return modelMapper.map(code, AppointOrderInnerDto.class);
        }).collect(Collectors.toList());
    }

    public List<Map<String, Object>> tvListForRoom(long userId) {
        return appointOrderMapper.findLimitListByUserId(userId);
    }

    public List<Map<String, Object>> tvCancelList(long userId) {
        long time = Instant.now().getEpochSecond() - 180;
        List<AppointOrder> appointOrderList = appointOrderMapper.findCancelListByUserId(userId, time);
        if (appointOrderList.size() == 0) {
            return new ArrayList<>();
        }
        Map<Long, String> tagMap = commonService.dictionaryFindValuesByIds(userId, appointOrderList.stream().map(AppointOrder::getEmployeeTagId).collect(Collectors.toList()), "获取技师标签数据失败");
        List<Long> operatorIds = appointOrderList.stream().map(AppointOrder::getOperator).filter(item -> item > 0).distinct().collect(Collectors.toList());
        Map<Long, EmployeeInnerDto> operatorMap = new HashMap<>();
        if (operatorIds.size() > 0) {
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
                map.put("operator_string", operatorMap.get(appointOrder.getOperator()).getUsername());
            } else {
                map.put("operator_string", "ID: " + appointOrder.getOperator());
            }
            map.put("employee_tag_string", tagMap.getOrDefault(appointOrder.getEmployeeTagId(), ""));
            map.put("employee_sex_string", BasicConstant.EMPLOYEE_SEX_NAME_ALIAS.getOrDefault(appointOrder.getEmployeeSex(), ""));
            return map;
        }).collect(Collectors.toList());
    }
}
