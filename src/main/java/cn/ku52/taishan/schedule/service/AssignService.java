/*
 * Assigns technicians to waiting appointment orders and rebuilds each user's expected-assignment
 * rows. run loads the waiting orders, ranks them, works out an earliest start time from a minute
 * offset in the dictionary, and for each order searches on-duty and then, unless the overtime rule
 * value is 2, overtime employees. Each candidate is checked against pending orders, the booking
 * flag, project coverage, this run's earlier picks and the room skip window. A match is written by
 * saveInner in its own transaction, together with the employee status change, clock re-sort and
 * change records. handleExpectAppoint then regenerates expected rows among busy employees and
 * throws ROLLBACK to undo everything when the result matches the old rows. Both transactional
 * methods are reached through the injected assignService proxy.
 */
package cn.ku52.taishan.schedule.service;

import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeForAssignDto;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.client.FinanceClient;
import cn.ku52.taishan.finance.dto.EmployeeRemindInnerDto;
import cn.ku52.taishan.schedule.mapper.AppointOrderMapper;
import cn.ku52.taishan.schedule.mapper.AppointSkipMapper;
import cn.ku52.taishan.schedule.mapper.EmployeeClockMapper;
import cn.ku52.taishan.schedule.mapper.EmployeeNormalClockMapper;
import cn.ku52.taishan.schedule.mapper.EmployeeStatusMapper;
import cn.ku52.taishan.schedule.mapper.ExpectAppointMapper;
import cn.ku52.taishan.schedule.model.AppointOrder;
import cn.ku52.taishan.schedule.model.AppointSkip;
import cn.ku52.taishan.schedule.model.EmployeeClock;
import cn.ku52.taishan.schedule.model.EmployeeNormalClock;
import cn.ku52.taishan.schedule.model.EmployeeStatus;
import cn.ku52.taishan.schedule.model.ExpectAppoint;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 预约单技师分配，以及期望排单
 */
@Service
public class AssignService {
    /**
     * Per-day clock rows (num and sort) used to rank employees when the clock rule value is
     * neither 1 nor 4.
     */
    @Resource
    EmployeeNormalClockMapper employeeNormalClockMapper;
    @Resource
    AppointOrderMapper appointOrderMapper;
    /**
     * Remote basic-module client. Every call in this class sets AuthContext to the user and
     * employee id "0" around it, and turns a failed JsonResult into a RuntimeException.
     */
    @Resource
    BasicClient basicClient;

    /**
     * Receives the change records gathered during a save (maps with userId, type, conditionData,
     * data, modifyData). It is called last, after every database write in that method has
     * succeeded.
     */
    @Autowired
    TransferCommonService transferCommonService;

    @Resource
    EmployeeStatusMapper employeeStatusMapper;

    @Resource
    ExpectAppointMapper expectAppointMapper;

    @Autowired
    EmployeeClockService employeeClockService;

    @Resource
    EmployeeClockMapper employeeClockMapper;

    /**
     * Source of the per-room skip window checked in checkRoomEmployeeAppointSkip.
     */
    @Resource
    AppointSkipMapper appointSkipMapper;

    /**
     * Used only on the expected-assignment path, to fetch unfinished reminders whose end times
     * rank busy employees.
     */
    @Autowired
    FinanceClient financeClient;

    @Autowired
    CommonService commonService;

    /**
     * Used by the busy-employee lookups to build their status map keyed by employee id.
     */
    @Resource
    ModelMapper modelMapper;

    @Autowired
    AssignService assignService;

    /**
     * 针对所有待分配的预约单进行技师分配
     */
    public void run(long userId) {
        // Waiting orders for this user only. When none exist, run returns at once, so
        // handleExpectAppoint is not reached and the expected rows stay as they were.
        List<AppointOrder> appointOrderList = appointOrderMapper.findWaitList(userId);

        if (appointOrderList.size() == 0) {
            return;
        }

        //第一步：加载预约单，并进行排序（sort 降序，预约排序升序，ID升序）
        appointOrderList = appointOrderList.stream().sorted((o1, o2) -> {
            if (o1.getSort() == o2.getSort()) {
                if (o1.getAppointSort().equals(o2.getAppointSort())) {
                    return commonService.sortString(o1.getId(), o2.getId(), 1);
                }
                return o1.getAppointSort().compareTo(o2.getAppointSort());
            }
            return commonService.sort(o1.getSort(), o2.getSort(), -1);
        }).collect(Collectors.toList());

        //第二步：进行分配技师

        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2610L);
        // A non-numeric dictionary value makes parseInt throw NumberFormatException, which ends
        // run before any order is touched.
        int autoCreateTime = Integer.parseInt(dictionaryRes);

        //分钟为单位
        if (autoCreateTime < 0) {
            autoCreateTime = 0;
        }
        //转成秒为单位
        autoCreateTime = autoCreateTime * 60;
        //最早的起始时间 （当前时间 + 秒）
        long beginTime = Instant.now().getEpochSecond() + autoCreateTime;

        //已排期员工ID
        List<Long> excludeEmployeeIds = new ArrayList<>();

        //验证队列里的预约单
        for (AppointOrder appointOrder : appointOrderList) {

            // projectContent is a JSON array of maps. Each map carries project_id, and
            // getEndTimeForAppoint also reads quantity.
            List<Map<String, Object>> projectInfoList = JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);
            List<Long> projectIds = projectInfoList.stream()
                    .map((stringObjectMap -> commonService.objectToLong(stringObjectMap.get("project_id"))))
                    .collect(Collectors.toList());

            //基础系统 根据项目ID，判断是否有项目有自钟项目，
            AuthContext.setUserId(String.valueOf(userId));
            AuthContext.setEmployeeId("0");
            // The clock type for the whole order is decided by the basic service from all of its
            // project ids, and it selects which clock rows are read later.
            JsonResult<Long> projectClockTypeRes = basicClient.projectClockForProjectIds(userId, projectIds);
            AuthContext.removeUserId();
            AuthContext.removeEmployeeId();
            if (!projectClockTypeRes.isSuccess()) {
                throw new RuntimeException("basic模块接口错误: " + projectClockTypeRes.getMessage());
            }
            //项目钟类型
            Long projectClockType = projectClockTypeRes.getData();

            // Total service seconds for the order's projects; see getEndTimeForAppoint.
            long endTime = this.getEndTimeForAppoint(userId, beginTime, projectInfoList);

