/*
 * Tests the four scheduled jobs of TaskService by calling them directly against a database seeded
 * for each test, with the service-availability check mocked. Each test seeds attendance rows,
 * bookings and waiting clocks through SQL and the auto-create endpoint, and stubs the basic client
 * for shifts and shop lists. It then runs one or more jobs and reads back status columns and row
 * counts in pre_transfer. The last test shows that a full run changes none of the checked rows and
 * adds no transfers, both while the availability flag is off and while the shop's appoint-order
 * lock is held.
 */
package cn.ku52.taishan.schedule.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.ku52.taishan.basic.dto.EmployeeInfoWithShiftDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.common.service.SetupCommonService;
import cn.ku52.taishan.schedule.JobTestBase;
import cn.ku52.taishan.schedule.cron.AutoTask;

import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.mock.mockito.MockBean;

/**
 * The scheduled tasks called directly; the cron itself is replaced so that it stays out of the way.
 */
class TaskServiceTest extends JobTestBase {
    /**
     * Mocked so each test can switch serviceCanUse, which decides whether the jobs act at all.
     */
    @MockBean
    SetupCommonService setupCommonService;
    @MockBean
    AutoTask autoTask;
    @Autowired
    TaskService taskService;
    @Autowired
    LockService lockService;
    @Autowired
    AppointOrderService appointOrderService;

    /**
     * A shift whose start and end, read as seconds of the day as in attendanceFollowsTheShift,
     * fall in the day's first two seconds, so the shift has already ended when a test runs.
     */
    private static final EmployeeInfoWithShiftDto ENDED = new EmployeeInfoWithShiftDto(802L, 1, 2);

    @BeforeEach
    void tasksMayRun() {
        // Every test starts with the jobs allowed; heldTasksDoNothing turns this off for one run.
        when(setupCommonService.serviceCanUse()).thenReturn(true);
        technicianRows(30);
    }

    private void shift(long employeeId, EmployeeInfoWithShiftDto shift) {
        // Matches any first argument but only this employee id, so other technicians keep whatever
        // shift the client otherwise returns.
        when(basicClient.employeeInfoFindWithShiftByEmployeeId(anyLong(), eq(employeeId))).thenReturn(new JsonResult<>(shift));
    }

    private void attendance(long employeeId, int attendanceStatus) {
        jdbc.update("UPDATE `pre_employee_status` SET `attendance_status` = ? WHERE `employee_id` = ?", attendanceStatus, employeeId);
    }

    private int status(String column, long employeeId) {
        return rows("SELECT `" + column + "` FROM `pre_employee_status` WHERE `employee_id` = ?", employeeId);
    }

    private void booking(long id, long employeeId, long minutesFromNow) {
        // booking_time is a Unix time in seconds, so minutes are scaled by 60: 10 minutes puts the
        // booking 600 seconds ahead, and -5 puts it 300 seconds in the past; both status fields
        // start at 10.
        jdbc.update("INSERT INTO `pre_employee_booking` (`id`, `user_id`, `booking_employee_id`, `booking_time`, `status`, "
                + "`employee_booking`) VALUES (?, ?, ?, UNIX_TIMESTAMP() + ?, 10, 10)", id, SHOP, employeeId, minutesFromNow * 60);
    }

    private int booked(long id) {
        return rows("SELECT `employee_booking` FROM `pre_employee_booking` WHERE `id` = ?", id);
    }

    /** a clock for a man of tag 201 made in the shop while nobody is at work, so that it waits */
    private void waitingClock(long shop) throws Exception {
        String data = "{\"roomId\":\"701\",\"customerManQuantity\":\"1\",\"customerWomanQuantity\":\"0\","
                + "\"projectInfoList\":[{\"project_id\":\"501\",\"quantity\":\"1\"}],"
                + "\"arrangeEmployeeList\":[{\"tag_id\":\"201\",\"sex\":1,\"quantity\":\"1\"}]}";
        // Posted with the gateway caller, shop and desk headers, and the JSON must report success.
        assertThat((Boolean) call(post("/app.php/front-api/appoint-order/auto-create").header("X-Caller", "gateway").header("X-User-Id", shop)
                .header("X-Employee-Id", DESK).param("data", data), "$.success")).isTrue();
        // Exactly one clock for the shop is left open with employee_id 0 and status 10, which is
        // the state autoAssign works on.
        assertThat(rows("SELECT COUNT(*) FROM `pre_appoint_order` WHERE `user_id` = ? AND `employee_id` = 0 AND `status` = 10", shop)).isEqualTo(1);
    }

    /**
     * Order matters: attendance is settled by the first two jobs before autoAssign looks for a
     * technician at work.
     */
    private void runAll() {
        taskService.autoWorkOvertime();
        taskService.autoGoWork();
        taskService.autoAssign();
        taskService.autoEmployeeBookingHandle();
    }

    @Test
    void tasksMoveAttendanceAssignClocksAndMarkBookings() throws Exception {
        // Setup: 11 at work with no shift stubbed, 12 at work on an ended shift, 14 waiting, and a
        // booking for 13 ten minutes ahead.
        waitingClock(SHOP);
        attendance(11, 10);
        attendance(12, 10);
        shift(12, ENDED);
        attendance(14, 20);
        booking(1, 13, 10);

        runAll();

        // autoWorkOvertime moves 12 from 10 to 20, and autoGoWork moves 14 from 20 to 10.
        assertThat(status("attendance_status", 12)).isEqualTo(20);
        assertThat(status("attendance_status", 14)).isEqualTo(10);
        assertThat(rows("SELECT `employee_id` FROM `pre_appoint_order`")).isEqualTo(11);
        assertThat(status("appoint_order_status", 11)).isEqualTo(20);
        assertThat(booked(1)).isEqualTo(20);
        assertThat(status("booking_status", 13)).isEqualTo(20);
        // Each attendance job records exactly one transfer for its single change.
        for (String type : new String[]{"schedule_cron:auto_work_overtime", "schedule_cron:auto_go_work"}) {
            assertThat(rows("SELECT COUNT(*) FROM `pre_transfer` WHERE `business_type` = ?", type)).as(type).isEqualTo(1);
        }
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer` WHERE `business_type` = 'appoint_order:assign' "
                + "AND `type` = 'appoint_order:update'")).isEqualTo(1);
        // The single booking produces two transfers of this type.
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer` WHERE `business_type` = 'schedule_cron:employee_booking_yes'")).isEqualTo(2);
    }

