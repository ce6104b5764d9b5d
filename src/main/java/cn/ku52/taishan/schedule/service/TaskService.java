/*
 * Scheduled jobs that sweep every tenant returned by the basic module. They clock employees off
 * and back on by shift time, run automatic assignment and mark upcoming bookings. Each sweep first
 * checks setupCommonService, fetches tenant ids under a temporary zero identity, and loops over
 * tenants and their records, catching most failures per item so the sweep goes on. Changes are
 * made under the tenant's appointment lock and inside transactional methods reached through the
 * self-injected taskService. Each change is recorded as old state, new state and changed columns
 * before being queued through transferCommonService.
 */
package cn.ku52.taishan.schedule.service;

import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInfoWithShiftDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.common.service.SetupCommonService;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.schedule.mapper.EmployeeBookingMapper;
import cn.ku52.taishan.schedule.mapper.EmployeeStatusMapper;
import cn.ku52.taishan.schedule.model.EmployeeBooking;
import cn.ku52.taishan.schedule.model.EmployeeStatus;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaskService {

    private static final Logger log = LoggerFactory.getLogger(TaskService.class);
    @Autowired
    TransferCommonService transferCommonService;
    @Autowired
    TaskService taskService;
    @Autowired
    BasicClient basicClient;
    @Autowired
    CommonService commonService;
    @Resource
    EmployeeStatusMapper employeeStatusMapper;
    @Resource
    LockService lockService;
    @Resource
    AppointOrderService appointOrderService;
    @Resource
    AssignService assignService;
    @Autowired
    SetupCommonService setupCommonService;
    @Resource
    EmployeeBookingMapper employeeBookingMapper;

    /**
     * Clock-off job: for each tenant, every employee in the work attendance status is checked and
     * moved to the overtime status once the shift end has passed.
     */
    public void autoWorkOvertime() {
        // 系统初始化检查
        if (!setupCommonService.serviceCanUse()) {
            return;
        }
        // The ids are set to 0 only around the remote call and removed straight after, so no
        // identity stays on the thread during the per-tenant loop.
        AuthContext.setUserId("0");
        AuthContext.setEmployeeId("0");
        JsonResult<List<Long>> userRes = basicClient.userFindIds();
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        // A failed remote call stops the whole job with an exception; an empty list simply ends
        // it.
        if (!userRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误:" + userRes.getMessage());
        }
        if (userRes.getData().size() == 0) {
            return;
        }
        for (Long userId : userRes.getData()) {
            // 自动下班 ( 到时打卡下班、加钟 => 加钟自动转下班 )
            List<EmployeeStatus> employeeStatusList = employeeStatusMapper.findListByAttendanceStatusAndUserId(userId, EmployeeStatus.ATTENDANCE_STATUS_WORK);
            if (employeeStatusList.size() == 0) {
                continue;
            }
            // start is fetched once per tenant and shared by all its employees; shift offsets are
            // added to it.
            long start = commonService.getStartDateWithZero(userId);
            for (EmployeeStatus employeeStatus : employeeStatusList) {
                // Each employee is handled separately and failures are only logged, so one bad
                // record does not stop the rest.
                try {
                    taskService.autoWorkOvertimeOne(employeeStatus, EmployeeStatus.ATTENDANCE_STATUS_OVERTIME, start);
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Shared by both attendance jobs: attendanceStatus is the target status, and it decides which
     * time check applies before the locked update.
     */
    public void autoWorkOvertimeOne(EmployeeStatus employeeStatus, int attendanceStatus, long start) {
        // The tenant id is put on the context only for the employee lookup.
        AuthContext.setUserId(String.valueOf(employeeStatus.getUserId()));
        AuthContext.setEmployeeId("0");
        JsonResult<EmployeeInfoWithShiftDto> employeeInfoRes = basicClient.employeeInfoFindWithShiftByEmployeeId(employeeStatus.getUserId(),
                employeeStatus.getEmployeeId());
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!employeeInfoRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + employeeInfoRes.getMessage());
        }
        // A missing employee, a zero shift or a zero end offset means there is no usable shift, so
        // the employee is skipped silently.
        if (employeeInfoRes.getData() == null || employeeInfoRes.getData().getShift() == 0 || employeeInfoRes.getData().getEnd() == 0) {
            // 当前员工班次错误，跳出
            return;
        }
        long now = Instant.now().getEpochSecond();
        if (attendanceStatus == EmployeeStatus.ATTENDANCE_STATUS_OVERTIME) {
            // 下班 判断当前时间是否超出下班时间
            long end = employeeInfoRes.getData().getEnd() + start;
            if (now <= end) {
                return;
            }
        } else {
            // 上班 判断当前时间是否在上班到下班之间的范围
            long begin = employeeInfoRes.getData().getBegin() + start;
            long end = employeeInfoRes.getData().getEnd() + start;
            // Going to work needs now strictly between begin and end; e.g. start 1000, begin 100,
            // end 600: now 1100 or 1600 returns, now 1101 proceeds.
            if (end <= now || now <= begin) {
                return;
            }
        }
        long lockId = 0L;
        // Uses the tenant's appointment lock key, so this update is serialized with other work
        // holding that key.
        String key = appointOrderService.lockKey(employeeStatus.getUserId());
        try {
            // If the lock cannot be taken, the LockException is swallowed and the status stays
            // unchanged, so the next run checks the employee again.
            lockId = lockService.acquire(key, 30, 1000);
            taskService.autoWorkOvertimeOneAction(employeeStatus, attendanceStatus);
        } catch (LockException e) {
            // Do nothing: 获取加锁失败
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * The update passes the version read earlier; a zero count throws, rolling back and leaving
     * the status for a later run.
     */
    @Transactional(rollbackFor = Exception.class)
    public void autoWorkOvertimeOneAction(EmployeeStatus employeeStatus, int attendanceStatus) {
        long now = Instant.now().getEpochSecond();
        int res = employeeStatusMapper.updateAttendanceStatusById(employeeStatus.getUserId(),
                employeeStatus.getId(), attendanceStatus, employeeStatus.getVersion(), now);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
        List<Map<String, Object>> tempTransferList = new ArrayList<>();
        Map<String, Object> transfer = new HashMap<>();
        transfer.put("userId", employeeStatus.getUserId());
        transfer.put("type", "employee_status:update");
        // conditionData is serialized before the setters, so it carries the old status and
        // version.
        transfer.put("conditionData", JsonUtil.objToStr(employeeStatus));
        employeeStatus.setAttendanceStatus(attendanceStatus);
        // The in-memory version goes up by one, e.g. 5 becomes 6, and that value is sent in data
        // and modifyData.
        employeeStatus.setVersion(employeeStatus.getVersion() + 1);
        employeeStatus.setUpdatedAt(now);
        transfer.put("data", JsonUtil.objToStr(employeeStatus));
        Map<String, Object> modifyData = new HashMap<String, Object>() {
            {
                put("attendance_status", employeeStatus.getAttendanceStatus());
                put("version", employeeStatus.getVersion());
                put("updated_at", employeeStatus.getUpdatedAt());
            }
        };
        transfer.put("modifyData", JsonUtil.objToStr(modifyData));
        tempTransferList.add(transfer);

        // The batch tag follows the target status, so clock-in and clock-off changes are queued
        // under different names.
        if (attendanceStatus == EmployeeStatus.ATTENDANCE_STATUS_WORK) {
            transferCommonService.insertList(tempTransferList, "schedule_cron:auto_go_work");
        } else {
            transferCommonService.insertList(tempTransferList, "schedule_cron:auto_work_overtime");
        }
    }

    /**
     * Clock-in job: employees in the overtime status are checked against their shift window and
     * moved back to the work status when it has begun.
     */
    public void autoGoWork() {
        // 系统初始化检查
        if (!setupCommonService.serviceCanUse()) {
            return;
        }
        AuthContext.setUserId("0");
        AuthContext.setEmployeeId("0");
        JsonResult<List<Long>> userRes = basicClient.userFindIds();
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!userRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误:" + userRes.getMessage());
        }
        if (userRes.getData().size() == 0) {
            return;
        }
        for (Long userId : userRes.getData()) {
            // 休息变上班
            List<EmployeeStatus> employeeStatusList = employeeStatusMapper.findListByAttendanceStatusAndUserId(userId, EmployeeStatus.ATTENDANCE_STATUS_OVERTIME);
            if (employeeStatusList.size() == 0) {
                continue;
            }
            long start = commonService.getStartDateWithZero(userId);
            for (EmployeeStatus employeeStatus : employeeStatusList) {
                try {
                    taskService.autoWorkOvertimeOne(employeeStatus, EmployeeStatus.ATTENDANCE_STATUS_WORK, start);
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Runs assignService for each tenant under that tenant's appointment lock; lock failures are
     * skipped and other errors logged, so every tenant is attempted.
     */
    public void autoAssign() {
        // 系统初始化检查
        if (!setupCommonService.serviceCanUse()) {
            return;
        }
        AuthContext.setUserId("0");
        AuthContext.setEmployeeId("0");
        JsonResult<List<Long>> userRes = basicClient.userFindIds();
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!userRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误:" + userRes.getMessage());
        }
        if (userRes.getData().size() == 0) {
            return;
        }
        for (Long userId : userRes.getData()) {
            long lockId = 0L;
            String key = appointOrderService.lockKey(userId);
            try {
                lockId = lockService.acquire(key, 30, 1000);
                assignService.run(userId);
            } catch (LockException e) {
                // Do nothing: 获取加锁失败
            } catch (Exception e) {
                log.error(e.getMessage());
            } finally {
                lockService.release(lockId);
            }
        }

    }

    /**
     * Marks one booking done and makes sure the booked employee's status shows a booking, queuing
     * both changes as one batch; any failure rolls back both.
     */
    @Transactional(rollbackFor = Exception.class)
    public void autoEmployeeBookingHandleForOne(EmployeeBooking employeeBooking) {
        String dateStr = commonService.getNowDateStr();
        int res = employeeBookingMapper.updateBookingYesById(employeeBooking.getUserId(),
                employeeBooking.getId(), dateStr);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        Map<String, Object> transfer = new HashMap<>();
        transfer.put("userId", employeeBooking.getUserId());
        transfer.put("type", "employee_booking:update");
        transfer.put("conditionData", JsonUtil.objToStr(employeeBooking));
        // The booking is reported with the done flag and today's date string, the same string
        // given to the update.
        employeeBooking.setEmployeeBooking(EmployeeBooking.EMPLOYEE_BOOKING_DONE);
        employeeBooking.setUpdatedAt(dateStr);
        transfer.put("data", JsonUtil.objToStr(employeeBooking));
        Map<String, Object> modifyData = new HashMap<String, Object>() {
            {
                put("employee_booking", employeeBooking.getEmployeeBooking());
                put("updated_at", employeeBooking.getUpdatedAt());
            }
        };
        transfer.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transfer);
        EmployeeStatus employeeStatus = employeeStatusMapper.findOneByEmployeeId(employeeBooking.getUserId(), employeeBooking.getBookingEmployeeId());
        if (employeeStatus == null) {
            throw new RuntimeException("技师状态数据不存在");
        }
        // Only a status still at the no-booking value is changed; when it is already yes, the
        // batch holds just the booking.
        if (employeeStatus.getBookingStatus() == EmployeeStatus.BOOKING_STATUS_NO) {
            long now = Instant.now().getEpochSecond();
            // Like the attendance update, this passes the version read just before and treats a
            // zero count as failure.
            int employeeStatusRes = employeeStatusMapper.updateBookingStatusById(employeeStatus.getUserId(),
                    employeeStatus.getId(), EmployeeStatus.BOOKING_STATUS_YES, employeeStatus.getVersion(), now);
            if (employeeStatusRes == 0) {
                throw new RuntimeException("技师状态修改失败");
            }
            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", employeeStatus.getUserId());
            transferMap.put("type", "employee_status:update");
            transferMap.put("conditionData", JsonUtil.objToStr(employeeStatus));
            employeeStatus.setVersion(employeeStatus.getVersion() + 1);
            employeeStatus.setBookingStatus(EmployeeStatus.BOOKING_STATUS_YES);
            employeeStatus.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(employeeStatus));
            Map<String, Object> modifyDataEmployeeStatus = new HashMap<String, Object>() {
                {
                    put("booking_status", employeeStatus.getBookingStatus());
                    put("version", employeeStatus.getVersion());
                    put("updated_at", employeeStatus.getUpdatedAt());
                }
            };
            transferMap.put("modifyData", JsonUtil.objToStr(modifyDataEmployeeStatus));
            transferList.add(transferMap);
        }
        transferCommonService.insertList(transferList, "schedule_cron:employee_booking_yes");
    }

    /**
     * Dictionary entry 4720 equal to 1 makes this tenant return at once; entry 4730 is read as a
     * number of minutes ahead of now.
     */
    public void autoEmployeeBookingHandleForUserId(long userId) {
        String versionConfig = commonService.dictionaryFindByTypeId(userId, 4720L);
        if (Integer.parseInt(versionConfig) == 1) {
            return;
        }
        String bookingBeforeTimeToEmployee = commonService.dictionaryFindByTypeId(userId, 4730L);
        long now = Instant.now().getEpochSecond();
        // The window runs from now to now plus the setting in minutes, e.g. 30 gives now + 1800
        // seconds; a non-numeric setting makes parseInt throw.
        long time = now + Integer.parseInt(bookingBeforeTimeToEmployee) * 60L;
        List<EmployeeBooking> list = employeeBookingMapper.findDefaultListByTime(userId, now, time);
        if (list.size() == 0) {
            return;
        }
        for (EmployeeBooking employeeBooking : list) {
            // Each booking takes the tenant lock separately, and the outer catch prints and logs
            // failures so the remaining bookings still run.
            try {
                long lockId = 0L;
                String key = appointOrderService.lockKey(userId);
                try {
                    lockId = lockService.acquire(key, 30, 1000);
                    taskService.autoEmployeeBookingHandleForOne(employeeBooking);
                } catch (LockException e) {
                    // Do nothing: 获取加锁失败
                } finally {
                    lockService.release(lockId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Booking job: checks system setup and fetches tenant ids like the other jobs, then processes
     * each tenant's bookings in turn; an exception from one tenant ends the loop.
     */
    public void autoEmployeeBookingHandle() {
        // 系统初始化检查
        if (!setupCommonService.serviceCanUse()) {
            return;
        }
        AuthContext.setUserId("0");
        AuthContext.setEmployeeId("0");
        JsonResult<List<Long>> userRes = basicClient.userFindIds();
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!userRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误:" + userRes.getMessage());
        }
        if (userRes.getData().size() == 0) {
            return;
        }
        for (Long userId : userRes.getData()) {
            autoEmployeeBookingHandleForUserId(userId);
        }
    }
}
