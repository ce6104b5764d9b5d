/*
 * Builds technician views for pad, TV and PC screens by combining employee records from the basic
 * client, unfinished-consumption data from the finance client, and local rows for work status,
 * clock rotation, appointments and punches. padDetails and padWorkDetail each return one
 * employee's card or workload. padListForWaitAppoint narrows employees to those able to take an
 * order, buckets them by pad tag and ranks each bucket with employeeOrderBy. trends enriches every
 * employee through trendsInner and the tag-sort helpers, and padTrends and tvList reuse that
 * result. suspend and recover forward a state change to the basic client and queue the returned
 * payload for transfer. An unsuccessful JsonResult from a remote call is turned into a
 * RuntimeException, so one failed call aborts the whole response.
 */
package cn.ku52.taishan.schedule.service;

import cn.hutool.core.bean.BeanUtil;
import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeDto;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.ShiftDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.client.FinanceClient;
import cn.ku52.taishan.finance.dto.ConsumeDto;
import cn.ku52.taishan.finance.dto.ConsumeNoEndDto;
import cn.ku52.taishan.schedule.dto.AppointOrderPadWorkDetailDto;
import cn.ku52.taishan.schedule.dto.EmployeeClockDto;
import cn.ku52.taishan.schedule.dto.EmployeeNormalClockDto;
import cn.ku52.taishan.schedule.dto.EmployeePadDetailDto;
import cn.ku52.taishan.schedule.dto.EmployeePadListForWaitAppointDto;
import cn.ku52.taishan.schedule.dto.EmployeePadListForWaitAppointEmployeeDto;
import cn.ku52.taishan.schedule.dto.EmployeePadTrendsDto;
import cn.ku52.taishan.schedule.dto.EmployeePadWorkDetailDto;
import cn.ku52.taishan.schedule.dto.EmployeeStatusDto;
import cn.ku52.taishan.schedule.dto.EmployeeTrendsDto;
import cn.ku52.taishan.schedule.dto.OriginalArrangeDto;
import cn.ku52.taishan.schedule.mapper.AppointOrderMapper;
import cn.ku52.taishan.schedule.mapper.EmployeeBookingMapper;
import cn.ku52.taishan.schedule.mapper.EmployeeClockMapper;
import cn.ku52.taishan.schedule.mapper.EmployeeNormalClockMapper;
import cn.ku52.taishan.schedule.mapper.EmployeeStatusMapper;
import cn.ku52.taishan.schedule.mapper.ExpectAppointMapper;
import cn.ku52.taishan.schedule.mapper.OriginalArrangeMapper;
import cn.ku52.taishan.schedule.mapper.PunchRecordMapper;
import cn.ku52.taishan.schedule.model.AppointOrder;
import cn.ku52.taishan.schedule.model.ArrangeRecord;
import cn.ku52.taishan.schedule.model.EmployeeClock;
import cn.ku52.taishan.schedule.model.EmployeeNormalClock;
import cn.ku52.taishan.schedule.model.EmployeeStatus;
import cn.ku52.taishan.schedule.model.PunchRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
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
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps no per-request fields: each method works only from its arguments and the injected
 * collaborators below.
 */
@Service
public class EmployeeService {

    @Autowired
    FinanceClient financeClient;

    @Autowired
    BasicClient basicClient;

    /**
     * Supplies the shared helpers used throughout: dictionary lookups, the business date, its
     * start and end, number parsing, comparison and batch finance checks.
     */
    @Autowired
    CommonService commonService;

    @Resource
    EmployeeNormalClockMapper employeeNormalClockMapper;

    @Resource
    EmployeeClockMapper employeeClockMapper;

    @Resource
    ExpectAppointMapper expectAppointMapper;

    @Resource
    OriginalArrangeMapper originalArrangeMapper;

    @Resource
    EmployeeBookingMapper employeeBookingMapper;

    @Resource
    AppointOrderMapper appointOrderMapper;

    @Resource
    EmployeeStatusMapper employeeStatusMapper;

    @Resource
    ArrangeRecordService arrangeRecordService;

    /**
     * Receives the payloads returned by suspend and recover, tagged with an event name.
     */
    @Autowired
    TransferCommonService transferCommonService;

    /**
     * Converts mapper rows into the DTO types used in the trend and work-detail responses.
     */
    @Autowired
    ModelMapper modelMapper;

    @Autowired
    PunchRecordMapper punchRecordMapper;


