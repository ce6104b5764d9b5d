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
import cn.ku52.taishan.schedule.dto.AppointOrderForEmployeeDto;
import cn.ku52.taishan.schedule.dto.AppointOrderListFromFrontDto;
import cn.ku52.taishan.schedule.dto.AppointOrderListFromFrontSearch;
import cn.ku52.taishan.schedule.dto.BookingInfoForManualDto;
import cn.ku52.taishan.schedule.dto.EmployeeBookingDto;
import cn.ku52.taishan.schedule.dto.EmployeeInfoForManualDto;
import cn.ku52.taishan.schedule.dto.ExpectAppointDto;
import cn.ku52.taishan.schedule.dto.LastEndConsumeDto;
import cn.ku52.taishan.schedule.mapper.AppointOrderMapper;
import cn.ku52.taishan.schedule.mapper.ExpectAppointMapper;
import cn.ku52.taishan.schedule.model.AppointOrder;
import cn.ku52.taishan.schedule.model.ExpectAppoint;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

    @Autowired
    FinanceClient financeClient;

    @Autowired
    EmployeeBookingService employeeBookingService;

    public List<AppointOrderListFromFrontDto> listFromFront(AppointOrderListFromFrontSearch request) {
        // type 为 2 时，返回的数据条数只能是 1~50
        if (request.getType() == 2 && (request.getLimit() > 50 || request.getLimit() <= 0)) {
            throw new ValidationException("返回的数据条数只能是1~50");
        }
        List<AppointOrderListFromFrontDto> list = appointOrderMapper.listFromFront(request)
                .stream()
                .map(code -> modelMapper.map(code, AppointOrderListFromFrontDto.class))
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

    public String lockKey(long userId) {
        return "appoint_order:"+userId;
    }
}
