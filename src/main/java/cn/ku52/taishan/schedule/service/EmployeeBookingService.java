/*
 * Manages technician bookings for a tenant identified by userId. It creates bookings from PC or
 * pad input, moves pending bookings to cancelled or arrived-at-store, and builds read views for a
 * pad list, a TV screen and an info panel. Most entry points first read dictionary entry 4720
 * through CommonService and continue only when it parses to 2; tvNow stops only on 1. Each write
 * goes through EmployeeBookingMapper and is then recorded through TransferCommonService as a
 * TransferDto that holds the row before the change, the row after it and the changed columns.
 * padCreate turns loose date and time input into a strict string with checkAndAssembleBookingTime,
 * then hands a JSON payload to create. handleBookingForDevice applies a batch of cancel and store
 * actions in one transaction.
 */
package cn.ku52.taishan.schedule.service;

import cn.hutool.core.date.DateUtil;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.dto.TransferDto;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.common.util.SnowUtil;
import cn.ku52.taishan.schedule.dto.EmployeeBookingDto;
import cn.ku52.taishan.schedule.dto.EmployeeBookingInfoDto;
import cn.ku52.taishan.schedule.dto.EmployeeBookingPadList;
import cn.ku52.taishan.schedule.dto.EmployeeBookingPadListDto;
import cn.ku52.taishan.schedule.dto.EmployeeBookingPadSearch;
import cn.ku52.taishan.schedule.dto.EmployeeBookingTvNowDto;
import cn.ku52.taishan.schedule.mapper.EmployeeBookingMapper;
import cn.ku52.taishan.schedule.model.EmployeeBooking;
import cn.ku52.taishan.schedule.model.EmployeeStatus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * A Spring singleton whose fields are all injected collaborators, so concurrent calls share no
 * per-request state through them.
 */
@Service
public class EmployeeBookingService {
    @Resource
    EmployeeBookingMapper employeeBookingMapper;

    /**
     * Its boolean task(employeeId, code) result decides the permission checks in cancel, toStore
     * and padCreate.
     */
    @Autowired
    GateService gateService;

    @Autowired
    EmployeeStatusService employeeStatusService;
    @Autowired
    EmployeeBookingService employeeBookingService;

    @Autowired
    TransferCommonService transferCommonService;

    @Autowired
    ModelMapper modelMapper;

    /**
     * Supplies dictionary values by type id, the current time string, epoch-second formatting and
     * employee lookups used by every method here.
     */
    @Autowired
    CommonService commonService;

    /**
     * Cancels one pending booking. When canPc is true the pad permission checks are skipped.
     * Otherwise the caller passes with gate code 140014, or with code 140015 if they also created
     * the booking. Because rollbackFor is Exception, any exception thrown here, checked or not,
     * rolls back both the update and the transfer record.
     */
    @Transactional(rollbackFor = Exception.class)
    public void cancel(Operator operator, long id, boolean canPc) {
        String versionConfig = commonService.dictionaryFindByTypeId(operator.getUserId(), 4720L);
        if (Integer.parseInt(versionConfig) != 2) {
            throw new RuntimeException("非新版预约，不可操作");
        }
        if (id <= 0) {
            throw new ValidationException("ID不允许为空");
        }

        EmployeeBooking employeeBooking = employeeBookingMapper.findOneById(operator.getUserId(), id);
        if (employeeBooking == null) {
            throw new DataNotExistException("技师预约数据不存在");
        }

        if (!canPc) {
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 140014L);
            if (!task) {
                // The booking's operator is the employee id that create stored as its creator, so
                // without 140014 only the creator can cancel, and only if they also hold 140015.
                if (employeeBooking.getOperator() != operator.getEmployeeId()) {
                    throw new RuntimeException("您没有取消技师预约的权限");
                }
                task = gateService.task(AuthContext.getOperator().getEmployeeId(), 140015L);
                if (!task) {
                    throw new RuntimeException("您没有取消技师预约的权限");
                }
            }
        }