    /**
     * Assembles one employee's pad card: name, number, sex label, shift name, star-level name,
     * suspend flag, raw operation status, a display status string and, for busy employees, the
     * latest service end.
     */
    public EmployeePadDetailDto padDetails(long userId, Long employeeId) {
        if (employeeId == null) {
            throw new ValidationException("技师ID不允许为空");
        }
        if (employeeId <= 0) {
            throw new ValidationException("技师ID不合法");
        }
        // The third argument is the message handed to commonService for this lookup.
        EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoDtoById(userId, employeeId, "技师ID不合法");

        EmployeePadDetailDto employeePadDetailDto = EmployeePadDetailDto.builder()
                .employeeId(employeeId).name(employeeInfoDto.getName())
                .number(employeeInfoDto.getNumber())
                .sexString(BasicConstant.EMPLOYEE_SEX_NAME_ALIAS.get(employeeInfoDto.getSex())).build();
        // 获取班次
        if (employeeInfoDto.getShift() > 0) {
            // The auth context is set to this user with employee "0" just for the shift lookup,
            // and cleared right after, before the result is checked.
            AuthContext.setUserId(String.valueOf(userId));
            AuthContext.setEmployeeId("0");
            // A double-brace list is an anonymous ArrayList subclass holding the single shift id.
            JsonResult<List<ShiftDto>> shiftDtoRes = basicClient.shiftFindListByIds(userId, new ArrayList<Long>() {{
                add(employeeInfoDto.getShift());
            }});
            AuthContext.removeUserId();
            AuthContext.removeEmployeeId();
            if (!shiftDtoRes.isSuccess()) {
                throw new RuntimeException("basic模块接口错误: " + shiftDtoRes.getMessage());
            }
            // An empty shift list leaves shiftString unset.
            if (shiftDtoRes.getData().size() > 0) {
                employeePadDetailDto.setShiftString(shiftDtoRes.getData().get(0).getName());
            }
        }
        // 获取技师星级
        if (employeeInfoDto.getStarLevel() > 0) {
            // The star level is a dictionary id; its display value comes from a lookup keyed by
            // that same id.
            Map<Long, String> starLevelMap = commonService.dictionaryFindValuesByIds(userId, new ArrayList<Long>() {{
                add(employeeInfoDto.getStarLevel());
            }}, "获取技师星级数据失败");
            employeePadDetailDto.setStarLevelString(starLevelMap.get(employeeInfoDto.getStarLevel()));
        }
        EmployeeStatus employeeStatus = employeeStatusMapper.findOneByEmployeeId(userId, employeeId);
        // A missing status row fails the whole request rather than returning a partial card.
        if (employeeStatus == null) {
            throw new RuntimeException("获取技师工作状态数据失败");
        }
        // 获取状态信息
        if (employeeStatus.getOperationStatus() == EmployeeStatus.OPERATION_STATUS_SUSPEND) {
            // checkSuspend is 20 only for the suspend operation status and 10 for every other
            // value.
            employeePadDetailDto.setCheckSuspend(20);
        } else {
            employeePadDetailDto.setCheckSuspend(10);
        }
        employeePadDetailDto.setWorkStatus(employeeStatus.getOperationStatus());
        // The finance answer is checked first in the chain below, so unfinished consumption
        // outranks every local status field.
        JsonResult<Boolean> financeResult = financeClient.noFinishConsumeByEmployeeId(userId, employeeId);
        if (!financeResult.isSuccess()) {
            throw new RuntimeException("finance模块接口错误: " + financeResult.getMessage());
        }
        // Branch order matters: unfinished consumption, then a pending appointment order, then
        // suspend, then attendance. If nothing matches, statusString stays null. Rest attendance
        // yields the same busy string as unfinished consumption.
        if (financeResult.getData()) {
            employeePadDetailDto.setStatusString("忙碌");
        } else if (employeeStatus.getAppointOrderStatus() == EmployeeStatus.APPOINT_ORDER_STATUS_YES) {
            employeePadDetailDto.setStatusString("待起钟");
        } else if (employeeStatus.getOperationStatus() == EmployeeStatus.OPERATION_STATUS_SUSPEND) {
            employeePadDetailDto.setStatusString("暂停");
        } else if (employeeStatus.getAttendanceStatus() == EmployeeStatus.ATTENDANCE_STATUS_WORK) {
            employeePadDetailDto.setStatusString("空闲");
        } else if (employeeStatus.getAttendanceStatus() == EmployeeStatus.ATTENDANCE_STATUS_OVERTIME) {
            employeePadDetailDto.setStatusString("加班");
        } else if (employeeStatus.getAttendanceStatus() == EmployeeStatus.ATTENDANCE_STATUS_REST) {
            employeePadDetailDto.setStatusString("忙碌");
        }

        // Runs for both branches that set the busy string, including rest attendance; an empty
        // consumption list leaves serviceEnd unset.
        if ("忙碌".equals(employeePadDetailDto.getStatusString())) {
            JsonResult<List<ConsumeDto>> jsonResult = financeClient.listNoEndByEmployeeId(userId, employeeId);
            if (!jsonResult.isSuccess()) {
                throw new RuntimeException("finance模块接口错误: " + jsonResult.getMessage());
            }
            if (jsonResult.getData().size() > 0) {
                // Each consumption ends at serviceBegin + serviceTime × quantity × 60, rounded up;
                // for example serviceTime 45, quantity 2 and serviceBegin 1000 give 1000 + 5400 =
                // 6400. The largest end over all consumptions is kept.
                long serviceEnd = jsonResult.getData().stream().map((consume) -> {
                    return new BigDecimal(consume.getServiceTime())
                            .multiply(new BigDecimal(consume.getQuantity()))
                            .multiply(new BigDecimal(60))
                            .add(new BigDecimal(consume.getServiceBegin()))
                            .setScale(0, RoundingMode.CEILING).longValue();
                }).reduce(Long::max).orElse(0L);
                employeePadDetailDto.setServiceEnd(serviceEnd);
            }
        }
        return employeePadDetailDto;
    }

    /**
     * Returns one employee's workload: unfinished consumptions as generic maps, normal bookings
     * when the version setting allows it, and appointment orders with their parsed project lists.
     */
    public EmployeePadWorkDetailDto padWorkDetail(long userId, Long employeeId) {
        if (employeeId == null) {
            throw new ValidationException("技师ID不允许为空");
        }
        if (employeeId <= 0) {
            throw new ValidationException("技师ID不合法");
        }
        JsonResult<List<ConsumeNoEndDto>> jsonResult = financeClient.listNoEndConsumeByEmployeeId(userId, employeeId);
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("finance模块接口错误: " + jsonResult.getMessage());
        }
        List<Map<String, Object>> consumeList = jsonResult.getData().stream().map((consumeNoEndDto) -> {
            // Each DTO is round-tripped through JSON into a HashMap, so the map keys are whatever
            // names the JSON serializer produces.
            return (Map<String, Object>)JsonUtil.strToObj(JsonUtil.objToStr(consumeNoEndDto), HashMap.class);
        }).collect(Collectors.toList());
        EmployeePadWorkDetailDto dto = EmployeePadWorkDetailDto.builder().consumeList(consumeList).build();
        // 获取版本配置
        String versionConfig = commonService.dictionaryFindByTypeId(userId, 4720L);
        // parseInt throws NumberFormatException on a non-numeric value; any value other than 2
        // leaves bookingList unset.
        if (Integer.parseInt(versionConfig) == 2) {
            List<Map<String, Object>> bookingList = employeeBookingMapper.findNormalListByEmployeeId(userId, employeeId)
                    .stream().map((item) -> {
                        Map<String, Object> map = new HashMap<>();
                        // The id is emitted as a string, and project_list is always an empty list
                        // here.
                        map.put("id", String.valueOf(item.getId()));
                        map.put("name", item.getName());
                        map.put("mobile", item.getMobile());
                        map.put("booking_time", item.getBookingTime());
                        map.put("project_list", new ArrayList<>());
                        return map;
                    }).collect(Collectors.toList());
            dto.setBookingList(bookingList);
        }