            //根据条件，查找是否有空闲的员工，
            long employeeId = saveActionForRun(appointOrder, userId, projectClockType, projectIds, beginTime, endTime, excludeEmployeeIds);
            //已排期员工记录
            if (employeeId > 0) {
                // Only a real assignment (id above zero) is recorded, so an order that found
                // nobody does not block anyone.
                excludeEmployeeIds.add(employeeId);
            }

        }
        //第三步：运行后，需要处理其他遗留的预约
        try {
            // Goes through the proxy so that the delete, the insert and the ROLLBACK check all
            // share one transaction.
            assignService.handleExpectAppoint(userId);
        } catch (Exception e) {
            // ROLLBACK means the regenerated expected rows equalled the old ones and everything
            // was undone on purpose. Any other exception is printed and swallowed, so run still
            // returns normally.
            if ("ROLLBACK".equals(e.getMessage())) {
                return;
            }
            e.printStackTrace();
        }

    }


    /**
     * Returns the assigned employee id, or 0 when no employee matched or saveInner declined the
     * save.
     */
    public long saveActionForRun(AppointOrder appointOrder, long userId, Long projectClockType, List<Long> projectIds, long beginTime,
                                 long endTime, List<Long> excludeEmployeeIds) {

        // beginTime and endTime are handed on with the other criteria; the candidate checks use
        // roomId, projectIds and the exclude list.
        long employeeId = findAllowAssignEmployee(userId, projectClockType, appointOrder.getEmployeeTagId(), appointOrder.getRoomId(), projectIds, appointOrder.getEmployeeSex(), beginTime,
                endTime, excludeEmployeeIds);

        //分配不到的情况下
        if (employeeId == 0) {
            return 0;
        }

        //如果有排上了，那么直接存储，到预约单
        boolean result = assignService.saveInner(appointOrder, projectClockType, employeeId);
        //排上钟失败的情况下也不进行提示
        if (!result) {
            return 0;
        }
        return employeeId;
    }

    /**
     * 查找是否有空闲的员工，先查上班员工，再按加班规则查加班员工
     */
    public long findAllowAssignEmployee(long userId, long projectClockType, long tagId, long roomId,
                                        List<Long> projectIds, int sex, long beginTime, long endTime, List<Long> excludeEmployeeIds) {
        //员工ID
        long assignEmployeeId = 0;

        // An order with no projects is never assigned, and no employee lookup is made.
        if (projectIds.size() <= 0) {
            return assignEmployeeId;
        }
        //根据标签ID和性别，查找空闲的员工
        List<EmployeeForAssignDto> employeeForAssignDtoList = findFreeEmployee(userId, projectClockType, tagId, sex);

        //有符合的员工继续查询
        if (employeeForAssignDtoList.size() > 0) {
            // Candidates arrive already ranked by sortForAssignEmployee, so the first one that
            // passes every check wins.
            for (EmployeeForAssignDto employeeForAssignDto : employeeForAssignDtoList) {
                boolean result = checkEmployeeAssign(employeeForAssignDto, roomId, projectIds, excludeEmployeeIds);
                if (!result) {
                    continue;
                }
                //到这里的话，说明，已经排期上了
                assignEmployeeId = employeeForAssignDto.getEmployeeId();
                break;
            }
        }
        if (assignEmployeeId > 0) {
            return assignEmployeeId;
        }
        //按照加班规则来判断
        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2870L);
        // The overtime rule is read only after no on-duty employee qualified. A value of 2 stops
        // the search, and any other value falls through to overtime employees.
        int overtimeAssignAppointRule = Integer.parseInt(dictionaryRes);

        if (overtimeAssignAppointRule == 2) {
            return 0;
        }

        // Same checks as the on-duty pass, including the shared exclude list.
        List<EmployeeForAssignDto> employeeForAssignDtoList2 = findOverTimeFreeEmployee(userId, projectClockType, tagId, sex);

        if (employeeForAssignDtoList2.size() > 0) {
            for (EmployeeForAssignDto employeeForAssignDto : employeeForAssignDtoList2) {
                boolean result = checkEmployeeAssign(employeeForAssignDto, roomId, projectIds, excludeEmployeeIds);
                if (!result) {
                    continue;
                }

                //到这里的话，说明，已经排期上了
                assignEmployeeId = employeeForAssignDto.getEmployeeId();
                break;
            }
        }

        return assignEmployeeId;
    }

    /**
     * 判断该技师是否能排期
     */
    public boolean checkEmployeeAssign(EmployeeForAssignDto employeeForAssignDto,
                                       long roomId, List<Long> projectIds, List<Long> excludeEmployeeIds) {
        //当前技师，不能有预约单处于未完成
        long userId = employeeForAssignDto.getUserId();

        // A technician who already holds a waiting order (an id is found for them) is rejected
        // before any remote call is made.
        boolean result = checkEmployeeNoAppointPendForSaveEmployee(userId, employeeForAssignDto.getEmployeeId());
        if (!result) {
            return false;
        }

        //不进行预约排钟，屏蔽该技师
        if (employeeForAssignDto.getIsBooking() == 10) {
            // isBooking is set to 10 in findFreeEmployee and findOverTimeFreeEmployee when the
            // status row's booking status is BOOKING_STATUS_YES; such technicians are skipped.
            return false;
        }

        //根据技师ID，查找技师能做的项目列表，预约的项目必须全部包含
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Fetches the ids of the projects this technician can perform.
        JsonResult<List<Long>> projectEmployeeRes =
                basicClient.projectEmployeeFindByEmployeeId(userId, employeeForAssignDto.getEmployeeId());
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!projectEmployeeRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + projectEmployeeRes.getMessage());
        }
        // A technician with no projects is rejected outright.
        if (projectEmployeeRes.getData().size() == 0) {
            return false;
        }
        // Every project id on the order must be in the technician's list. Example: order [3, 5]
        // against technician [3, 4] leaves noExists = [5], so the technician is rejected.
        List<Long> noExists = projectIds.stream().filter(item -> {
            return !projectEmployeeRes.getData().contains(item);
        }).collect(Collectors.toList());

        if (noExists.size() > 0) {
            return false;
        }

        //本次预约排钟已经排期过
        if (excludeEmployeeIds.contains(employeeForAssignDto.getEmployeeId())) {
            return false;
        }
        //排除频繁失约中的员工
        return this.checkRoomEmployeeAppointSkip(employeeForAssignDto.getUserId(), roomId, employeeForAssignDto.getEmployeeId());
    }

    /**
     * 如果在频繁失约中，失约时间加上频繁失约时长 小于当前时间的，才能预约上
     */
    private boolean checkRoomEmployeeAppointSkip(long userId, long roomId, long employeeId) {
        // Looks up a skip record by user, room and employee. No record means the technician has no
        // skip window in this room.
        AppointSkip appointSkip = this.appointSkipMapper.findOneByEmployeeIdAndRoomId(userId, roomId, employeeId);
        //不在频繁失约中，直接能预约上
        if (appointSkip == null) {
            return true;
        }
        long skipTime = appointSkip.getSkipTime();
        int duration = appointSkip.getDuration();
        //秒
        duration = duration * 60;
        // duration is stored in minutes and converted to seconds above. Example: skipTime 10000
        // and duration 30 give 10000 + 1800 = 11800, so the technician becomes eligible only once
        // now exceeds 11800. At exactly 11800 they are still excluded.
        long tempTime = skipTime + duration;
        long nowTime = Instant.now().getEpochSecond();
        //结束时间，小于当前时间
        return tempTime < nowTime;
    }

    /**
     * 正常上班
     */
    public List<EmployeeForAssignDto> findFreeEmployee(long userId, long projectClockType, long tagId, int sex) {
        //获取营业日期
        String businessDate = commonService.getBusinessDate(userId);

        //当前值班班次，
        List<Long> shiftIds = commonService.findOnDutyShift(userId);
        // With no shift currently on duty, no on-duty employee can be offered.
        if (shiftIds.size() == 0) {
            return new ArrayList<>();
        }

        //符合条件要求的员工状态
        List<EmployeeStatus> employeeStatusList = employeeStatusMapper.findFreeListByAttendanceStatus(userId, EmployeeStatus.ATTENDANCE_STATUS_WORK);

        // Only status rows in work attendance that the mapper treats as free are considered.
        if (employeeStatusList.size() == 0) {
            return new ArrayList<>();
        }


        //出钟（牌）规则 2590
        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2590L);
        // Rule values 1 and 4 use the tag-based clock path and pass the rule on, so value 4 can
        // take num from the tag clock. Every other value uses the normal clock path. This path
        // passes 20 as the shift argument, and the overtime path passes 10.
        List<EmployeeForAssignDto> employeeForAssignDtoList;

        //跟牌排钟
        if (Integer.parseInt(dictionaryRes) == 1 || Integer.parseInt(dictionaryRes) == 4) {
            employeeForAssignDtoList = findFreeEmployeeWithTagClock(userId, projectClockType, tagId, employeeStatusList, sex, shiftIds, businessDate,
                    20, Integer.parseInt(dictionaryRes));
        } else {
            //钟序
            employeeForAssignDtoList = findFreeEmployeeWithNoTagClock(userId, projectClockType, tagId, employeeStatusList, sex, shiftIds, businessDate,
                    20L, 0);
        }


        //为空，直接返回
        if (employeeForAssignDtoList.size() == 0) {
            return employeeForAssignDtoList;
        }

        //预约状态
        Map<Long, EmployeeStatus> employeeStatusHashMap = employeeStatusList.stream().collect(Collectors.toMap(EmployeeStatus::getEmployeeId, Function.identity()));
        for (EmployeeForAssignDto employeeForAssignDto : employeeForAssignDtoList) {
            // Defaults to 20 and becomes 10 only for a matching status row with
            // BOOKING_STATUS_YES. checkEmployeeAssign rejects 10.
            int isBooking = 20;
            if (employeeStatusHashMap.containsKey(employeeForAssignDto.getEmployeeId())) {
                EmployeeStatus employeeStatus = employeeStatusHashMap.get(employeeForAssignDto.getEmployeeId());
                if (employeeStatus.getBookingStatus() == EmployeeStatus.BOOKING_STATUS_YES) {
                    isBooking = 10;
                }
            }
            employeeForAssignDto.setIsBooking(isBooking);
        }

        return employeeForAssignDtoList;
    }

    /**
     * 加班
     */
    public List<EmployeeForAssignDto> findOverTimeFreeEmployee(long userId, long projectClockType, long tagId, int sex) {
        //获取营业日期
        String businessDate = commonService.getBusinessDate(userId);

        //符合条件要求的员工状态
        List<EmployeeStatus> employeeStatusList = employeeStatusMapper.findFreeListByAttendanceStatus(userId, EmployeeStatus.ATTENDANCE_STATUS_OVERTIME);

        // Same flow as findFreeEmployee, but for overtime attendance, and with no on-duty shift
        // requirement.
        if (employeeStatusList.size() == 0) {
            return new ArrayList<>();
        }


        //出钟（牌）规则 2590
        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2590L);
        List<EmployeeForAssignDto> employeeForAssignDtoList;

        // An empty shift list is passed on purpose for overtime employees, unlike the on-duty
        // path, which sends the current shifts.
        List<Long> shiftIds = new ArrayList<>();

        //跟牌排钟
        if (Integer.parseInt(dictionaryRes) == 1 || Integer.parseInt(dictionaryRes) == 4) {
            // The overtime path passes 10 as the shift argument. For the normal clock path it
            // passes 1 as the last argument, where the on-duty path passes 0.
            employeeForAssignDtoList = findFreeEmployeeWithTagClock(userId, projectClockType, tagId, employeeStatusList, sex, shiftIds, businessDate,
                    10, Integer.parseInt(dictionaryRes));
        } else {
            //钟序
            employeeForAssignDtoList = findFreeEmployeeWithNoTagClock(userId, projectClockType, tagId, employeeStatusList, sex, shiftIds, businessDate,
                    10L, 1);
        }

        //预约状态
        Map<Long, EmployeeStatus> employeeStatusHashMap = employeeStatusList.stream().collect(Collectors.toMap(EmployeeStatus::getEmployeeId, Function.identity()));
        // Booking flag mapping as in findFreeEmployee. When the result is empty, the loop simply
        // does nothing.
        for (EmployeeForAssignDto employeeForAssignDto : employeeForAssignDtoList) {
            int isBooking = 20;
            if (employeeStatusHashMap.containsKey(employeeForAssignDto.getEmployeeId())) {
                EmployeeStatus employeeStatus = employeeStatusHashMap.get(employeeForAssignDto.getEmployeeId());
                if (employeeStatus.getBookingStatus() == EmployeeStatus.BOOKING_STATUS_YES) {
                    isBooking = 10;
                }
            }
            employeeForAssignDto.setIsBooking(isBooking);

        }

        return employeeForAssignDtoList;
    }


    /**
     * 查找在岗技师 跟牌排钟
     */
    public List<EmployeeForAssignDto> findFreeEmployeeWithTagClock(long userId, long projectClockType, long tagId, List<EmployeeStatus> employeeStatusList, int sex,
                                                                   List<Long> shiftIds, String date, int nowShift, int employeeClockConfig) {

        // These ids restrict the basic-service lookup to employees with a matching status row.
        List<Long> employeeIds = employeeStatusList.stream().map(EmployeeStatus::getEmployeeId).collect(Collectors.toList());
        //快速查找
        Map<Long, EmployeeStatus> employeeStatusHashMap = employeeStatusList.stream().collect(Collectors.toMap(EmployeeStatus::getEmployeeId, Function.identity()));

        //基础系统   查找员工
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // The basic service filters by tag, sex and shifts, and returns candidate DTOs to be
        // enriched below.
        JsonResult<List<EmployeeForAssignDto>> employeeForAssignRes = basicClient.findEmployeeWithTagClock(userId,
                tagId, employeeIds, sex, shiftIds, nowShift);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!employeeForAssignRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + employeeForAssignRes.getMessage());
        }

        //过滤出跟牌的技师，并补充信息
        List<EmployeeForAssignDto> employeeForAssignDtoList = employeeForAssignRes.getData().stream().filter(employeeForAssignDto -> {
            // Each candidate needs its own clock row for this date, clock type and tag; without
            // one it is dropped. The filter also writes sort and priority fields onto the DTO as a
            // side effect.
            EmployeeClock employeeClock = employeeClockMapper.findOneByEmployeeId(userId, date, projectClockType, employeeForAssignDto.getEmployeeId(), tagId);
            if (employeeClock == null) {
                return false;
            }
            employeeForAssignDto.setEmployeeSort(employeeClock.getSort());
            // Only rule value 4 takes num from the tag clock row. For value 1, employeeNum stays
            // as the basic service delivered it.
            if (employeeClockConfig == 4) {
                employeeForAssignDto.setEmployeeNum(employeeClock.getNum());
            }

            // checkPrior is 1 when the status row has CLOCK_STATUS_PRIOR, which moves the employee
            // ahead in sortForAssignEmployee.
            int checkPrior = 0;
            if (employeeStatusHashMap.containsKey(employeeForAssignDto.getEmployeeId())) {
                EmployeeStatus employeeStatus = employeeStatusHashMap.get(employeeForAssignDto.getEmployeeId());
                if (employeeStatus.getClockStatus() == EmployeeStatus.CLOCK_STATUS_PRIOR) {
                    checkPrior = 1;
                }
            }
            employeeForAssignDto.setCheckPrior(checkPrior);

            return true;
        }).collect(Collectors.toList());

        // An empty result skips the sort; the caller treats it as no candidates.
        if (employeeForAssignDtoList.size() == 0) {
            return new ArrayList<>();
        }
        //排序
        employeeForAssignDtoList = sortForAssignEmployee(employeeForAssignDtoList);

        return employeeForAssignDtoList;
    }

    /**
     * 查找在岗技师，非跟牌，按钟序排钟
     */
    public List<EmployeeForAssignDto> findFreeEmployeeWithNoTagClock(long userId, long projectClockType, long tagId, List<EmployeeStatus> employeeStatusList, int sex,
                                                                     List<Long> shiftIds, String date, long nowShift, int returnAll) {

        // Ids of the status rows passed in, used to limit the basic-service query.
        List<Long> employeeIds = employeeStatusList.stream().map(EmployeeStatus::getEmployeeId).collect(Collectors.toList());
        //基础系统   查找员工
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Same remote lookup style as the tag path, but through the normal clock endpoint.
        JsonResult<List<EmployeeForAssignDto>> employeeForAssignDtoRes = basicClient.findEmployeeWithNoTagClock(userId,
                tagId, employeeIds, sex, shiftIds, nowShift);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!employeeForAssignDtoRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + employeeForAssignDtoRes.getMessage());
        }

        List<EmployeeForAssignDto> employeeForAssignDtoList = employeeForAssignDtoRes.getData();
        if (employeeForAssignDtoList.size() == 0) {
            return employeeForAssignDtoList;
        }

        // Normal clock rows for the returned employees on this business date and clock type,
        // ordered by num and then sort.
        List<EmployeeNormalClock> employeeNormalClockList = employeeNormalClockMapper.findListByEmployeeIds(userId, date, projectClockType,
                employeeForAssignDtoList.stream().map(EmployeeForAssignDto::getEmployeeId).collect(Collectors.toList())).stream().sorted((o1, o2) -> {
            if (o1.getNum() == o2.getNum()) {
                return commonService.sort(o1.getSort(), o2.getSort(), 1);
            }
            return commonService.sort(o1.getNum(), o2.getNum(), 1);
        }).collect(Collectors.toList());

        // With no clock rows at all, nobody can be ranked, so the list is emptied even though the
        // basic service returned employees.
        if (employeeNormalClockList.size() == 0) {
            return new ArrayList<>();
        }
        //技师 序号补充
        Map<Long, EmployeeNormalClock> employeeNormalClockMap = employeeNormalClockList.stream().collect(Collectors.toMap(EmployeeNormalClock::getEmployeeId, Function.identity()));
        Map<Long, EmployeeStatus> employeeStatusHashMap = employeeStatusList.stream().collect(Collectors.toMap(EmployeeStatus::getEmployeeId, Function.identity()));

        // Keeps only employees that have a normal clock row, copying its sort and num and setting
        // checkPrior from the status row.
        List<EmployeeForAssignDto> newEmployeeForAssignDtoList = employeeForAssignDtoList.stream().filter(employeeForAssignDto -> {
            int employeeSort = 0;
            int employeeNum = 0;

            if (employeeNormalClockMap.containsKey(employeeForAssignDto.getEmployeeId())) {
                EmployeeNormalClock employeeNormalClock = employeeNormalClockMap.get(employeeForAssignDto.getEmployeeId());
                employeeSort = employeeNormalClock.getSort();
                employeeNum = employeeNormalClock.getNum();
                employeeForAssignDto.setEmployeeSort(employeeSort);
                employeeForAssignDto.setEmployeeNum(employeeNum);

                int checkPrior = 0;
                if (employeeStatusHashMap.containsKey(employeeForAssignDto.getEmployeeId())) {
                    EmployeeStatus employeeStatus = employeeStatusHashMap.get(employeeForAssignDto.getEmployeeId());
                    if (employeeStatus.getClockStatus() == EmployeeStatus.CLOCK_STATUS_PRIOR) {
                        checkPrior = 1;
                    }

                }
                employeeForAssignDto.setCheckPrior(checkPrior);

                return true;
            }
            return false;
        }).collect(Collectors.toList());

        //排序
        newEmployeeForAssignDtoList = sortForAssignEmployee(newEmployeeForAssignDtoList);
        return newEmployeeForAssignDtoList;
    }

    /**
     * Ranks candidates by checkPrior descending, then employeeNum, employeeSort and the parsed
     * employee number ascending. Example: A (prior 1, num 5) comes before B (prior 0, num 1).
     * Between C and D, both prior 0 with num 2, sort 3 comes before sort 7.
     */
    private List<EmployeeForAssignDto> sortForAssignEmployee(List<EmployeeForAssignDto> employeeForAssignDtoList) {
        return employeeForAssignDtoList.stream().sorted((o1, o2) -> {
            if (o1.getCheckPrior() == o2.getCheckPrior()) {
                if (o1.getEmployeeNum() == o2.getEmployeeNum()) {
                    if (o1.getEmployeeSort() == o2.getEmployeeSort()) {
                        return commonService.sort(commonService.parseNumber(o1.getEmployeeNumber()),
                                commonService.parseNumber(o2.getEmployeeNumber()), 1);
                    }
                    return commonService.sort(o1.getEmployeeSort(), o2.getEmployeeSort(), 1);
                }
                return commonService.sort(o1.getEmployeeNum(), o2.getEmployeeNum(), 1);
            }
            return commonService.sort(o1.getCheckPrior(), o2.getCheckPrior(), -1);
        }).collect(Collectors.toList());
    }

    //把技师保存到预约单
    @Transactional(rollbackFor = Exception.class)
    public boolean saveInner(AppointOrder appointOrder, Long projectClockType, long employeeId) {
        //基础系统 员工查询
        AuthContext.setUserId(String.valueOf(appointOrder.getUserId()));
        AuthContext.setEmployeeId("0");
        // Looks up this single employee. An anonymous list subclass carries the one id.
        JsonResult<List<EmployeeInfoDto>> employeeInfoRes = basicClient.employeeInfoFindListByEmployeeIdsAndUserId(appointOrder.getUserId(), new ArrayList<Long>() {{
            add(employeeId);
        }});
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!employeeInfoRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + employeeInfoRes.getMessage());
        }
        // Returns false with no write when the employee is unknown, when the order already has an
        // employee (employeeId other than 0), or when the employee has a waiting order.
        if (employeeInfoRes.getData().size() == 0) {
            return false;
        }

        //当前预约没有安排技师
        if (appointOrder.getEmployeeId() != 0) {
            return false;
        }
        long userId = appointOrder.getUserId();
        //当前技师，不能有预约单处于未完成
        boolean result = checkEmployeeNoAppointPendForSaveEmployee(userId, employeeId);
        // Re-checked here because the candidate check ran earlier and the database may have
        // changed since.
        if (!result) {
            return false;
        }

        //当前时间
        long nowTime = Instant.now().getEpochSecond();

        //基础的员工信息
        EmployeeInfoDto employeeDto = employeeInfoRes.getData().get(0);

        // Change records for this save. autoSortForAppoint appends to the same list before it is
        // handed over.
        List<Map<String, Object>> transferList = new ArrayList<>();

        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "appoint_order:update");
        // Serialized before the setters below, so conditionData holds the order as it was before
        // the change.
        transferMap.put("conditionData", JsonUtil.objToStr(appointOrder));

        // These setters change the passed-in order object itself; the caller's instance now
        // carries the employee.
        appointOrder.setEmployeeId(employeeId);
        appointOrder.setEmployeeNumber(employeeDto.getNumber());
        appointOrder.setEmployeeName(employeeDto.getName());
        appointOrder.setEmployeeTime(nowTime);

        // The version is incremented in memory, and the same object is passed to
        // updateEmployeeById.
        appointOrder.setVersion(appointOrder.getVersion() + 1);
        appointOrder.setUpdatedAt(nowTime);

        // data is serialized after the changes, so it holds the new state.
        transferMap.put("data", JsonUtil.objToStr(appointOrder));
        // modifyData lists only the columns this save changes.
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("employee_id", appointOrder.getEmployeeId());
            put("employee_number", appointOrder.getEmployeeNumber());
            put("employee_name", appointOrder.getEmployeeName());
            put("employee_time", appointOrder.getEmployeeTime());
            put("version", appointOrder.getVersion());
            put("updated_at", appointOrder.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);

        // Zero rows updated throws, which rolls back this transaction; nothing else has been
        // written by then.
        int appointOrderRes = appointOrderMapper.updateEmployeeById(appointOrder);

        if (appointOrderRes == 0) {
            throw new RuntimeException("操作失败");
        }

        // The employee must have a status row; otherwise the order update above is rolled back.
        EmployeeStatus employeeStatus = employeeStatusMapper.findOneByEmployeeId(userId, employeeId);
        if (employeeStatus == null) {
            throw new RuntimeException("技师状态表没有该技师");
        }

        // The current version is passed along with the new appointment status. Zero rows updated
        // throws, which also undoes the order update.
        int employeeStatusRes = employeeStatusMapper.updateAppointOrderStatusById(userId, employeeStatus.getId(), EmployeeStatus.APPOINT_ORDER_STATUS_YES
                , employeeStatus.getVersion()
                , nowTime);

        if (employeeStatusRes == 0) {
            throw new RuntimeException("操作失败");
        }

        Map<String, Object> transferMap2 = new HashMap<>();
        transferMap2.put("userId", userId);
        transferMap2.put("type", "employee_status:update");
        // Snapshot taken before the in-memory changes below, which mirror what the update wrote.
        transferMap2.put("conditionData", JsonUtil.objToStr(employeeStatus));

        employeeStatus.setAppointOrderStatus(EmployeeStatus.APPOINT_ORDER_STATUS_YES);
        employeeStatus.setVersion(employeeStatus.getVersion() + 1);
        employeeStatus.setUpdatedAt(nowTime);

        transferMap2.put("data", JsonUtil.objToStr(employeeStatus));

        Map<String, Object> modifyData2 = new HashMap<String, Object>() {{
            put("appoint_order_status", employeeStatus.getAppointOrderStatus());
            put("version", employeeStatus.getVersion());
            put("updated_at", employeeStatus.getUpdatedAt());
        }};
        transferMap2.put("modifyData", JsonUtil.objToStr(modifyData2));

        transferList.add(transferMap2);


        //预约后技师钟序自动调整
        employeeClockService.autoSortForAppoint(appointOrder, projectClockType, employeeId, appointOrder.getEmployeeTagId(), transferList);

        // Runs only after every write above succeeded. If it throws, the whole save rolls back.
        transferCommonService.insertList(transferList, "appoint_order:assign");
        return true;
    }

    /**
     * 保存技师校验（没有待分配的预约）
     */
    private boolean checkEmployeeNoAppointPendForSaveEmployee(long userId, long employeeId) {
        // A null id means the employee has no waiting order, so the check passes.
        String id = appointOrderMapper.findIdByEmployeeId(userId, employeeId);
        return id == null;
    }

    /**
     * 计算预约单项目的服务时长（秒），没有项目时返回起始时间
     */
    public long getEndTimeForAppoint(long userId, long beginTime, List<Map<String, Object>> projectInfoList) {
        //基础数据
        if (projectInfoList.size() == 0) {
            // With no projects, beginTime itself is returned rather than a duration.
            return beginTime;
        }
        // Every project id must resolve; the message is passed in for the helper to use on bad
        // ids.
        Map<Long, ProjectDto> projectMap = commonService.findProjectDtoNormalMapByIds(userId,
            projectInfoList.stream().map(item -> commonService.objectToLong(item.get("project_id")))
                .collect(Collectors.toList()), "项目ID不合法");


        // Sums, over the projects, service time in minutes * 60 * quantity, each term rounded up
        // to whole seconds.
        return projectInfoList.stream().map(map -> {

            ProjectDto projectDto = projectMap.get(commonService.objectToLong(map.get("project_id")));
            // Example: service time 45 with quantity 2 gives 5400 seconds, and 30 with quantity
            // 1.5 gives 2700, so the total is 8100. A quantity of 0.01 on a 1-minute project gives
            // 0.6, which rounds up to 1.
            return new BigDecimal(projectDto.getServiceTime()).multiply(BigDecimal.valueOf(60)).multiply(new BigDecimal(String.valueOf(map.get("quantity"))))
                .setScale(0, RoundingMode.CEILING).longValue();
        }).reduce(0L, (original, item) -> new BigDecimal(original).add(new BigDecimal(item)).setScale(0, RoundingMode.CEILING).longValue());
    }

    /**
     * Reads all rows in pages of 100 until a short page. Example: 250 rows take three queries
     * (100, 100, 50). Exactly 200 rows take a third query that returns 0.
     */
    private List<ExpectAppoint> getExpectAppointByUserId(long userId) {
        int page = 1;
        int limit = 100;
        List<ExpectAppoint> dataList = new ArrayList<>();
        while (true) {
            List<ExpectAppoint> list = expectAppointMapper.findListByUserId(userId, limit, (page - 1) * limit);
            dataList.addAll(list);
            // A page shorter than the limit, including an empty one, ends the loop.
            if (list.size() < limit) {
                break;
            }
            page++;
        }
        return dataList;
    }


    /**
     * Adds one delete change record per old row, carrying the row as conditionData, then removes
     * all of the user's rows in one call.
     */
    private void deleteExpectAppointByUserId(long userId, List<ExpectAppoint> list, List<Map<String, Object>> transferList) {
        if (list.size() == 0) {
            return;
        }
        for (ExpectAppoint expectAppoint : list) {
            transferList.add(new HashMap<String, Object>() {{
                put("userId", userId);
                put("type", "expect_appoint:delete");
                put("data", "");
                put("modifyData", "");
                put("conditionData", JsonUtil.objToStr(expectAppoint));
            }});
        }
        // Deleted inside the caller's transaction, so a later ROLLBACK or failure restores these
        // rows.
        expectAppointMapper.deleteAll(userId);
    }

    /**
     * 重新生成期望排单，结果与原来相同时抛出 ROLLBACK 回滚
     */
    @Transactional(rollbackFor = Exception.class)
    public void handleExpectAppoint(long userId) {
        // A single timestamp is used for both createdAt and updatedAt of every new row.
        long nowTime = Instant.now().getEpochSecond();

        List<Map<String, Object>> transferList = new ArrayList<>();

        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2610L);
        int autoCreateTime = Integer.parseInt(dictionaryRes);
        if (autoCreateTime < 0) {
            autoCreateTime = 0;
        }
        // Same offset as in run: for example, a dictionary value of 10 gives now + 600 seconds,
        // and negative values count as zero.
        long beginTime = nowTime + autoCreateTime * 60L;

        // The old rows are captured before deletion so the regenerated set can be compared with
        // them.
        List<ExpectAppoint> expectAppointListOld = this.getExpectAppointByUserId(userId);

        this.deleteExpectAppointByUserId(userId, expectAppointListOld, transferList);

        // Same ranking as in run, so expected rows follow the order in which orders would be
        // assigned.
        List<AppointOrder> appointOrderList = appointOrderMapper.findWaitList(userId).stream().sorted((o1, o2) -> {
            if (o1.getSort() == o2.getSort()) {
                if (o1.getAppointSort().equals(o2.getAppointSort())) {
                    return commonService.sortString(o1.getId(), o2.getId(), 1);
                }
                return o1.getAppointSort().compareTo(o2.getAppointSort());
            }
            return commonService.sort(o1.getSort(), o2.getSort(), -1);
        }).collect(Collectors.toList());
        // With no waiting orders, the deletions are kept and recorded and no comparison is made,
        // so every old expected row is cleared.
        if (appointOrderList.size() == 0) {
            transferCommonService.insertList(transferList, "appoint_order:assign");
            return;
        }
        List<ExpectAppoint> expectAppointList = new ArrayList<>();
        //预期技师
        List<Long> expectEmployeeIds = new ArrayList<>();
        for (AppointOrder appointOrder : appointOrderList) {


            List<Map<String, Object>> projectInfoList = JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);
            List<Long> projectIds = projectInfoList.stream()
                .map((stringObjectMap -> commonService.objectToLong(stringObjectMap.get("project_id"))))
                .collect(Collectors.toList());

            //基础系统 根据项目ID，判断是否有项目有自钟项目，
            AuthContext.setUserId(String.valueOf(userId));
            AuthContext.setEmployeeId("0");
            JsonResult<Long> projectClockTypeRes = basicClient.projectClockForProjectIds(userId, projectIds);
            AuthContext.removeUserId();
            AuthContext.removeEmployeeId();
            if (!projectClockTypeRes.isSuccess()) {
                throw new RuntimeException("basic模块接口错误: " + projectClockTypeRes.getMessage());
            }
            //项目钟类型
            Long projectClockType = projectClockTypeRes.getData();

            long endTime = this.getEndTimeForAppoint(userId, beginTime, projectInfoList);
            // The result map is empty when nobody fits. Otherwise it holds employee_id and
            // end_time.
            Map<String, Long> employeeInfo = findAllowExpectEmployee(userId, projectClockType, appointOrder.getEmployeeTagId(), appointOrder.getRoomId(), projectIds, appointOrder.getEmployeeSex(), beginTime,
                endTime, expectEmployeeIds);

            // Orders with no expected employee simply get no row.
            if (employeeInfo.size() == 0) {
                continue;
            }
            // end_time comes from the employee's latest unfinished reminder, or 0 when they have
            // none.
            ExpectAppoint expectAppoint = ExpectAppoint.builder()
                .userId(userId)
                .appointOrderId(appointOrder.getId())
                .createdAt(nowTime)
                .endTime(employeeInfo.get("end_time"))
                .employeeId(employeeInfo.get("employee_id"))
                .updatedAt(nowTime).build();
            expectAppointList.add(expectAppoint);
            expectEmployeeIds.add(expectAppoint.getEmployeeId());

        }
        if (expectAppointList.size() > 0) {
            // A short insert count throws, which undoes the deletion as well.
            int expectAppointRes = expectAppointMapper.insertList(expectAppointList);
            if (expectAppointRes != expectAppointList.size()) {
                throw new RuntimeException("操作失败");
            }
            for (ExpectAppoint expectAppoint : expectAppointList) {
                transferList.add(new HashMap<String, Object>() {{
                    put("userId", userId);
                    put("type", "expect_appoint:create");
                    put("data", JsonUtil.objToStr(expectAppoint));
                    put("modifyData", JsonUtil.objToStr(expectAppoint));
                    put("conditionData", "");
                }});
            }
        }
        // The comparison runs only when old rows existed. A first-time generation is always kept.
        if (expectAppointListOld.size() > 0) {
            // Re-read after the insert so the comparison sees what the database now holds.
            List<ExpectAppoint> expectAppointListNew = getExpectAppointByUserId(userId);
            // Keyed by appointOrderId; toMap throws if two old rows share one order id.
            Map<String, ExpectAppoint> expectAppointMapOld = expectAppointListOld.stream().collect(Collectors.toMap(ExpectAppoint::getAppointOrderId, Function.identity()));
            // A different row count is already a change; otherwise each new row must match an old
            // row on order, employee and end time.
            boolean changeRes = expectAppointListNew.size() != expectAppointListOld.size();
            for (ExpectAppoint expectAppointNew : expectAppointListNew) {
                if (!expectAppointMapOld.containsKey(expectAppointNew.getAppointOrderId())) {
                    changeRes = true;
                    break;
                }
                ExpectAppoint expectAppointOld = expectAppointMapOld.get(expectAppointNew.getAppointOrderId());
                if (expectAppointNew.getEmployeeId() != expectAppointOld.getEmployeeId()) {
                    changeRes = true;
                    break;
                }
                if (expectAppointNew.getEndTime() != expectAppointOld.getEndTime()) {
                    changeRes = true;
                    break;
                }
            }
            if (!changeRes) {
                // An unchanged result throws so that @Transactional(rollbackFor = Exception.class)
                // restores the old rows and no change records are written. run recognises this
                // message and returns quietly.
                throw new RuntimeException("ROLLBACK");
            }

        }
        transferCommonService.insertList(transferList, "appoint_order:assign");

    }


    /**
     * 查找期望技师
     */
    public Map<String, Long> findAllowExpectEmployee(long userId, long projectClockType, long tagId, long roomId,
                                                     List<Long> projectIds, int sex, long beginTime, long endTime, List<Long> excludeEmployeeIds) {
        // An order without projects gets no expected employee.
        if (projectIds.size() == 0) {
            return new HashMap<>();
        }

        //未完成的技师提醒，按技师取最大结束时间
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Unfinished reminders across the user's employees, used both to rank busy employees and
        // as the expected end time.
        JsonResult<List<EmployeeRemindInnerDto>> employeeRemindRes = financeClient.employeeRemindFindNotFinishListByUserId(userId);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!employeeRemindRes.isSuccess()) {
            throw new RuntimeException("finance模块接口错误: " + employeeRemindRes.getMessage());
        }

        // Keeps the latest end per employee. Example: employee 7 with ends 1200 and 1500 maps to
        // 1500.
        Map<Long, Long> remindByEmployeeId = employeeRemindRes.getData().stream().collect(Collectors.toMap(EmployeeRemindInnerDto::getEmployeeId, EmployeeRemindInnerDto::getEndTime,
            (c1, c2) -> c1 > c2 ? c1 : c2));

        //查找上班中的技师
        List<EmployeeForAssignDto> employeeForAssignDtoList = findWorkExpectEmployee(userId, projectClockType, tagId, sex, remindByEmployeeId);
        // With no on-duty candidates, the overtime rule is never read and the result is empty.
        if (employeeForAssignDtoList.size() == 0) {
            return new HashMap<>();
        }

        long expectEmployeeId = 0;
        // Candidates come from sortForExpectEmployee, so the earliest-finishing employee that
        // passes the checks is chosen.
        for (EmployeeForAssignDto employeeForAssignDto : employeeForAssignDtoList) {
            boolean result = checkEmployeeExpect(employeeForAssignDto, roomId, projectIds, excludeEmployeeIds);
            if (result) {
                expectEmployeeId = employeeForAssignDto.getEmployeeId();
                break;
            }
        }
        Map<String, Long> info = new HashMap<>();
        if (expectEmployeeId > 0) {
            info.put("employee_id", expectEmployeeId);
            // Employees without a reminder get end time 0.
            info.put("end_time", remindByEmployeeId.getOrDefault(expectEmployeeId, 0L));
            return info;
        }

        //按照加班规则来预约排钟
        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2870L);
        int overtimeAssignAppointRule = Integer.parseInt(dictionaryRes);

        // With rule value 2, no overtime search is made and the still-empty map is returned.
        if (overtimeAssignAppointRule == 2) {
            return info;
        }

        //查加班员工
        employeeForAssignDtoList = findOverTimeExpectEmployee(userId, projectClockType, tagId, sex, remindByEmployeeId);

        // No overtime candidates gives an empty result, just as when none of them passes the
        // checks.
        if (employeeForAssignDtoList.size() == 0) {
            return new HashMap<>();
        }
        //判断加班的员工
        for (EmployeeForAssignDto employeeForAssignDto : employeeForAssignDtoList) {
            boolean result = checkEmployeeExpect(employeeForAssignDto, roomId, projectIds, excludeEmployeeIds);
            if (result) {
                expectEmployeeId = employeeForAssignDto.getEmployeeId();
                break;
            }
        }
        if (expectEmployeeId <= 0) {
            return new HashMap<>();
        }

        info.put("employee_id", expectEmployeeId);
        info.put("end_time", remindByEmployeeId.getOrDefault(expectEmployeeId, 0L));
        return info;
    }


    /**
     * 判断技师是否可以用期望排钟
     */
    private boolean checkEmployeeExpect(EmployeeForAssignDto employeeForAssignDto,
                                        long roomId, List<Long> projectIds, List<Long> excludeEmployeeIds) {

        //当前技师 没有其他期望排队
        Long expectAppointId = expectAppointMapper.findIdByEmployeeId(employeeForAssignDto.getUserId(), employeeForAssignDto.getEmployeeId());
        // An employee who already has an expected row is skipped, then the normal assignment
        // checks apply.
        if (expectAppointId != null) {
            return false;
        }
        //技师没有其他预约单未揭
        return this.checkEmployeeAssign(employeeForAssignDto, roomId, projectIds,
            excludeEmployeeIds);
    }

    /**
     * 查找在岗技师
     */
    private List<EmployeeForAssignDto> findWorkExpectEmployee(long userId, long projectClockType, long tagId, int sex, Map<Long, Long> remindByEmployeeId) {
        //获取营业日期
        String businessDate = commonService.getBusinessDate(userId);

        //当前值班班次，
        List<Long> shiftIds = commonService.findOnDutyShift(userId);

        // As in findFreeEmployee, no on-duty shift means no on-duty candidates.
        if (shiftIds.size() == 0) {
            return new ArrayList<>();
        }

        //按状态查找员工
        List<EmployeeStatus> employeeStatusList = employeeStatusMapper.findListByStatus(userId,
            EmployeeStatus.OPERATION_STATUS_BUSY, EmployeeStatus.ATTENDANCE_STATUS_WORK, EmployeeStatus.APPOINT_ORDER_STATUS_NO);


        // Only busy employees in work attendance without an appointment status are considered
        // here, unlike run, which looks for free ones.
        if (employeeStatusList.size() <= 0) {
            return new ArrayList<>();
        }
        //出钟（牌）规则 2590
        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2590L);
        // Rule values 1 and 4 use the tag clock, passing 20 as the shift argument; overtime passes
        // 10.
        int employeeClockRule = Integer.parseInt(dictionaryRes);
        List<EmployeeForAssignDto> employeeArr;

        //跟牌排钟
        if (employeeClockRule == 1 || employeeClockRule == 4) {

            // Reminder end times are passed in so the ranking can put earliest finishers first.
            employeeArr = this.findBusyEmployeeWithTagClock(userId, projectClockType, tagId, employeeStatusList, sex, shiftIds, businessDate, remindByEmployeeId,
                20L, employeeClockRule);
        } else {
            employeeArr = findBusyEmployeeWithNoTagClock(userId, projectClockType, tagId, employeeStatusList, sex, shiftIds, businessDate, remindByEmployeeId,
                20);
        }
        return employeeArr;
    }

    /**
     * 查找加班技师
     */
    private List<EmployeeForAssignDto> findOverTimeExpectEmployee(long userId, long projectClockType, long tagId, int sex, Map<Long, Long> remindByEmployeeId) {
        //获取营业日期
        String businessDate = commonService.getBusinessDate(userId);

        //按状态查找员工
        List<EmployeeStatus> employeeStatusList = employeeStatusMapper.findListByStatus(userId,
            EmployeeStatus.OPERATION_STATUS_BUSY, EmployeeStatus.ATTENDANCE_STATUS_OVERTIME, EmployeeStatus.APPOINT_ORDER_STATUS_NO);

        // Overtime counterpart of findWorkExpectEmployee, without any shift requirement.
        if (employeeStatusList.size() <= 0) {
            return new ArrayList<>();
        }
        //出钟（牌）规则 2590
        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2590L);
        int employeeClockRule = Integer.parseInt(dictionaryRes);
        //跟牌排钟
        List<EmployeeForAssignDto> employeeArr;
        // Empty shifts are passed for overtime, matching findOverTimeFreeEmployee.
        List<Long> shiftIds = new ArrayList<>();
        if (employeeClockRule == 1 || employeeClockRule == 4) {

            employeeArr = this.findBusyEmployeeWithTagClock(userId, projectClockType, tagId, employeeStatusList, sex, shiftIds, businessDate, remindByEmployeeId,
                10L, employeeClockRule);
        } else {
            employeeArr = findBusyEmployeeWithNoTagClock(userId, projectClockType, tagId, employeeStatusList, sex, shiftIds, businessDate, remindByEmployeeId,
                10);
        }
        return employeeArr;
    }

    /**
     * 查询上班加班员工 跟牌排钟
     */
    private List<EmployeeForAssignDto> findBusyEmployeeWithTagClock(long userId, long projectClockType, long tagId, List<EmployeeStatus> employeeStatusList, int sex,
                                                                    List<Long> shiftIds, String date, Map<Long, Long> remindByEmployeeId,
                                                                    long nowShift, int employeeClockConfig) {

        //调用方已校验员工状态列表不为空，所以这里不判断了
        Map<Long, EmployeeStatus> employeeStatusMap = employeeStatusList.stream().map(item -> modelMapper.map(item, EmployeeStatus.class)).collect(Collectors.toMap(EmployeeStatus::getEmployeeId, Function.identity()));

        // Ids restrict the basic-service lookup to the status rows passed in.
        List<Long> employeeIds = new ArrayList<>();
        for (EmployeeStatus employeeStatus : employeeStatusList) {
            employeeIds.add(employeeStatus.getEmployeeId());
        }


        //基础系统   查找员工
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Same remote endpoint as findFreeEmployeeWithTagClock, with the shift argument given as a
        // long.
        JsonResult<List<EmployeeForAssignDto>> employeeForAssignRes = basicClient.findEmployeeWithTagClock(userId,
            tagId, employeeIds, sex, shiftIds, nowShift);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!employeeForAssignRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + employeeForAssignRes.getMessage());
        }

        List<EmployeeForAssignDto> employeeForAssignDtoList = employeeForAssignRes.getData();

        // An empty remote result is returned unchanged.
        if (employeeForAssignDtoList.size() == 0) {
            return employeeForAssignDtoList;
        }

        //过滤出跟牌的技师，并补充信息
        List<EmployeeForAssignDto> tempList = new ArrayList<>();
        // Candidates without a tag clock row for this date, clock type and tag are dropped.
        for (EmployeeForAssignDto employeeForAssignDto : employeeForAssignDtoList) {
            EmployeeClock employeeClock = employeeClockMapper.findOneByEmployeeId(userId, date, projectClockType, employeeForAssignDto.getEmployeeId(), tagId);
            if (employeeClock == null) {
                continue;
            }
            employeeForAssignDto.setEmployeeSort(employeeClock.getSort());
            //跟牌 且 技师排钟是号码模式
            if (employeeClockConfig == 4) {
                // As on the free path, only rule value 4 takes num from the clock row.
                employeeForAssignDto.setEmployeeNum(employeeClock.getNum());
            }
            tempList.add(employeeForAssignDto);
        }
        employeeForAssignDtoList = tempList;
        // checkPrior is 1 for CLOCK_STATUS_PRIOR, as in the assignment path.
        employeeForAssignDtoList.forEach(employeeForAssignDto -> {
            int checkPrior = 0;
            if (employeeStatusMap.containsKey(employeeForAssignDto.getEmployeeId())) {
                EmployeeStatus employeeStatus = employeeStatusMap.get(employeeForAssignDto.getEmployeeId());
                if (employeeStatus.getClockStatus() == EmployeeStatus.CLOCK_STATUS_PRIOR) {
                    checkPrior = 1;
                }
            }
            employeeForAssignDto.setCheckPrior(checkPrior);
        });

        // Copies each employee's latest reminder end, or 0, onto the DTO for
        // sortForExpectEmployee.
        employeeForAssignDtoList.forEach(employeeForAssignDto -> {
            long endTime = 0;
            if (remindByEmployeeId.containsKey(employeeForAssignDto.getEmployeeId())) {
                endTime = remindByEmployeeId.get(employeeForAssignDto.getEmployeeId());
            }
            employeeForAssignDto.setEndTime(endTime);
        });

        // Ranked first by end time, then by the same rules as sortForAssignEmployee.
        return this.sortForExpectEmployee(employeeForAssignDtoList);
    }

    /**
     * 查找上班加班员工 非跟牌排钟
     */
    private List<EmployeeForAssignDto> findBusyEmployeeWithNoTagClock(long userId, long projectClockType, long tagId, List<EmployeeStatus> employeeStatusList, int sex,
                                                                      List<Long> shiftIds, String date,
                                                                      Map<Long, Long> remindByEmployeeId,
                                                                      int nowShift) {


        // Returned as is when the status list is empty, because the callers' own checks might not
        // always apply.
        List<EmployeeForAssignDto> employeeForAssignDtoList = new ArrayList<>();


        if (employeeStatusList.size() <= 0) {
            return employeeForAssignDtoList;
        }

        // Built with toMap, so duplicate employee ids in the status list throw.
        Map<Long, EmployeeStatus> employeeStatusMap = employeeStatusList.stream().map(item ->
            modelMapper.map(item, EmployeeStatus.class)).collect(Collectors.toMap(EmployeeStatus::getEmployeeId, Function.identity()));

        List<Long> employeeIds = new ArrayList<>();
        for (EmployeeStatus employeeStatus : employeeStatusList) {
            employeeIds.add(employeeStatus.getEmployeeId());
        }

        //基础系统   查找员工
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // The shift argument here is an int, unlike the tag variant.
        JsonResult<List<EmployeeForAssignDto>> employeeForAssignDtoRes = basicClient.findEmployeeWithNoTagClock(userId,
            tagId, employeeIds, sex, shiftIds, nowShift);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!employeeForAssignDtoRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + employeeForAssignDtoRes.getMessage());
        }

        employeeForAssignDtoList = employeeForAssignDtoRes.getData();
        if (employeeForAssignDtoList.size() == 0) {
            return employeeForAssignDtoList;
        }


        //获取钟序
        List<EmployeeNormalClock> employeeNormalClockList = employeeNormalClockMapper.findListByEmployeeIds(userId, date, projectClockType,
            employeeForAssignDtoList.stream().map(EmployeeForAssignDto::getEmployeeId).collect(Collectors.toList()));


        // Without any normal clock rows, no candidate can be ranked, so the result is empty.
        if (employeeNormalClockList.size() == 0) {
            return new ArrayList<>();
        }

        // Ordered by num and then sort before being placed in a map keyed by employee id.
        employeeNormalClockList = employeeNormalClockList.stream().sorted((o1, o2) -> {
            if (o1.getNum() == o2.getNum()) {
                return commonService.sort(o1.getSort(), o2.getSort(), 1);
            }
            return commonService.sort(o1.getNum(), o2.getNum(), 1);
        }).collect(Collectors.toList());

        //技师 序号补充
        Map<Long, EmployeeNormalClock> employeeNormalClockMap = new HashMap<>();
        for (EmployeeNormalClock employeeNormalClock : employeeNormalClockList) {
            employeeNormalClockMap.put(employeeNormalClock.getEmployeeId(), employeeNormalClock);
        }

        List<EmployeeForAssignDto> newEmployeeForAssignDtoList = new ArrayList<>();
        // Candidates without a clock row are skipped; the others take sort and num from it.
        for (EmployeeForAssignDto employeeForAssignDto : employeeForAssignDtoList) {
            int employeeSort = 0;
            int employeeNum = 0;
            if (employeeNormalClockMap.containsKey(employeeForAssignDto.getEmployeeId())) {
                EmployeeNormalClock employeeNormalClock = employeeNormalClockMap.get(employeeForAssignDto.getEmployeeId());
                employeeSort = employeeNormalClock.getSort();
                employeeNum = employeeNormalClock.getNum();
            } else {
                continue;
            }
            employeeForAssignDto.setEmployeeSort(employeeSort);
            employeeForAssignDto.setEmployeeNum(employeeNum);
            newEmployeeForAssignDtoList.add(employeeForAssignDto);
        }
        // An empty result after filtering returns a new empty list.
        if (newEmployeeForAssignDtoList.size() <= 0) {
            return new ArrayList<>();
        }

        //接钟状态
        Map<Long, EmployeeStatus> employeeStatusHashMap = new HashMap<>();
        // A second lookup over the same status rows, used for the priority flag.
        for (EmployeeStatus employeeStatus : employeeStatusList) {
            employeeStatusHashMap.put(employeeStatus.getEmployeeId(), employeeStatus);
        }
        for (EmployeeForAssignDto employeeForAssignDto : newEmployeeForAssignDtoList) {
            int checkPrior = 0;
            if (employeeStatusHashMap.containsKey(employeeForAssignDto.getEmployeeId())) {
                EmployeeStatus employeeStatus = employeeStatusHashMap.get(employeeForAssignDto.getEmployeeId());
                if (employeeStatus.getClockStatus() == EmployeeStatus.CLOCK_STATUS_PRIOR) {
                    checkPrior = 1;
                }
            }
            employeeForAssignDto.setCheckPrior(checkPrior);
        }
        // Reminder end time, or 0, as in the tag variant.
        newEmployeeForAssignDtoList.forEach(employeeForAssignDto -> {
            long endTime = 0;
            if (remindByEmployeeId.containsKey(employeeForAssignDto.getEmployeeId())) {
                endTime = remindByEmployeeId.get(employeeForAssignDto.getEmployeeId());
            }
            employeeForAssignDto.setEndTime(endTime);
        });

        // Same ranking as the tag variant.
        return this.sortForExpectEmployee(newEmployeeForAssignDtoList);
    }

    /**
     * End time ascending comes first, so employees without reminders (end time 0) lead. After
     * that, priority descending, then num, sort and parsed employee number ascending.
     */
    private List<EmployeeForAssignDto> sortForExpectEmployee(List<EmployeeForAssignDto> employeeForAssignDtoList) {
        return employeeForAssignDtoList.stream().sorted((o1, o2) -> {
            // Example: end times 0 and 1500 put the 0 employee first whatever their priority. Only
            // equal end times fall through to the priority and clock order.
            if (o1.getEndTime() != o2.getEndTime()) {
                return Long.compare(o1.getEndTime(), o2.getEndTime());
            }
            if (o1.getCheckPrior() == o2.getCheckPrior()) {
                if (o1.getEmployeeNum() == o2.getEmployeeNum()) {
                    if (o1.getEmployeeSort() == o2.getEmployeeSort()) {
                        return commonService.sort(commonService.parseNumber(o1.getEmployeeNumber()),
                            commonService.parseNumber(o2.getEmployeeNumber()), 1);
                    }
                    return commonService.sort(o1.getEmployeeSort(), o2.getEmployeeSort(), 1);
                }
                return commonService.sort(o1.getEmployeeNum(), o2.getEmployeeNum(), 1);
            }
            return commonService.sort(o1.getCheckPrior(), o2.getCheckPrior(), -1);
        }).collect(Collectors.toList());
    }

}