        // Only pending bookings can move; a cancelled or arrived booking is rejected before any
        // write.
        if (employeeBooking.getStatus() != EmployeeBooking.STATUS_PENDING) {
            throw new RuntimeException("该数据不是待处理的状态,不允许操作");
        }
        String dateStr = commonService.getNowDateStr();
        long now = Instant.now().getEpochSecond();
        // The booking is marked cancelled with the cancelling employee and the epoch-second time.
        // Zero affected rows becomes an exception, which rolls the transaction back.
        int res = employeeBookingMapper.cancelById(operator.getUserId(), employeeBooking.getId(), dateStr, operator.getEmployeeId(), now);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
        List<TransferDto> transferDtoList = new ArrayList<>();
        // conditionData is serialized before the setters below run, so it captures the row as it
        // was before the cancel. Moving the setters above this call would make it identical to
        // data.
        TransferDto transferDto = TransferDto.builder()
                .userId(operator.getUserId())
                .type("employee_booking:update")
                .conditionData(JsonUtil.objToStr(employeeBooking))
                .build();
        employeeBooking.setStatus(EmployeeBooking.STATUS_CANCEL);
        employeeBooking.setCancelEmployeeId(operator.getEmployeeId());
        employeeBooking.setCancelAt(now);
        employeeBooking.setUpdatedAt(dateStr);
        transferDto.setData(JsonUtil.objToStr(employeeBooking));
        // modifyData carries only the four columns that cancelById changes, keyed by their column
        // names.
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("status", employeeBooking.getStatus());
            put("cancel_employee_id", employeeBooking.getCancelEmployeeId());
            put("cancel_at", employeeBooking.getCancelAt());
            put("updated_at", employeeBooking.getUpdatedAt());
        }};
        transferDto.setModifyData(JsonUtil.objToStr(modifyData));
        // The list holds one record, and the tag passed with it depends on canPc, so PC and pad
        // cancels are logged under different names.
        transferDtoList.add(transferDto);
        // 记录异动表
        transferCommonService.insertListByDto(transferDtoList,
                canPc ? "employee_booking:cancel_pc" : "employee_booking:cancel_pad");
    }

    /**
     * Returns one technician's bookings whose booking time is later than one hour ago. When the
     * 4720 value is not 2 it returns an empty list instead of throwing, and it does so before the
     * id check, so a bad employeeId only throws when the value is 2.
     */
    public List<EmployeeBookingDto> findListByEmployeeId(long userId, long employeeId) {
        String versionConfig = commonService.dictionaryFindByTypeId(userId, 4720L);
        if (Integer.parseInt(versionConfig) != 2) {
            return new ArrayList<>();
        }
        if (employeeId <= 0) {
            throw new ValidationException("技师ID不允许为空");
        }
        // 取预约时间在一小时前之后的数据
        long time = Instant.now().getEpochSecond() - 60 * 60;
        // For example, at epoch second 100000 the cutoff is 96400. Each row is mapped to a DTO
        // with its id as a string, and the peek then adds a "MM/dd HH:mm" label built from the
        // epoch-second booking time.
        return employeeBookingMapper.findListByEmployeeIdAndBookingTime(userId, employeeId, time).stream()
                .map((item) -> {
                    EmployeeBookingDto employeeBookingDto = modelMapper.map(item, EmployeeBookingDto.class);
                    employeeBookingDto.setId(String.valueOf(item.getId()));
                    return employeeBookingDto;
                })
                .peek((item) -> item.setBookingTimeStr(commonService.longToDateStr("MM/dd HH:mm", item.getBookingTime())))
                .collect(Collectors.toList());
    }

    /**
     * Builds the TV list of upcoming bookings for the whole tenant. Technician numbers are filled
     * in, while room and project always show fixed placeholder text.
     */
    public List<EmployeeBookingTvNowDto> tvNow(long userId) {
        String versionConfig = commonService.dictionaryFindByTypeId(userId, 4720L);
        if (Integer.parseInt(versionConfig) == 1) {
            return new ArrayList<>();
        }
        long now = Instant.now().getEpochSecond();
        long timeStart = now - 60 * 60;
        String bookingBeforeTimeToTv = commonService.dictionaryFindByTypeId(userId, 4740L);
        // The 4740 value is read as minutes. With 30 the window runs from now minus 3600 seconds
        // to now plus 1800 seconds.
        long timeEnd = now + (Integer.parseInt(bookingBeforeTimeToTv) * 60L);
        List<EmployeeBookingTvNowDto> list = employeeBookingMapper.findListByTime(userId, timeStart, timeEnd).stream()
                .map((item) -> modelMapper.map(item, EmployeeBookingTvNowDto.class))
                .collect(Collectors.toList());
        // Returning early skips the employee lookup when there are no ids to resolve.
        if (list.size() == 0) {
            return list;
        }
        // The lookup returns a map from employee id to employee info; the third argument is the
        // message used if the lookup fails. A booking whose technician is missing from the map
        // keeps employeeShow unset.
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(userId,
                list.stream().map(EmployeeBookingTvNowDto::getBookingEmployeeId).collect(Collectors.toList()), "获取技师编号失败");
        return list.stream()
                .peek((item) -> {
                    // 预约时间
                    item.setShowTime(commonService.longToDateStr("HH:mm", item.getBookingTime()));
                    // 号牌
                    if (employeeInfoDtoMap.containsKey(item.getBookingEmployeeId())) {
                        item.setEmployeeShow(employeeInfoDtoMap.get(item.getBookingEmployeeId()).getNumber());
                    }
                    // 桌台不确定
                    item.setRoomShow("待定");
                    // 项目不确定
                    item.setProjectShow("品项待定");
                    // 技师编号
                    item.setEmployeeId(item.getBookingEmployeeId());
                })
                .collect(Collectors.toList());
    }

    /**
     * Builds one page of bookings for the pad. The search object is modified in place: bookingTime
     * and possibly employeeId are written to it before the mapper's count and findAll read them.
     * Every return carries the same page map keys, so clients get one shape even when the list is
     * empty.
     */
    public EmployeeBookingPadList padList(EmployeeBookingPadSearch search) {
        String versionConfig = commonService.dictionaryFindByTypeId(search.getUserId(), 4720L);
        if (Integer.parseInt(versionConfig) != 2) {
            return EmployeeBookingPadList.builder()
                    .list(new ArrayList<>())
                    .page(new HashMap<String, Object>() {{
                        put("currentPage", search.getPage());
                        put("itemCount", 0);
                        put("pageCount", 0);
                        put("pageSize", search.getPage_size());
                    }})
                    .build();
        }
        // The lower bound is CommonService's start date minus 86400 seconds. For example, a start
        // of 1000000 gives 913600.
        long yesterday = commonService.getStartDate(search.getUserId()) - (60 * 60 * 24);
        search.setBookingTime(yesterday);
        if (!StringUtils.isEmpty(search.getSearch_name())) {
            // Leading zeros are stripped before the number lookup, so "0012" looks up "12" and
            // "000" looks up an empty string. When no employee matches, employeeId on the search
            // is left as it was.
            String newEmployeeNumber = search.getSearch_name().replaceAll("^(0+)", "");
            EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoByNumber(search.getUserId(), newEmployeeNumber);
            if (employeeInfoDto != null) {
                search.setEmployeeId(employeeInfoDto.getEmployeeId());
            }
        }
        // 统计
        long total = employeeBookingMapper.count(search);
        if (total == 0) {
            return EmployeeBookingPadList.builder()
                    .list(new ArrayList<>())
                    .page(new HashMap<String, Object>() {{
                        put("currentPage", search.getPage());
                        put("itemCount", total);
                        put("pageCount", 0);
                        put("pageSize", search.getPage_size());
                    }})
                    .build();
        }
        // Ceiling division: a total of 45 with page_size 20 gives 2.25, rounded up to 3 pages. A
        // page_size of zero makes divide throw ArithmeticException.
        long pageCount = new BigDecimal(total).divide(new BigDecimal(search.getPage_size()), 0, RoundingMode.CEILING)
                .longValue();

        List<EmployeeBookingPadListDto> list = employeeBookingMapper.findAll(search).stream()
                .map((item) -> {
                    EmployeeBookingPadListDto dto = modelMapper.map(item, EmployeeBookingPadListDto.class);
                    dto.setId(String.valueOf(item.getId()));
                    return dto;
                })
                .collect(Collectors.toList());
        // A page past the end has a positive count but no rows; it returns an empty list while
        // still reporting the real totals.
        if (list.size() == 0) {
            return EmployeeBookingPadList.builder()
                    .list(new ArrayList<>())
                    .page(new HashMap<String, Object>() {{
                        put("currentPage", search.getPage());
                        put("itemCount", total);
                        put("pageCount", pageCount);
                        put("pageSize", search.getPage_size());
                    }})
                    .build();
        }
        // 基础数据填充
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(search.getUserId(),
                list.stream().map(EmployeeBookingPadListDto::getBookingEmployeeId).collect(Collectors.toList()),
                "获取技师数据失败");
        // The star level ids of the technicians found above are resolved to dictionary text, so
        // this must run after the employee map is built.
        Map<Long, String> starLevelMap = commonService.dictionaryFindValuesByIds(search.getUserId(),
                employeeInfoDtoMap.values().stream().map(EmployeeInfoDto::getStarLevel).collect(Collectors.toList()),
                "获取技师星级数据失败");
        for (EmployeeBookingPadListDto dto : list) {
            dto.setProjectStr("品项待定");
            dto.setBookingTimeStr(commonService.longToDateStr("yyyy-MM-dd HH:mm", dto.getBookingTime()));
            if (employeeInfoDtoMap.containsKey(dto.getBookingEmployeeId())) {
                EmployeeInfoDto employeeInfoDto = employeeInfoDtoMap.get(dto.getBookingEmployeeId());
                // The label is the technician number, a space and the star text. If the star id
                // has no text, the label keeps a trailing space, for example "12 ".
                dto.setEmployeeStr(employeeInfoDto.getNumber() + " " + starLevelMap.getOrDefault(employeeInfoDto.getStarLevel(), ""));
            }
            dto.setStatusStr(EmployeeBooking.getStatusStr(dto.getStatus()));
        }
        return EmployeeBookingPadList.builder()
                .list(list)
                .page(new HashMap<String, Object>() {{
                    put("currentPage", search.getPage());
                    put("itemCount", total);
                    put("pageCount", pageCount);
                    put("pageSize", search.getPage_size());
                }})
                .build();
    }

    /**
     * Lists every booking for the tenant whose booking time is later than one hour ago, with
     * display strings for time, technician number and customer.
     */
    public List<EmployeeBookingInfoDto> info(long userId) {
        String versionConfig = commonService.dictionaryFindByTypeId(userId, 4720L);
        if (Integer.parseInt(versionConfig) != 2) {
            return new ArrayList<>();
        }
        long time = Instant.now().getEpochSecond() - (60 * 60);
        List<EmployeeBookingInfoDto> list = employeeBookingMapper.findListByBookingTime(userId, time).stream()
                .map((item) -> {
                    EmployeeBookingInfoDto dto = modelMapper.map(item, EmployeeBookingInfoDto.class);
                    dto.setId(String.valueOf(item.getId()));
                    return dto;
                })
                .collect(Collectors.toList());
        if (list.size() == 0) {
            return list;
        }
        Map<Long, EmployeeInfoDto> employeeInfoDtoMap = commonService.findEmployeeInfoDtoMapByIds(userId,
                list.stream().map(EmployeeBookingInfoDto::getBookingEmployeeId).collect(Collectors.toList()), "获取技师编号失败");
        // Customer is name, a space, then mobile. A booking made by create without name or mobile
        // keeps the empty-string defaults and shows a single space.
        return list.stream()
                .peek((item) -> {
                    // 时间
                    item.setTime(commonService.longToDateStr("MM/dd HH:mm", item.getBookingTime()));
                    // 技师
                    if (employeeInfoDtoMap.containsKey(item.getBookingEmployeeId())) {
                        item.setEmployee(employeeInfoDtoMap.get(item.getBookingEmployeeId()).getNumber());
                    }
                    // 顾客
                    item.setCustomer(item.getName() + " " + item.getMobile());
                })
                .collect(Collectors.toList());
    }

    /**
     * Marks one pending booking as arrived at the store. It follows cancel step for step, but uses
     * gate codes 140016 and 140017, toStoreById and the store columns.
     */
    @Transactional(rollbackFor = Exception.class)
    public void toStore(Operator operator, long id, boolean canPc) {
        String versionConfig = commonService.dictionaryFindByTypeId(operator.getUserId(), 4720L);
        if (Integer.parseInt(versionConfig) != 2) {
            throw new RuntimeException("非新版预约，不可操作");
        }
        if (id <= 0) {
            throw new ValidationException("ID不允许为空");
        }

        EmployeeBooking employeeBooking = employeeBookingMapper.findOneById(operator.getUserId(), id);
        if (employeeBooking == null) {
            throw new DataNotExistException("技师预约数据不存在");
        }

        if (!canPc) {
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 140016L);
            if (!task) {
                if (employeeBooking.getOperator() != operator.getEmployeeId()) {
                    throw new RuntimeException("您没有技师确认到店的权限");
                }
                task = gateService.task(AuthContext.getOperator().getEmployeeId(), 140017L);
                if (!task) {
                    throw new RuntimeException("您没有技师确认到店的权限");
                }
            }
        }

        if (employeeBooking.getStatus() != EmployeeBooking.STATUS_PENDING) {
            throw new RuntimeException("该数据不是待处理的状态,不允许操作");
        }
        String dateStr = commonService.getNowDateStr();
        long now = Instant.now().getEpochSecond();
        // Zero affected rows becomes an exception, so the transaction rolls back and no transfer
        // record is written.
        int res = employeeBookingMapper.toStoreById(operator.getUserId(), employeeBooking.getId(), dateStr, operator.getEmployeeId(), now);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
        List<TransferDto> transferDtoList = new ArrayList<>();
        // As in cancel, conditionData must be serialized before the store fields are set, so that
        // it holds the pending row.
        TransferDto transferDto = TransferDto.builder()
                .userId(operator.getUserId())
                .type("employee_booking:update")
                .conditionData(JsonUtil.objToStr(employeeBooking))
                .build();
        employeeBooking.setStatus(EmployeeBooking.STATUS_STORE);
        employeeBooking.setStoreAt(now);
        employeeBooking.setStoreEmployeeId(operator.getEmployeeId());
        employeeBooking.setUpdatedAt(dateStr);
        transferDto.setData(JsonUtil.objToStr(employeeBooking));
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("store_employee_id", employeeBooking.getStoreEmployeeId());
            put("status", employeeBooking.getStatus());
            put("updated_at", employeeBooking.getUpdatedAt());
            put("store_at", employeeBooking.getStoreAt());
        }};
        transferDto.setModifyData(JsonUtil.objToStr(modifyData));
        // The tag passed with the record depends on canPc: employee_booking:to_store_pc or
        // employee_booking:to_store_pad.
        transferDtoList.add(transferDto);
        // 记录异动表
        transferCommonService.insertListByDto(transferDtoList,
                canPc ? "employee_booking:to_store_pc" : "employee_booking:to_store_pad");
    }

    /**
     * Turns loose pad input into "yyyy-MM-dd HH:mm", the exact format that create parses strictly.
     * Invalid input throws ValidationException.
     */
    public String checkAndAssembleBookingTime(String bookingDate, String bookingTime) {
        String endBookingDate;
        if (StringUtils.isEmpty(bookingDate)) {
            // An empty date falls back to hutool's DateUtil.today(), the current date as
            // yyyy-MM-dd.
            endBookingDate = DateUtil.today();
        } else {
            // 预约时间校验
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            boolean isMatch = false;
            try {
                // Non-lenient parsing makes out-of-range fields fail instead of rolling over into
                // the next month or year.
                format.setLenient(false);
                format.parse(bookingDate);
                endBookingDate = bookingDate;
            } catch (Exception e) {
                // 纯数字格式的日期
                isMatch = Pattern.matches("[0-9]{7,}", bookingDate);
                if (!isMatch) {
                    throw new ValidationException("请正确填写预约日期");
                }
                if (bookingDate.length() == 7) {
                    // Seven digits YYYYMMD become YYYY-MM-0D. Eight or more use only the first
                    // eight, as YYYY-MM-DD.
                    endBookingDate = bookingDate.substring(0, 4) + "-" + bookingDate.substring(4, 6) + "-0" + bookingDate.charAt(6);
                } else {
                    endBookingDate = bookingDate.substring(0, 4) + "-" + bookingDate.substring(4, 6) + "-" + bookingDate.substring(6, 8);
                }
            }
            // Only a date rebuilt from digits is parsed again. Non-lenient parsing then rejects,
            // for example, a month of 13 or a day past the month's end.
            if (isMatch) {
                try {
                    format.parse(endBookingDate);
                } catch (Exception e) {
                    throw new ValidationException("请正确填写预约日期");
                }
            }
        }
        // The time must be digits only, with no colon; its length decides how it is read below.
        boolean isMatch = Pattern.matches("[0-9]{1,}", bookingTime);
        if (!isMatch) {
            throw new ValidationException("请正确填写预约时间");
        }
        String endBookingTime;
        // One digit is a bare hour, so "9" becomes "09:00".
        if (bookingTime.length() == 1) {
            endBookingTime = "0" + bookingTime + ":00";
        } else if (bookingTime.length() == 2) {
            // Two digits are a bare hour, so "14" becomes "14:00" and "25" is rejected.
            if (Integer.parseInt(bookingTime) > 23) {
                throw new ValidationException("请正确填写预约时间");
            }
            endBookingTime = bookingTime + ":00";
        } else if (bookingTime.length() == 3) {
            // Three digits are two hour digits plus one minute digit, so "123" becomes "12:03" and
            // "930" is rejected because 93 > 23.
            if (Integer.parseInt(bookingTime.substring(0, 2)) > 23) {
                throw new ValidationException("请正确填写预约时间");
            }
            endBookingTime = bookingTime.substring(0, 2) + ":0" + bookingTime.substring(2);
        } else {
            // Four or more digits read HHMM and ignore anything after the fourth digit. "1430"
            // becomes "14:30" and "1460" is rejected by the minute check.
            if (Integer.parseInt(bookingTime.substring(0, 2)) > 23) {
                throw new ValidationException("请正确填写预约时间");
            }
            if (Integer.parseInt(bookingTime.substring(2, 4)) > 59) {
                throw new ValidationException("请正确填写预约时间");
            }
            endBookingTime = bookingTime.substring(0, 2) + ":" + bookingTime.substring(2, 4);
        }
        return endBookingDate + " " + endBookingTime;
    }

    /**
     * Pad entry point for a booking. An empty booking_time only updates the technician's booking
     * status. Any other value is checked against permission 140013, normalized, and passed to
     * create with the pad action source.
     */
    @Transactional(rollbackFor = Exception.class)
    public void padCreate(Operator operator, long employeeId, String data) {
        if (employeeId <= 0) {
            throw new ValidationException("技师ID不允许为空");
        }
        if (!StringUtils.hasText(data)) {
            throw new ValidationException("data不允许为空");
        }
        Map<String, Object> dataMap;
        try {
            dataMap = JsonUtil.strToObj(data, HashMap.class);
        } catch (Exception e) {
            throw new ValidationException("data数据不合法");
        }
        // Both keys must be present, even though an empty booking_time then skips any use of
        // booking_date.
        if (!dataMap.containsKey("booking_date")) {
            throw new ValidationException("请传递参数预约日期[booking_date]");
        }
        if (!dataMap.containsKey("booking_time")) {
            throw new ValidationException("请传递参数预约时间[booking_time]");
        }
        // The returned info is discarded; the call serves as the existence check for the
        // technician, with the given message.
        commonService.findEmployeeInfoDtoById(operator.getUserId(), employeeId, "技师不存在");
        // A JSON null becomes the text "null", which is not empty, so it continues and is later
        // rejected by the digit check.
        String bookingTime = String.valueOf(dataMap.get("booking_time"));
        if (StringUtils.isEmpty(bookingTime)) {
            // This early path sets the technician's status to BOOKING_STATUS_YES without the
            // 140013 check or the 4720 check, and it creates no booking.
            employeeStatusService.updateBookingStatus(operator, employeeId, EmployeeStatus.BOOKING_STATUS_YES);
            return;
        }
        // 权限控制,是不是可以处理技师预约数据
        boolean task = gateService.task(operator.getEmployeeId(), 140013L);
        if (!task) {
            throw new RuntimeException("您没有技师预约的权限");
        }

        String bookingDate = String.valueOf(dataMap.get("booking_date"));
        String endTime = checkAndAssembleBookingTime(bookingDate, bookingTime);
        // booking_time is overwritten with the normalized string before the map is serialized
        // again for create.
        dataMap.put("booking_time", endTime);
        // 预约操作
        employeeBookingService.create(operator, employeeId, JsonUtil.objToStr(dataMap), EmployeeBooking.ACTION_SOURCE_PAD);
    }

    /**
     * Inserts a pending booking for the technician. Optional name, mobile and remark are taken
     * from the JSON data, and a create record is tagged with PC or pad according to actionSource.
     */
    @Transactional(rollbackFor = Exception.class)
    public void create(Operator operator, long employeeId, String data, int actionSource) {
        String versionConfig = commonService.dictionaryFindByTypeId(operator.getUserId(), 4720L);
        if (Integer.parseInt(versionConfig) != 2) {
            throw new RuntimeException("非新版预约，不可操作");
        }
        if (employeeId <= 0) {
            throw new ValidationException("技师ID不允许为空");
        }
        if (!StringUtils.hasText(data)) {
            throw new ValidationException("data不允许为空");
        }
        Map<String, Object> dataMap;
        try {
            dataMap = JsonUtil.strToObj(data, HashMap.class);
        } catch (Exception e) {
            throw new ValidationException("data数据不合法");
        }
        if (!dataMap.containsKey("booking_time")) {
            throw new ValidationException("请传递参数预约时间[booking_time]");
        }
        commonService.findEmployeeInfoDtoById(operator.getUserId(), employeeId, "技师不存在");
        String dateStr = commonService.getNowDateStr();
        // The booking gets a new SnowUtil id, pending status and empty name, mobile and remark by
        // default, with the same timestamp for createdAt and updatedAt.
        EmployeeBooking employeeBooking = EmployeeBooking.builder()
                .id(SnowUtil.snowId())
                .userId(operator.getUserId())
                .bookingEmployeeId(employeeId)
                .operator(operator.getEmployeeId())
                .status(EmployeeBooking.STATUS_PENDING)
                .employeeBooking(EmployeeBooking.EMPLOYEE_BOOKING_WAIT)
                .name("")
                .mobile("")
                .remark("")
                .createdAt(dateStr)
                .updatedAt(dateStr)
                .actionSource(actionSource)
                .build();
        // 时间只取到分钟
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // booking_time must match "yyyy-MM-dd HH:mm" exactly, because leniency is off. The parsed
        // Date uses the JVM default time zone and is stored as epoch seconds, milliseconds divided
        // by 1000.
        String bookingTime = String.valueOf(dataMap.get("booking_time"));
        try {
            format.setLenient(false);
            Date bookingTimeDate = format.parse(bookingTime);
            employeeBooking.setBookingTime(bookingTimeDate.getTime() / 1000);
        } catch (Exception e) {
            throw new ValidationException("预约时间不合法[booking_time]");
        }
        if (dataMap.containsKey("name")) {
            // Objects.toString with a null default returns null only for a JSON null. A present
            // but null name is therefore rejected, while an absent key keeps the empty default;
            // numbers become their text form.
            String name = Objects.toString(dataMap.get("name"), null);
            if (name == null) {
                throw new ValidationException("用户名不允许为空");
            }
            // The limit counts Java chars. The remark below has no length check here.
            if (name.length() > 100) {
                throw new ValidationException("用户名 长度只能是在0到100");
            }
            employeeBooking.setName(name);
        }

        if (dataMap.containsKey("remark")) {
            String remark = Objects.toString(dataMap.get("remark"), null);
            if (remark == null) {
                throw new ValidationException("备注不允许为空");
            }
            employeeBooking.setRemark(remark);
        }
        if (dataMap.containsKey("mobile")) {
            String mobile = Objects.toString(dataMap.get("mobile"), null);
            if (mobile == null) {
                throw new ValidationException("手机号不允许为空");
            }
            // An empty mobile keeps the builder's empty default.
            if (mobile.length() > 0) {
                employeeBooking.setMobile(mobile);
            }
        }
        // Zero inserted rows becomes an exception, so no transfer record is written.
        int res = employeeBookingMapper.insert(employeeBooking);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
        List<TransferDto> transferDtoList = new ArrayList<>();
        // For a create there is no prior row: conditionData is empty, and data and modifyData both
        // hold the full new booking.
        transferDtoList.add(TransferDto.builder()
                .userId(operator.getUserId())
                .type("employee_booking:create")
                .data(JsonUtil.objToStr(employeeBooking))
                .modifyData(JsonUtil.objToStr(employeeBooking))
                .conditionData("")
                .build());
        // Only ACTION_SOURCE_PC is logged as create_pc; every other source is logged as
        // create_pad.
        if (actionSource == EmployeeBooking.ACTION_SOURCE_PC) {
            transferCommonService.insertListByDto(transferDtoList, "employee_booking:create_pc");
        } else {
            transferCommonService.insertListByDto(transferDtoList, "employee_booking:create_pad");
        }
    }

    /**
     * Applies a batch of device actions. Every item is validated before the first update, so one
     * bad item rejects the whole batch, and rollbackFor undoes earlier updates if a later one
     * fails.
     */
    @Transactional(rollbackFor = Exception.class)
    public void handleBookingForDevice(long userId, long loginEmployeeId, String data) {
        String versionConfig = commonService.dictionaryFindByTypeId(userId, 4720L);
        if (Integer.parseInt(versionConfig) != 2) {
            throw new RuntimeException("非新版预约，不可操作");
        }
        if (StringUtils.isEmpty(data)) {
            throw new RuntimeException("请传入要处理的预约数据");
        }
        // The data is a JSON array of objects; an empty array is rejected.
        List<Map<String, Object>> dataList = JsonUtil.strToObj(data, List.class);
        if (dataList.size() == 0) {
            throw new RuntimeException("请传入要处理的预约数据");
        }
        List<Map<String, Object>> cancelList = new ArrayList<>();
        List<Map<String, Object>> storeList = new ArrayList<>();
        List<String> fieldList = new ArrayList<>();
        fieldList.add("id");
        fieldList.add("employee_id");
        fieldList.add("action");
        List<Long> bookingIds = new ArrayList<>();
        // Each item needs id, employee_id and action. The String casts below mean id and
        // employee_id must arrive as JSON strings; numeric values throw ClassCastException.
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> item = dataList.get(i);
            // 校验数据
            for (int j = 0; j < fieldList.size(); j++) {
                if (!item.containsKey(fieldList.get(j))) {
                    throw new RuntimeException("缺失" + fieldList.get(j));
                }
            }
            // 分组
            if ("store".equals(item.get("action"))) {
                storeList.add(item);
            } else if ("cancel".equals(item.get("action"))) {
                cancelList.add(item);
            } else {
                throw new RuntimeException("请正确传入预约数据要操作的动作");
            }
            // id收集
            bookingIds.add(Long.parseLong((String) item.get("id")));
        }
        // 上钟器配置
        if (storeList.size() > 0) {
            // A non-empty store group requires dictionary 5250 to equal 1, and a non-empty cancel
            // group requires 5260 to equal 1. Both are checked before any booking is read.
            if (Integer.parseInt(commonService.dictionaryFindByTypeId(userId, 5250L)) != 1) {
                throw new RuntimeException("上钟器不可以预约到店");
            }
        }
        if (cancelList.size() > 0) {
            if (Integer.parseInt(commonService.dictionaryFindByTypeId(userId, 5260L)) != 1) {
                throw new RuntimeException("上钟器不可以预约取消");
            }
        }
        // The number of rows found must equal the number of ids sent, so any id not found for this
        // tenant fails the whole batch.
        List<EmployeeBooking> employeeBookingList = employeeBookingMapper.findListByIds(userId, bookingIds);
        if (employeeBookingList.size() != bookingIds.size()) {
            throw new ValidationException("技师预约数据有误[COUNT]");
        }

        // Collectors.toMap throws IllegalStateException if two rows share an id.
        Map<Long, EmployeeBooking> employeeBookingMap = employeeBookingList.stream()
                .collect(Collectors.toMap(EmployeeBooking::getId, Function.identity()));
        // 数据校验
        for (int i = 0; i < dataList.size(); i++) {
            // Each item's employee_id must match the booking's technician, compared as decimal
            // strings.
            long tempId = Long.parseLong((String) dataList.get(i).get("id"));
            if (!employeeBookingMap.containsKey(tempId)) {
                throw new RuntimeException("预约数据不存在:" + tempId);
            }
            EmployeeBooking employeeBooking = employeeBookingMap.get(tempId);
            String bookingEmployeeId = String.valueOf(employeeBooking.getBookingEmployeeId());
            String tempEmployeeId = (String) dataList.get(i).get("employee_id");
            if (!tempEmployeeId.equals(bookingEmployeeId)) {
                throw new RuntimeException("预约数据有误，记录和技师不符");
            }
        }
        // One timestamp and one time string are shared by every update in the batch.
        String dateStr = commonService.getNowDateStr();
        long now = Instant.now().getEpochSecond();
        List<TransferDto> transferDtoList = new ArrayList<>();
        if (cancelList.size() > 0) {
            // 块取消
            for (int i = 0; i < cancelList.size(); i++) {
                long tempId = Long.parseLong((String) cancelList.get(i).get("id"));
                if (!employeeBookingMap.containsKey(tempId)) {
                    throw new RuntimeException("预约数据不存在:" + tempId);
                }
                EmployeeBooking employeeBooking = employeeBookingMap.get(tempId);
                // Status comes from the single read above. Cancelled and arrived bookings get
                // their own messages, and any other non-pending status is reported by id.
                if (employeeBooking.getStatus() == EmployeeBooking.STATUS_CANCEL) {
                    throw new RuntimeException("预约数据已取消，请返回重新选择技师查看最新数据[" + employeeBooking.getName() + "]");
                }
                if (employeeBooking.getStatus() == EmployeeBooking.STATUS_STORE) {
                    throw new RuntimeException("预约数据已到店，无法操作为取消[" + employeeBooking.getName() + "]");
                }
                if (employeeBooking.getStatus() != EmployeeBooking.STATUS_PENDING) {
                    throw new RuntimeException("预约数据状态异常" + employeeBooking.getId());
                }
                // Zero affected rows throws, which rolls back cancels already applied in this
                // batch.
                int res = employeeBookingMapper.cancelById(userId, employeeBooking.getId(), dateStr, loginEmployeeId, now);
                if (res == 0) {
                    throw new RuntimeException("预约取消失败");
                }
                // As in cancel, the before-row is serialized before the cancel fields are set.
                TransferDto transferDto = TransferDto.builder()
                        .userId(userId)
                        .type("employee_booking:update")
                        .conditionData(JsonUtil.objToStr(employeeBooking))
                        .build();
                employeeBooking.setStatus(EmployeeBooking.STATUS_CANCEL);
                employeeBooking.setCancelEmployeeId(loginEmployeeId);
                employeeBooking.setCancelAt(now);
                employeeBooking.setUpdatedAt(dateStr);
                transferDto.setData(JsonUtil.objToStr(employeeBooking));
                Map<String, Object> modifyData = new HashMap<String, Object>() {{
                    put("status", employeeBooking.getStatus());
                    put("cancel_employee_id", employeeBooking.getCancelEmployeeId());
                    put("cancel_at", employeeBooking.getCancelAt());
                    put("updated_at", employeeBooking.getUpdatedAt());
                }};
                transferDto.setModifyData(JsonUtil.objToStr(modifyData));
                transferDtoList.add(transferDto);
            }
        }
        // Store items run after all cancels. Their records join the same list, which is written in
        // one call tagged employee_booking:handle_device after both loops.
        if (storeList.size() > 0) {
            // 块到店
            for (int i = 0; i < storeList.size(); i++) {
                long tempId = Long.parseLong((String) storeList.get(i).get("id"));
                if (!employeeBookingMap.containsKey(tempId)) {
                    throw new RuntimeException("预约数据不存在:" + tempId);
                }
                EmployeeBooking employeeBooking = employeeBookingMap.get(tempId);
                // These are the same status checks as the cancel loop, with the messages reversed
                // for the store action.
                if (employeeBooking.getStatus() == EmployeeBooking.STATUS_STORE) {
                    throw new RuntimeException("预约数据已到店，请返回重新选择技师查看最新数据[" + employeeBooking.getName() + "]");
                }
                if (employeeBooking.getStatus() == EmployeeBooking.STATUS_CANCEL) {
                    throw new RuntimeException("预约数据已取消，无法操作为到店[" + employeeBooking.getName() + "]");
                }
                if (employeeBooking.getStatus() != EmployeeBooking.STATUS_PENDING) {
                    throw new RuntimeException("预约数据状态异常" + employeeBooking.getId());
                }
                // Zero affected rows throws, rolling back every cancel and store already applied
                // in the batch.
                int res = employeeBookingMapper.toStoreById(userId, employeeBooking.getId(), dateStr, loginEmployeeId, now);
                if (res == 0) {
                    throw new RuntimeException("操作失败");
                }
                TransferDto transferDto = TransferDto.builder()
                        .userId(userId)
                        .type("employee_booking:update")
                        .conditionData(JsonUtil.objToStr(employeeBooking))
                        .build();
                // The before-row was serialized just above; these setters then produce the
                // after-row and the four changed columns.
                employeeBooking.setStatus(EmployeeBooking.STATUS_STORE);
                employeeBooking.setStoreAt(now);
                employeeBooking.setStoreEmployeeId(loginEmployeeId);
                employeeBooking.setUpdatedAt(dateStr);
                transferDto.setData(JsonUtil.objToStr(employeeBooking));
                Map<String, Object> modifyData = new HashMap<String, Object>() {{
                    put("store_employee_id", employeeBooking.getStoreEmployeeId());
                    put("status", employeeBooking.getStatus());
                    put("updated_at", employeeBooking.getUpdatedAt());
                    put("store_at", employeeBooking.getStoreAt());
                }};
                transferDto.setModifyData(JsonUtil.objToStr(modifyData));
                transferDtoList.add(transferDto);
            }
        }
        // 记录异动表
        transferCommonService.insertListByDto(transferDtoList, "employee_booking:handle_device");
    }

    /**
     * One key per tenant, so user 15 gives "employee_booking:15".
     */
    public String lockKey(long userId) {
        return "employee_booking:" + userId;
    }

}