        List<AppointOrderPadWorkDetailDto> appointOrderList = appointOrderMapper.findListByEmployeeId(userId, employeeId)
                .stream().map((item) -> modelMapper.map(item, AppointOrderPadWorkDetailDto.class)).collect(Collectors.toList());
        // With no appointment orders, appointOrderList stays unset on the DTO rather than empty.
        if (appointOrderList.size() == 0) {
            return dto;
        }
        appointOrderList.forEach((item) -> {
            // projectContent is a JSON array of objects. Each project keeps only project_name and
            // quantity, and every project of one order gets that order's clock-type label.
            List<Map<String, String>> projectContentList = (List<Map<String, String>>) JsonUtil.strToObj(item.getProjectContent(), ArrayList.class);
            List<Map<String, String>> projectList = projectContentList.stream().map((projectMap) -> {
               return new HashMap<String, String>(){{
                   put("project_name", projectMap.get("project_name"));
                   put("quantity", projectMap.get("quantity"));
                   put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.get(item.getClockType()));
               }};
            }).collect(Collectors.toList());
            item.setProjectList(projectList);
        });
        dto.setAppointOrderList(appointOrderList);
        return dto;
    }

    /**
     * Returns one bucket per pad tag holding employees who can take an order. The employee set is
     * narrowed in steps: on-duty shift, active work status, a status row, local eligibility, then
     * free or busy status. Any step that leaves nothing returns the buckets with empty lists.
     */
    public List<EmployeePadListForWaitAppointDto> padListForWaitAppoint(long userId) {
        JsonResult<List<Map<String, Object>>> tagRes = basicClient.employeePadTag();
        if (!tagRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + tagRes.getMessage());
        }
        if (tagRes.getData().size() == 0) {
            return new ArrayList<>();
        }
        // Collectors.toMap throws IllegalStateException on duplicate tag ids. The returned buckets
        // follow this map's iteration order, not the tag list's order.
        Map<Long, EmployeePadListForWaitAppointDto> resMap = tagRes.getData().stream().map((map) -> {
            long tagId = commonService.objectToLong(map.get("id"));
            return EmployeePadListForWaitAppointDto.builder().id(tagId)
                    .name(map.get("value")).list(new ArrayList<>()).build();
        }).collect(Collectors.toMap(EmployeePadListForWaitAppointDto::getId, Function.identity()));

        // Only shifts currently on duty are considered; duplicate shift ids would make toMap
        // throw.
        Map<Long, ShiftDto> shiftDtoMap = commonService.findOnDutyShiftList(userId).stream().collect(Collectors.toMap(ShiftDto::getId, Function.identity()));
        if (shiftDtoMap.size() == 0) {
            return new ArrayList<>(resMap.values());
        }
        Set<Long> shiftIds = shiftDtoMap.keySet();

        JsonResult<List<EmployeeInfoDto>> employeeRes = basicClient.employeeInfoFindListByUserId(userId);
        if (!employeeRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + employeeRes.getMessage());
        }
        if (employeeRes.getData().size() == 0) {
            return new ArrayList<>(resMap.values());
        }

        // Keeps employees with work status 10 whose shift is on duty; this also guarantees
        // shiftDtoMap has an entry when shiftString is built below.
        List<EmployeeInfoDto> employeeInfoDtos = employeeRes.getData().stream()
                .filter((item) -> item.getWorkStatus() == 10 && shiftIds.contains(item.getShift()))
                .collect(Collectors.toList());
        if (employeeInfoDtos.size() == 0) {
            return new ArrayList<>(resMap.values());
        }
        List<Long> employeeIds = employeeInfoDtos.stream().map(EmployeeInfoDto::getEmployeeId).collect(Collectors.toList());
        // Status rows keyed by employee id; a second row for the same employee makes toMap throw.
        Map<Long, EmployeeStatus> employeeStatusMap = employeeStatusMapper
                .findListByEmployeeIds(userId, employeeIds)
                .stream().collect(Collectors.toMap(EmployeeStatus::getEmployeeId, Function.identity()));
        if (employeeStatusMap.size() == 0) {
            return new ArrayList<>(resMap.values());
        }
        // Employees in either of these two lists are excluded in the filter below.
        List<Long> expectAppointEmployeeIds = expectAppointMapper.findListByEmployeeIds(userId, employeeIds);
        List<Long> appointOrderEmployeeIds = appointOrderMapper.findEmployeeIdsWaitListByEmployeeIds(userId, employeeIds);
        // 获取未落钟的消费情况 key employeeIds
        Map<Long, Boolean> financeMap = commonService.batchAcquisitionConsumeNotEnd(userId, employeeIds, "获取技师未落钟的消费数据失败");
        // Captured once so every busy employee's service end is compared against the same instant.
        long now = Instant.now().getEpochSecond();

        // Each check drops the employee on failure. Attendance must be the working value,
        // operation must be free or busy, and neither an appointment-order flag, a booking flag,
        // an expected appointment nor a waiting order may exist.
        List<EmployeePadListForWaitAppointEmployeeDto> employeeInfoDtoList = employeeInfoDtos.stream().filter((item) -> {
            // 过滤出身上状态不能接单的技师
            if (!employeeStatusMap.containsKey(item.getEmployeeId())) return false;
            EmployeeStatus employeeStatus = employeeStatusMap.get(item.getEmployeeId());
            if (item.getWorkStatus() != 10)  return false;  // 离职异常 false 排除
            if (employeeStatus.getAttendanceStatus() != EmployeeStatus.ATTENDANCE_STATUS_WORK) return false; // 空闲异常 false 排除
            if (employeeStatus.getOperationStatus() != EmployeeStatus.OPERATION_STATUS_FREE && employeeStatus.getOperationStatus() != EmployeeStatus.OPERATION_STATUS_BUSY)  return false;   // 暂停异常 false 排除
            if (employeeStatus.getAppointOrderStatus() == EmployeeStatus.APPOINT_ORDER_STATUS_YES) return false;   // 待起钟异常 false 排除
            if (employeeStatus.getBookingStatus() == EmployeeStatus.BOOKING_STATUS_YES) return false;    // 预约异常 false 排除
            if (expectAppointEmployeeIds.contains(item.getEmployeeId())) return false; // 预约异常 false 排除
            if (appointOrderEmployeeIds.contains(item.getEmployeeId())) return false; // 预约异常 false 排除
            return true;
        }).map((item) -> {
            // Status codes follow the same precedence as padDetails, but here the final filter
            // keeps only 10 (free) and 60 (busy), so the other codes only serve to drop employees.
            EmployeeStatus employeeStatus = employeeStatusMap.get(item.getEmployeeId());
            // 如果是忙碌中 要处理
            EmployeePadListForWaitAppointEmployeeDto dto = EmployeePadListForWaitAppointEmployeeDto.builder()
                    .employeeId(item.getEmployeeId()).number(item.getNumber()).name(item.getName()).sex(item.getSex())
                    .starLevel(item.getStarLevel()).workStatus(item.getWorkStatus()).shift(item.getShift())
                    .code(item.getCode()).idPhoto(item.getIdPhoto()).idPhotoUrl(item.getIdPhotoUrl())
                    .tagList(item.getTagIds())
                    .idCard(item.getIdCard())
                    .shiftString(shiftDtoMap.get(item.getShift()).getName())
                    .isBooking(employeeStatus.getBookingStatus()).build();
            // Only a true entry in financeMap marks the employee busy; a missing or false entry
            // falls through to the status rows.
            if (financeMap.containsKey(item.getEmployeeId()) && financeMap.get(item.getEmployeeId())) {
                dto.setStatus(60);
                // One finance call is made per busy employee inside the stream.
                JsonResult<List<ConsumeDto>> jsonResult = financeClient.listNoEndByEmployeeId(userId, dto.getEmployeeId());
                if (!jsonResult.isSuccess()) {
                    throw new RuntimeException("finance模块接口错误: " + jsonResult.getMessage());
                }
                // Consumptions that already ended by now contribute 0. For example, with now 10000
                // and ends 9000 and 12000, the result is 12000; if every end is past, serviceEnd
                // is 0, which sorts first among busy employees.
                Long serviceEndTime = jsonResult.getData().stream().map((consume) -> {
                    long endTime = new BigDecimal(consume.getServiceTime())
                                    .multiply(new BigDecimal(consume.getQuantity()))
                                    .multiply(new BigDecimal(60))
                                    .add(new BigDecimal(consume.getServiceBegin()))
                                    .setScale(0, RoundingMode.CEILING).longValue();
                    // 只要服务结束时间大于当下所有时间都要
                    if (endTime > now) {
                        return endTime;
                    }
                    return 0L;
                }).reduce(Long::max).orElse(0L);
                dto.setServiceEnd(serviceEndTime);
            } else if (employeeStatus.getAppointOrderStatus() == EmployeeStatus.APPOINT_ORDER_STATUS_YES) {
                dto.setStatus(20);
            } else if (employeeStatus.getOperationStatus() == EmployeeStatus.OPERATION_STATUS_SUSPEND) {
                dto.setStatus(30);
            } else if (employeeStatus.getAttendanceStatus() == EmployeeStatus.ATTENDANCE_STATUS_WORK) {
                dto.setStatus(10);
            } else if (employeeStatus.getAttendanceStatus() == EmployeeStatus.ATTENDANCE_STATUS_OVERTIME) {
                dto.setStatus(50);
            } else if (employeeStatus.getAttendanceStatus() == EmployeeStatus.ATTENDANCE_STATUS_REST) {
                dto.setStatus(40);
            }
            return dto;
        }).filter((dto) -> {
            return dto.getStatus() == 10 || dto.getStatus() == 60;
        }).collect(Collectors.toList());
        if (employeeInfoDtoList.size() == 0) {
            return new ArrayList<>(resMap.values());
        }
        // 根据tag分组
        for (EmployeePadListForWaitAppointEmployeeDto item : employeeInfoDtoList) {
            // An employee with several tags is added to several buckets; tags not returned by
            // employeePadTag are ignored.
            for (Long tagId : item.getTagList()) {
                if (resMap.containsKey(tagId)) {
                    resMap.get(tagId).getList().add(item);
                }
            }
        }
        // 获取排钟配置
        int dictionaryClock = Integer.parseInt(commonService.dictionaryFindByTypeId(
                userId, 2590L));
        // The business date keys the clock rows that employeeOrderBy reads, and the clock rule
        // read above decides which clock table it uses.
        String date = commonService.getBusinessDate(userId);
        for (EmployeePadListForWaitAppointDto value : resMap.values()) {
            // Each bucket's list is replaced by its ranked list of at most six employees.
            value.setList(employeeOrderBy(userId, value.getList(), value.getId(), date, dictionaryClock));
        }
        return new ArrayList<>(resMap.values());
    }

    /**
     * 排序
     * @param list
     */
    private List<EmployeePadListForWaitAppointEmployeeDto> employeeOrderBy(long userId, List<EmployeePadListForWaitAppointEmployeeDto> list, long tagId, String date, int dictionaryClock) {
        // Ranks one tag's employees and caps the result at six. Free employees (status 10) come
        // first, ordered by their clock rows; busy ones (status 60) fill the remaining slots,
        // earliest service end first. An empty or null list gives a new empty list.
        if (list == null || list.size() == 0) {
            return new ArrayList<>();
        }
        List<EmployeePadListForWaitAppointEmployeeDto> freeList = list.stream().filter(item -> item.getStatus() == 10).collect(Collectors.toList());
        List<EmployeePadListForWaitAppointEmployeeDto> busyList = list.stream().filter(item -> item.getStatus() == 60).collect(Collectors.toList());
        // 忙碌中的按服务结束时间排序
        busyList = busyList.stream().sorted((o1, o2) -> {
            if (o1.getServiceEnd() > o2.getServiceEnd()) return 1;
            if (o1.getServiceEnd() == o2.getServiceEnd()) return 0;
            return -1;
        }).collect(Collectors.toList());
        if (freeList.size() == 0) {
            // 返回6个人 或者 全部返回
            if (busyList.size() > 6) {
                return busyList.subList(0, 6);
            }
            return busyList;
        }
        // 如果是空闲中，根据排钟规则进行排钟
        List<EmployeePadListForWaitAppointEmployeeDto> resList = new ArrayList<>();
        // A single free employee skips the clock lookup and is kept even without a clock row,
        // followed by at most five busy employees, for a total of six.
        if (freeList.size() == 1) {
            resList.addAll(freeList);
            // 如果是只有一个单数即够了 加入一个，再加入忙碌中的人
            if (busyList.size() > 5) {
                resList.addAll(busyList.subList(0, 5));
            } else {
                resList.addAll(busyList);
            }
            return resList;
        }

        // peek writes sort and num onto the DTOs themselves. Rules 1 and 4 read this tag's
        // EmployeeClock row: rule 4 takes its num, while rule 1 forces num to 0 so ranking falls
        // to sort alone. Any other rule reads the tag-independent EmployeeNormalClock row.
        List<EmployeePadListForWaitAppointEmployeeDto> freeListEnd = freeList.stream().peek((item) -> {
            if (dictionaryClock == 1 || dictionaryClock == 4) {
                EmployeeClock employeeClock = employeeClockMapper.findOneByEmployeeId(userId, date, 0L, item.getEmployeeId(), tagId);
                if (employeeClock != null) {
                    item.setSort(employeeClock.getSort());
                    if (dictionaryClock == 4) {
                        item.setNum(employeeClock.getNum());
                    } else {
                        item.setNum(0);
                    }
                }
            } else {
                EmployeeNormalClock employeeNormalClock = employeeNormalClockMapper.findOneByEmployeeId(userId, date, 0L, item.getEmployeeId());
                if (employeeNormalClock != null) {
                    item.setSort(employeeNormalClock.getSort());
                    item.setNum(employeeNormalClock.getNum());
                }
            }
        }).filter(item -> item.getNum() != null && item.getSort() != null).sorted((o1, o2) -> {
            // A free employee without a clock row keeps null num or sort, is dropped by the filter
            // above and disappears from the result. Ordering is by num, with ties broken by sort;
            // commonService.sort decides the direction through its third argument.
            if (o1.getNum().equals(o2.getNum())) {
                return commonService.sort(o1.getSort(), o2.getSort(), 1);
            }
            return commonService.sort(o1.getNum(), o2.getNum(), 1);
        }).collect(Collectors.toList());

        // More than six ranked free employees leaves no room for busy ones. Otherwise busy
        // employees fill the gap: for example, 4 free give busySize 2, so only the first 2 of the
        // busy list follow.
        if (freeListEnd.size() > 6) {
            return freeListEnd.subList(0, 6);
        } else {
            resList.addAll(freeListEnd);
            // 再添加忙碌中的人
            int busySize = 6 - freeListEnd.size();
            if (busyList.size() > busySize) {
               resList.addAll(busyList.subList(0, busySize));
            } else {
                resList.addAll(busyList);
            }
            return resList;
        }
    }

    /**
     * Reuses trends without PC placeholders and keeps type-20 employees that have a status row. It
     * then derives a numeric status and, for employees with unfinished consumption, a service end
     * from a separate finance call.
     */
    public List<EmployeePadTrendsDto> padTrends(long userId) {
        List<EmployeePadTrendsDto> list = new ArrayList<>();

        List<EmployeeTrendsDto> employeeTrendsDtoList = trends(userId, false).stream().filter((item) -> {
            // statusList is null when trendsInner found no status row for the employee.
            if (item.getStatusList() == null) return false;
            if (item.getType() != 20) return false;
            return true;
        }).collect(Collectors.toList());

        if (employeeTrendsDtoList.size() == 0) {
            return list;
        }
        long now = Instant.now().getEpochSecond();
        for (EmployeeTrendsDto employeeTrendsDto : employeeTrendsDtoList) {
            EmployeePadTrendsDto dto = EmployeePadTrendsDto.builder().employeeId(employeeTrendsDto.getEmployeeId())
                    .tagSortClockList(employeeTrendsDto.getTagSortClockList())
                    .workStatus(employeeTrendsDto.getWorkStatus())
                    .isBooking(employeeTrendsDto.getStatusList().getBookingStatus()).build();
            // 获取消费情况
            JsonResult<List<ConsumeDto>> financeRes = financeClient.listNoEndByEmployeeIdAndTime(userId, dto.getEmployeeId());
            if (!financeRes.isSuccess()) {
                throw new RuntimeException("finance模块接口错误:" + financeRes.getMessage());
            }
            if (financeRes.getData().size() > 0) {
                dto.setStatus(60);
                // Service end is quantity × serviceTime × 60 + serviceBegin, rounded up, taking
                // the maximum; for example quantity 1, serviceTime 60 and begin 5000 give 8600.
                long time = financeRes.getData().stream().map((item) -> {
                   return new BigDecimal(item.getQuantity())
                            .multiply(new BigDecimal(item.getServiceTime()))
                            .multiply(new BigDecimal(60))
                            .add(new BigDecimal(item.getServiceBegin()))
                            .setScale(0, RoundingMode.CEILING).longValue();
                }).reduce(Long::max).orElse(now);
                dto.setServiceEnd(time);
            } else if (employeeTrendsDto.getStatusList().getAppointOrderStatus() == EmployeeStatus.APPOINT_ORDER_STATUS_YES) {
                dto.setStatus(20);
            } else if (employeeTrendsDto.getStatusList().getOperationStatus() == EmployeeStatus.OPERATION_STATUS_SUSPEND) {
                dto.setStatus(30);
            } else if (employeeTrendsDto.getStatusList().getAttendanceStatus() == EmployeeStatus.ATTENDANCE_STATUS_WORK) {
                dto.setStatus(10);
            } else if (employeeTrendsDto.getStatusList().getAttendanceStatus() == EmployeeStatus.ATTENDANCE_STATUS_OVERTIME) {
                dto.setStatus(50);
            } else if (employeeTrendsDto.getStatusList().getAttendanceStatus() == EmployeeStatus.ATTENDANCE_STATUS_REST) {
                dto.setStatus(40);
            }
            list.add(dto);
        }
        return list;
    }

    /**
     *
     * 内部封装
     * @param list
     */
    public void trendsInner(long userId, List<EmployeeTrendsDto> list, boolean canPc) {
        // Fills clock, appointment and status data into the given list in place. Only type-20
        // employees get normal-clock, tag-clock, original-arrangement and status data; every
        // employee ends with appointment clock info. The default below has one entry per clock
        // type with num 0, and that one list instance is shared by every employee given the
        // default.
        List<Map<String, Object>> appointOrderClockInfoDef = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : BasicConstant.CLOCK_TYPE_NAME_ALIAS.entrySet()) {
            appointOrderClockInfoDef.add(new HashMap<String, Object>() {{
                put("clock_value", entry.getKey());
                put("clock_name", entry.getValue());
                put("num", 0);
            }});
        }
        // 获取业务日期
        String date = commonService.getBusinessDate(userId);
        // 获取类型为20的技师ID
        List<Long> employeeIdsYes = list.stream().filter((item) -> item.getType() == 20)
                .map(EmployeeTrendsDto::getEmployeeId).distinct().collect(Collectors.toList());
        // With no type-20 employees, every query is skipped and only the default appointment info
        // is applied.
        if (employeeIdsYes.size() > 0) {
            // Normal-clock rows for the business date, with project clock type 0.
            List<EmployeeNormalClockDto> employeeNormalClockDtoList = employeeNormalClockMapper.findListByEmployeeIds(userId, date, 0L, employeeIdsYes)
                    .stream().map((item) -> modelMapper.map(item, EmployeeNormalClockDto.class)).collect(Collectors.toList());
            // Appointment orders are read over the range returned by commonService, not by the
            // date string.
            long start = commonService.getStartDate(userId);
            long end = commonService.getEndDate(userId);
            List<AppointOrder> appointOrderList = appointOrderMapper.findListByEmployeeIds(userId, start, end, employeeIdsYes);
            // Tag-clock rows grouped per employee; an employee can have one row per tag.
            Map<Long, List<EmployeeClockDto>>
                    employeeClockMap = employeeClockMapper.findListByEmployeeIds(userId, date, 0L, employeeIdsYes)
                    .stream().map((item) -> modelMapper.map(item, EmployeeClockDto.class))
                    .collect(Collectors.groupingBy(EmployeeClockDto::getEmployeeId));
            List<OriginalArrangeDto> originalArrangeDtoList = originalArrangeMapper.findListByEmployeeIds(userId, employeeIdsYes)
                    .stream().map((item) -> modelMapper.map(item, OriginalArrangeDto.class)).collect(Collectors.toList());
            // Status rows grouped per employee; the loop below requires exactly one per employee.
            Map<Long, List<EmployeeStatusDto>> employeeStatusDtoMap = employeeStatusMapper.findListByEmployeeIds(userId, employeeIdsYes).stream()
                    .map((item) -> modelMapper.map(item, EmployeeStatusDto.class)).collect(Collectors.groupingBy(EmployeeStatusDto::getEmployeeId));
            List<EmployeeTrendsDto> employeeList = list.stream().filter((item) -> item.getType() == 20).collect(Collectors.toList());
            for (EmployeeTrendsDto employeeTrendsDto : employeeList) {
                // When the order list is empty for the whole set, every employee receives the
                // shared default list.
                employeeTrendsDto.setAppointOrderClockInfo(
                        getAppointOrderClockInfo(employeeTrendsDto.getEmployeeId(), appointOrderList, appointOrderClockInfoDef)
                );
                // A missing row yields null when canPc is false, and a placeholder with id 0 and
                // num 0 when it is true.
                EmployeeNormalClockDto employeeNormalClockDto = getEmployeeNormalClockInfo(employeeTrendsDto.getEmployeeId(), employeeNormalClockDtoList, canPc);
                if (canPc) {
                    // The PC view also stamps the business date onto the normal-clock DTO;
                    // otherwise both branches store the same object.
                    employeeNormalClockDto.setDate(date);
                    employeeTrendsDto.setEmployeeNormalClockInfo(employeeNormalClockDto);
                } else {
                    employeeTrendsDto.setEmployeeNormalClockInfo(employeeNormalClockDto);
                }
                // The default is built on every iteration and used only when the employee has no
                // tag-clock rows. It is one entry with id 0, num 0 and the first tag id in the
                // set's iteration order, or 0 when the set is empty.
                employeeTrendsDto.setEmployeeClockInfo(employeeClockMap.getOrDefault(
                        employeeTrendsDto.getEmployeeId(),
                        new ArrayList<EmployeeClockDto>(){{
                            add(EmployeeClockDto.builder().id(0L)
                                    .num(0)
                                    .tagId(employeeTrendsDto.getTagIds().size() > 0 ? employeeTrendsDto.getTagIds().iterator().next().longValue() : 0L)
                                    .build());
                        }}
                        ));
                employeeTrendsDto.setOriginalArrangeInfo(getOriginalArrangeInfo(employeeTrendsDto.getEmployeeId(), originalArrangeDtoList));
                // Employees without a status row keep statusList null, which padTrends filters
                // out.
                if (employeeStatusDtoMap.containsKey(employeeTrendsDto.getEmployeeId())) {
                    List<EmployeeStatusDto> employeeStatusDtos = employeeStatusDtoMap.get(employeeTrendsDto.getEmployeeId());
                    // More than one status row for an employee fails the whole call.
                    if (employeeStatusDtos.size() != 1) {
                        throw new RuntimeException("技师工作状态有误");
                    }
                    employeeTrendsDto.setStatusList(employeeStatusDtos.get(0));
                    employeeTrendsDto.setClockStatus(employeeStatusDtos.get(0).getClockStatus());
                }
            }
        }
        // Non-type-20 employees, and any employee left without info, get the shared default.
        for (EmployeeTrendsDto employeeTrendsDto : list) {
            if (employeeTrendsDto.getAppointOrderClockInfo() == null) {
                employeeTrendsDto.setAppointOrderClockInfo(appointOrderClockInfoDef);
            }
        }
    }

    /**
     * tv端调用
     * @return
     */
    public List<Map<String, Object>> tvList(long userId) {
        // Merges each trend entry with that employee's record from listEmployee into one flat map
        // per employee. Trend entries without a matching record are skipped.
        JsonResult<List<EmployeeDto>> basicJsonResult = basicClient.listEmployee(userId);
        if (!basicJsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误:" + basicJsonResult.getMessage());
        }
        List<EmployeeTrendsDto> employeeTrendsDtoList = trends(userId, false);
        if (employeeTrendsDtoList.size() == 0) {
            return new ArrayList<>();
        }
        // toMap throws on a duplicate employee id in the basic list.
        Map<Long, EmployeeDto> employeeDtoMap = basicJsonResult.getData().stream()
                .collect(Collectors.toMap(EmployeeDto::getEmployeeId, Function.identity()));
        List<Map<String, Object>> list = new ArrayList<>();
        for (EmployeeTrendsDto dto : employeeTrendsDtoList) {
            if (employeeDtoMap.containsKey(dto.getEmployeeId())) {
                // beanToMap converts keys to underscore case and keeps null values, so both maps
                // use the same key style.
                Map<String, Object> employeeTrendsMap = BeanUtil.beanToMap(dto, true, false);
                Map<String, Object> employeeMap = BeanUtil.beanToMap(employeeDtoMap.get(dto.getEmployeeId()), true, false);
                // Fields present in both maps take the employee record's value, since it is copied
                // in last.
                employeeTrendsMap.putAll(employeeMap);
                list.add(employeeTrendsMap);
            }
        }
        return list;
    }

    /**
     * Builds a trend entry for every employee from basic info, enriches it through trendsInner,
     * attaches a tag-sort list per the clock rule, and sorts by employee number. For PC,
     * placeholder normal clocks receive positional sort values.
     */
    public List<EmployeeTrendsDto> trends(long userId, boolean canPc) {
        // 获取技师信息
        JsonResult<List<EmployeeInfoDto>> employeeRes = basicClient.employeeInfoFindListByUserId(userId);
        if (!employeeRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + employeeRes.getMessage());
        }
        if (employeeRes.getData().size() == 0) {
            return new ArrayList<>();
        }
        List<EmployeeTrendsDto> list = employeeRes.getData().stream().map(employeeInfoDto -> EmployeeTrendsDto.builder()
                .employeeId(employeeInfoDto.getEmployeeId()).shift(employeeInfoDto.getShift())
                .tagIds(employeeInfoDto.getTagIds())
                .number(employeeInfoDto.getNumber())
                .type(employeeInfoDto.getType())
                .workStatus(employeeInfoDto.getWorkStatus())
                .build()).collect(Collectors.toList());
        // Must run before the loop below, which reads the employeeClockInfo and
        // employeeNormalClockInfo it fills.
        trendsInner(userId, list, canPc);
        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2590L);
        // Rules 1 and 4 build the list from tag clocks, with rule 1 zeroing sort_num; any other
        // value copies the normal clock's num and sort to every tag.
        int employeeClockRule = Integer.parseInt(dictionaryRes);
        for (EmployeeTrendsDto employeeTrendsDto : list) {
            if (employeeClockRule == 1 || employeeClockRule == 4) {
                // Non-type-20 employees have null clock info here, so each of their positive tag
                // ids gets a zeroed entry.
                employeeTrendsDto.setTagSortClockList(getTagSortClockList(employeeTrendsDto.getTagIds(),
                        employeeTrendsDto.getEmployeeId(),
                        employeeTrendsDto.getEmployeeClockInfo(),
                        employeeClockRule == 1));
            } else {
                employeeTrendsDto.setTagSortClockList(getNoTagSortClockList(employeeTrendsDto.getTagIds(), employeeTrendsDto.getEmployeeNormalClockInfo()));
            }
        }
        // Numbers are parsed to int by commonService before comparison, so "10" and "9" compare
        // numerically rather than as text.
        list = list.stream().sorted((o1, o2) -> {
            int n1 = commonService.parseNumber(o1.getNumber());
            int n2 = commonService.parseNumber(o2.getNumber());
            return commonService.sort(n1, n2, 1);
        }).collect(Collectors.toList());
        if (!canPc) {
            return list;
        }
        // PC only. A type-20 employee whose normal clock is the id-0 placeholder gets sort 1000
        // plus its index in the sorted list; for example, the third entry gets 1002. Because canPc
        // is true here, getEmployeeNormalClockInfo never returned null for these employees.
        int number = 1000;
        for (int i = 0; i < list.size(); i++) {
            EmployeeTrendsDto employeeTrendsDto = list.get(i);
            if (employeeTrendsDto.getType() == 20) {
                EmployeeNormalClockDto employeeNormalClockDto = employeeTrendsDto.getEmployeeNormalClockInfo();
                if (employeeNormalClockDto.getId() == 0L) {
                    employeeNormalClockDto.setSort(number + i);
                }
            }
        }
        return list;
    }

    /**
     * 构建没有排钟信息的排序
     * @param tagIds
     * @return
     */
    public List<Map<String, Object>> getNoTagSortClockList(Set<Long> tagIds, EmployeeNormalClockDto employeeNormalClockInfo) {
        // Gives every positive tag id, plus a trailing tag-0 entry, the same num and sort from the
        // normal clock; null info gives zeros. For example, tags {3, 7} with num 2 and sort 5 give
        // three maps (3, 7, 0), each with sort_num 2 and sort_sort 5. An empty set yields only the
        // tag-0 entry.
        List<Map<String, Object>> list = new ArrayList<>();
        int num = 0;
        int sort = 0;
        if (employeeNormalClockInfo != null) {
            num = employeeNormalClockInfo.getNum();
            sort = employeeNormalClockInfo.getSort();
        }
        for (Long tagId : tagIds) {
            if (tagId <= 0) {
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("tag_id", tagId); map.put("sort_num", num); map.put("sort_sort", sort);
            list.add(map);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("tag_id", 0L); map.put("sort_num", num); map.put("sort_sort", sort);
        list.add(map);
        return list;
    }

    /**
     * 获取技师钟信息，技师id传 clock_value -> num
     * @param employeeId
     * @param appointOrderList
     * @return
     */
    public List<Map<String, Object>> getAppointOrderClockInfo(long employeeId,
                                                              List<AppointOrder> appointOrderList,
                                                              List<Map<String, Object>> appointOrderClockInfoDef) {
        // Counts this employee's orders per clock type; for example, two orders of one type and
        // one of another give num 2 and 1, and 0 for every other type. An empty or null order list
        // returns the caller's default list itself, not a copy.
        if (appointOrderList == null || appointOrderList.size() == 0) {
            return appointOrderClockInfoDef;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : BasicConstant.CLOCK_TYPE_NAME_ALIAS.entrySet()) {
            list.add(new HashMap<String, Object>(){
                {
                    put("clock_value", entry.getKey());
                    put("clock_name", entry.getValue());
                    // count() stores a long, whereas the default list stores an int 0. The whole
                    // order list is rescanned for each clock type.
                    put("num", appointOrderList.stream().filter((item) ->
                            item.getEmployeeId() == employeeId && item.getClockType() == entry.getKey().intValue()).count());
                }
            });
        }
        return list;
    }

    /**
     * 技师钟信息，通过技师id获取
     * @param employeeId
     * @param employeeNormalClockDtoList
     * @return
     */
    private EmployeeNormalClockDto getEmployeeNormalClockInfo(long employeeId, List<EmployeeNormalClockDto> employeeNormalClockDtoList, boolean canPc) {
        // Expects at most one row per employee, and more than one throws. With no row, canPc
        // selects between an id-0 placeholder and null.
        if (employeeNormalClockDtoList == null || employeeNormalClockDtoList.size() == 0) {
            if (canPc) {
                return EmployeeNormalClockDto.builder().id(0L).num(0).build();
            } else {
                return null;
            }
        }
        List<EmployeeNormalClockDto> employeeNormalClockDtos = employeeNormalClockDtoList.stream()
                .filter((item) -> item.getEmployeeId() == employeeId).collect(Collectors.toList());
        if (employeeNormalClockDtos.size() == 0) {
            if (canPc) {
                return EmployeeNormalClockDto.builder().id(0L).num(0).build();
            } else {
                return null;
            }
        }
        if (employeeNormalClockDtos.size() != 1) {
            throw new RuntimeException("技师轮次排钟数据不合法");
        }
        return employeeNormalClockDtos.get(0);
    }

    /**
     * 获取原始排钟信息 通过技师id获取
     * @param employeeId
     * @param originalArrangeDtoList
     * @return
     */
    private List<OriginalArrangeDto> getOriginalArrangeInfo(long employeeId, List<OriginalArrangeDto> originalArrangeDtoList) {
        // Returns the employee's rows in list order, or an empty list when there are none.
        if (originalArrangeDtoList == null || originalArrangeDtoList.size() == 0) {
            return new ArrayList<>();
        }
        return originalArrangeDtoList.stream()
                .filter((item) -> item.getEmployeeId() == employeeId).collect(Collectors.toList());
    }

    /**
     * 获取标签排钟信息
     * @param employeeId
     * @param employeeClockDtoList
     * @param canClockTag 特殊情况 如果是直接获取标签排钟的话，等于0
     * @return
     */
    public List<Map<String, Object>> getTagSortClockList(Set<Long> tagIds,
                                                         long employeeId,
                                                         List<EmployeeClockDto> employeeClockDtoList,
                                                         boolean canClockTag) {
        // 通过标签的遍历，从职员排钟中获取信息
        List<Map<String, Object>> list = new ArrayList<>();
        // An empty or null tag set yields an empty list even if clock rows exist.
        if (tagIds == null || tagIds.size() == 0) {
            return list;
        }
        // With no clock rows, only positive tag ids receive zeroed entries.
        if (employeeClockDtoList == null || employeeClockDtoList.size() == 0) {
            // 返回默认值
            for (Long tagId : tagIds) {
                if (tagId <= 0) {
                    continue;
                }
                list.add(new HashMap<String, Object>() {
                    {
                        put("tag_id", tagId);
                        put("sort_num", 0);
                        put("sort_sort", 0);
                    }
                });
            }
            return list;
        }
        // The employee's rows are added as they are, including rows for tags not in tagIds.
        // canClockTag forces sort_num to 0 while keeping sort.
        List<EmployeeClockDto> employeeClockDtos = employeeClockDtoList.stream()
                                            .filter((item) -> item.getEmployeeId() == employeeId)
                                            .collect(Collectors.toList());
        for (EmployeeClockDto employeeClockDto : employeeClockDtos) {
            list.add(new HashMap<String, Object>(){
                {
                    put("tag_id", employeeClockDto.getTagId());
                    put("sort_num", canClockTag ? 0 : employeeClockDto.getNum());
                    put("sort_sort", employeeClockDto.getSort());
                }
            });
        }
        // 检测是否有遗漏的tagId，如果有的话，装入默认值
        for (Long tagId : tagIds) {
            int num = 0;
            for (Map<String, Object> map : list) {
                // objectToLong normalizes the stored tag_id so the equals against a Long compares
                // values.
                if (commonService.objectToLong(map.get("tag_id")).equals(tagId)) {
                    num++;
                }
            }
            if (num == 0) {
                list.add(new HashMap<String, Object>(){
                    {
                        put("tag_id", tagId);
                        put("sort_num", 0);
                        put("sort_sort", 0);
                    }
                });
            }
        }
        return list;
    }

    /**
     * 获取职员轮次变动记录
     * @param userId
     * @param employeeId
     * @param tagId
     * @return
     */
    public List<Map<String, Object>> arrangeRecord(long userId, long employeeId, long tagId) {
        // Summarizes one employee's rotation for the business date: a total entry from the normal
        // clock when tagId is 0, or from the tag clock otherwise, followed by one count per
        // arrange-record type. Project clock type is fixed at 0 for both lookups.
        int projectClockType = 0;
        // 根据日期和职员id获取相关所有变动记录 归结为一个map类型
        String date = commonService.getBusinessDate(userId);
        List<Map<String, Object>> list = new ArrayList<>();
        // A missing clock row reports a total of 0.
        if (tagId == 0) {
            EmployeeNormalClock employeeNormalClock = employeeNormalClockMapper.findOneByEmployeeId(userId, date, projectClockType, employeeId);
            list.add(new HashMap<String, Object>(){{
                put("key", "total");
                put("name", "当前轮数");
                put("value", employeeNormalClock == null ? 0 : employeeNormalClock.getNum());
            }});
        } else {
            EmployeeClock employeeClock = employeeClockMapper.findOneByEmployeeId(userId, date, projectClockType, employeeId, tagId);
            list.add(new HashMap<String, Object>(){{
                put("key", "total");
                put("name", "当前轮数");
                put("value", employeeClock == null ? 0 : employeeClock.getNum());
            }});
        }
        // These maps supply the response key and label for each type; a type in TYPE_NAME_ALIAS
        // that is missing here gets null for both.
        Map<Integer, String> keyMap = new HashMap<Integer, String>(){{
            put(ArrangeRecord.TYPE_INIT, "init");
            put(ArrangeRecord.TYPE_NORMAL, "normal");
            put(ArrangeRecord.TYPE_MANUAL_ADD, "manualAdd");
            put(ArrangeRecord.TYPE_MANUAL_MINUS, "manualMinus");
            put(ArrangeRecord.TYPE_JUMP, "jump");
            put(ArrangeRecord.TYPE_ADD, "add");
            put(ArrangeRecord.TYPE_CALL, "call");
            put(ArrangeRecord.TYPE_OVERTIME, "overtime");
            put(ArrangeRecord.TYPE_NO, "no");
        }};
        Map<Integer, String> nameMap = new HashMap<Integer, String>(){{
            put(ArrangeRecord.TYPE_INIT, "累计欠排");
            put(ArrangeRecord.TYPE_NORMAL, "排钟");
            put(ArrangeRecord.TYPE_MANUAL_ADD, "加轮数");
            put(ArrangeRecord.TYPE_MANUAL_MINUS, "减轮数");
            put(ArrangeRecord.TYPE_JUMP, "跳钟");
            put(ArrangeRecord.TYPE_ADD, "加钟");
            put(ArrangeRecord.TYPE_CALL, "点钟");
            put(ArrangeRecord.TYPE_OVERTIME, "加班排钟");
            put(ArrangeRecord.TYPE_NO, "不轮过");
        }};
        // Entries follow the iteration order of TYPE_NAME_ALIAS, with one service query per type.
        for (Integer type : ArrangeRecord.TYPE_NAME_ALIAS.keySet()) {
            list.add(new HashMap<String, Object>(){{
                put("key", keyMap.get(type));
                put("name", nameMap.get(type));
                put("value", arrangeRecordService
                        .findNumTotalByEmployeeId(userId, employeeId, date, tagId, type));
            }});
        }
        return list;
    }

    /**
     * Sends a suspend with the current epoch second to the basic client and queues any non-empty
     * returned map under "employee:suspend". rollbackFor widens rollback to checked exceptions.
     */
    @Transactional(rollbackFor = Exception.class)
    public void suspend(long employeeId) {
        JsonResult<Map<String, Object>> res = basicClient.employeeInfoSuspendById(employeeId, Instant.now().getEpochSecond());
        if (!res.isSuccess()) {
            throw new RuntimeException(res.getMessage());
        }
        // A null or empty payload queues nothing.
        if (res.getData() != null && res.getData().size() > 0) {
            List<Map<String, Object>> tempTransferList = new ArrayList<>();
            tempTransferList.add(res.getData());
            transferCommonService.insertList(tempTransferList, "employee:suspend");
        }
    }

    /**
     * Mirror of suspend: recovers the employee and queues the returned map under
     * "employee:recover".
     */
    @Transactional(rollbackFor = Exception.class)
    public void recover(long employeeId) {
        JsonResult<Map<String, Object>> res = basicClient.employeeInfoRecoverById(employeeId, Instant.now().getEpochSecond());
        if (!res.isSuccess()) {
            throw new RuntimeException(res.getMessage());
        }
        if (res.getData() != null && res.getData().size() > 0) {
            List<Map<String, Object>> tempTransferList = new ArrayList<>();
            tempTransferList.add(res.getData());
            transferCommonService.insertList(tempTransferList, "employee:recover");
        }
    }

    /**
     * Returns the first clock-on time of the business date, the last clock-off time of the
     * previous day, both as HH:mm, and the employee's mobile. Missing or unparsable times stay as
     * empty strings.
     */
    public Map<String, Object> bottomInfo(long userId, long employeeId) {
        // 获取业务日期
        String date = commonService.getBusinessDate(userId);
        // 当天最新最快的开始打卡
        PunchRecord on = punchRecordMapper.findFirstOn(userId, date, employeeId);
        PunchRecord off = null;
        try {
            SimpleDateFormat sdfForLast = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Midnight of the business date, parsed in the default time zone and in seconds, minus
            // one second falls on the previous calendar day; this also covers month and year
            // boundaries. The value is then scaled back to milliseconds for Date.
            long zero = sdfForLast.parse(date + " 00:00:00").getTime() / 1000;
            zero = zero - 1;
            zero = zero * 1000;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String beforeDate = sdf.format(new Date(zero)); // 减一
            // 上一天最新的结束打卡
            off = punchRecordMapper.findLastOff(userId, beforeDate, employeeId);
        } catch (ParseException e) {
            // A parse failure is only printed, which leaves off null so off_time stays empty.
            e.printStackTrace();
        }
        Map<String, Object> resultMap = new HashMap<>();
        // Both times default to empty strings, so the keys are always present.
        resultMap.put("on_time", "");
        resultMap.put("off_time", "");
        if (on != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // createdAt is expected in "yyyy-MM-dd HH:mm:ss" form and is reduced to hours and
                // minutes.
                long onTime = simpleDateFormat.parse(on.getCreatedAt()).getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                resultMap.put("on_time", sdf.format(new Date(onTime)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (off != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // The same reformatting applies to the previous day's last clock-off.
                long offTime = simpleDateFormat.parse(off.getCreatedAt()).getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                resultMap.put("off_time", sdf.format(new Date(offTime)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The mobile comes from commonService and is added regardless of punch data.
        resultMap.put("mobile", commonService.getMobileByEmployeeId(userId, employeeId));
        return resultMap;
    }
}