    @Test
    void oneShopsFailedAssignmentLeavesTheOtherShopsAssigned() throws Exception {
        waitingClock(SHOP);
        waitingClock(2);
        attendance(11, 10);
        // Shop 2 is listed first, so its failure comes before SHOP is handled; SHOP still being
        // assigned shows that one shop's error does not stop the loop.
        when(basicClient.userFindIds()).thenReturn(new JsonResult<>(List.of(2L, SHOP)));
        when(basicClient.dictionaryFindByTypeIdAndUserId(eq(2L), eq(2610L))).thenThrow(new RuntimeException("Read timed out"));

        taskService.autoAssign();

        assertThat(rows("SELECT `employee_id` FROM `pre_appoint_order` WHERE `user_id` = ?", SHOP)).isEqualTo(11);
        // Shop 2's clock keeps employee_id 0 because its dictionary read failed.
        assertThat(rows("SELECT `employee_id` FROM `pre_appoint_order` WHERE `user_id` = 2")).isZero();
    }

    @Test
    void attendanceFollowsTheShift() {
        // Ten minutes from now in seconds of the day, capped at 86398 so the start stays below the
        // end of 86399; at 23:59:00, 86340 + 600 = 86940 is cut to 86398.
        int soon = Math.min(LocalTime.now().toSecondOfDay() + 600, 86398);
        attendance(11, 10);                                             // inside its shift: stays at work
        attendance(12, 20);
        shift(12, new EmployeeInfoWithShiftDto(802L, soon, 86399));     // before its shift: keeps waiting
        attendance(13, 20);
        shift(13, ENDED);                                               // after its shift: not to work
        attendance(14, 10);
        shift(14, new EmployeeInfoWithShiftDto(0L, 0, 0));              // no shift: left alone

        taskService.autoWorkOvertime();
        taskService.autoGoWork();

        assertThat(status("attendance_status", 11)).isEqualTo(10);
        assertThat(status("attendance_status", 12)).isEqualTo(20);
        assertThat(status("attendance_status", 13)).isEqualTo(20);
        assertThat(status("attendance_status", 14)).isEqualTo(10);
        // No attendance changed, so neither job wrote a transfer.
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer`")).isZero();
    }

    @Test
    void bookingsInsideTheReminderTimeMarkTheTechnician() {
        // Bookings 10, 45, -5 and 20 minutes away; 14's technician is already marked with
        // booking_status 20.
        booking(1, 11, 10);
        booking(2, 12, 45);
        booking(3, 13, -5);
        booking(4, 14, 20);
        jdbc.update("UPDATE `pre_employee_status` SET `booking_status` = 20 WHERE `employee_id` = 14");

        taskService.autoEmployeeBookingHandle();

        assertThat(booked(1)).isEqualTo(20);
        // The 45-minute booking is outside the reminder window and the past booking is skipped, so
        // both keep 10.
        assertThat(booked(2)).isEqualTo(10);
        assertThat(booked(3)).isEqualTo(10);
        assertThat(booked(4)).isEqualTo(20);
        assertThat(status("booking_status", 11)).isEqualTo(20);
        assertThat(status("booking_status", 12)).isEqualTo(10);
        // Booking 4 is marked, but technician 14 was already at 20, so its row is not rewritten
        // and the one status-update transfer belongs to 11.
        assertThat(status("version", 14)).isZero();
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer` WHERE `type` = 'employee_status:update'")).isEqualTo(1);

        // the version without technicians' bookings leaves them alone
        settings.put(4720L, "1");
        booking(5, 12, 10);
        taskService.autoEmployeeBookingHandle();
        assertThat(booked(5)).isEqualTo(10);
    }

    @Test
    void heldTasksDoNothing() throws Exception {
        waitingClock(SHOP);
        attendance(11, 10);
        attendance(12, 10);
        shift(12, ENDED);
        attendance(14, 20);
        booking(1, 13, 10);
        // Baseline count, so the final check proves that neither held run added a transfer.
        int transfers = rows("SELECT COUNT(*) FROM `pre_transfer`");

        when(setupCommonService.serviceCanUse()).thenReturn(false);
        runAll();
        when(setupCommonService.serviceCanUse()).thenReturn(true);
        // The second run has the flag back on, so the unchanged state afterwards comes from this
        // lock alone.
        long lockId = lockService.acquire(appointOrderService.lockKey(SHOP), 30, 1000);
        try {
            runAll();
        } finally {
            // Released in finally so the lock does not outlast the test even if a job throws.
            lockService.release(lockId);
        }

        assertThat(status("attendance_status", 12)).isEqualTo(10);
        assertThat(status("attendance_status", 14)).isEqualTo(20);
        assertThat(rows("SELECT `employee_id` FROM `pre_appoint_order`")).isZero();
        assertThat(booked(1)).isEqualTo(10);
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer`")).isEqualTo(transfers);
    }
}
