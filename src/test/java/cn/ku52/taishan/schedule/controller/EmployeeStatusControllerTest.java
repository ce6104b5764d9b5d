/*
 * Posts each desk status action for one technician and checks the matching pre_employee_status
 * column, the row version and the transfer rows written. Accepted changes raise version by one and
 * write one employee_status:update transfer named after the action. Refused calls, including those
 * blocked by mocked permission checks, leave every version at 0 and write no transfer. One test
 * mocks a shift that begins ten minutes ahead to show that on-work then waits.
 */
package cn.ku52.taishan.schedule.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import cn.ku52.taishan.basic.dto.EmployeeInfoWithShiftDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.schedule.JobTestBase;

import java.time.LocalTime;

import org.junit.jupiter.api.Test;

class EmployeeStatusControllerTest extends JobTestBase {

    private static final String URL = "/app.php/front-api/employee-status/";

    private String post(String action, long employeeId, String path) throws Exception {
        // The (Object) cast makes Java pick String.valueOf(Object) for the generic result, so
        // booleans come back as "true" or "false".
        return String.valueOf((Object) call(gatewayPost(URL + action).param("employeeId", String.valueOf(employeeId)), path));
    }

    private int status(String column, long employeeId) {
        // Returns one column of one technician's status row; the column name is spliced into the
        // SQL, and the id is bound.
        return rows("SELECT `" + column + "` FROM `pre_employee_status` WHERE `employee_id` = ?", employeeId);
    }

    private int transfers(String businessType) {
        // Counts only update transfers, so each action type can be checked on its own.
        return rows("SELECT COUNT(*) FROM `pre_transfer` WHERE `business_type` = ? AND `type` = 'employee_status:update'", businessType);
    }

    @Test
    void deskChangesTechnicianStates() throws Exception {
        technicianRows(30);

        assertThat(post("on-work", 11, "$.data")).isEqualTo("操作成功");
        // On-work sets attendance_status 10, and off-work sets it to 30.
        assertThat(status("attendance_status", 11)).isEqualTo(10);
        assertThat(post("off-work", 11, "$.success")).isEqualTo("true");
        assertThat(status("attendance_status", 11)).isEqualTo(30);

        assertThat(post("update-suspend", 12, "$.success")).isEqualTo("true");
        assertThat(status("operation_status", 12)).isEqualTo(30);
        assertThat(post("update-free", 12, "$.success")).isEqualTo("true");
        assertThat(status("operation_status", 12)).isEqualTo(10);

        assertThat(post("update-booking-status-yes", 13, "$.success")).isEqualTo("true");
        assertThat(status("booking_status", 13)).isEqualTo(20);
        assertThat(post("update-booking-status-no", 13, "$.success")).isEqualTo("true");
        assertThat(status("booking_status", 13)).isEqualTo(10);

        assertThat(post("clock-prior", 14, "$.success")).isEqualTo("true");
        assertThat(status("clock_status", 14)).isEqualTo(20);
        assertThat(post("clock-normal", 14, "$.success")).isEqualTo("true");
        assertThat(status("clock_status", 14)).isEqualTo(10);

        // Each technician got exactly two accepted changes, so version goes from 0 to 2.
        for (long id = 11; id <= 14; id++) {
            assertThat(status("version", id)).isEqualTo(2);
        }
        for (String type : new String[]{"on_work", "off_work", "suspend", "free", "booking_status_yes", "booking_status_no",
                "clock_prior", "clock_normal"}) {
            assertThat(transfers("employee_status:" + type)).as(type).isEqualTo(1);
        }
        // Only the on-work payload carries attendance_status 10; the off-work call leaves the
        // count at one.
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer` WHERE `modify_data` LIKE '%\"attendance_status\":10%'")).isEqualTo(1);
    }

    @Test
    void onWorkBeforeTheShiftBeginsWaits() throws Exception {
        technicianRows(30);
        // The shift starts 600 seconds from now, capped at 86399, the last second of the day.
        int begin = Math.min(LocalTime.now().toSecondOfDay() + 600, 86399);
        when(basicClient.employeeInfoFindWithShiftByEmployeeId(anyLong(), eq(12L)))
                .thenReturn(new JsonResult<>(new EmployeeInfoWithShiftDto(802L, begin, 86399)));

        assertThat(post("on-work", 11, "$.success")).isEqualTo("true");
        assertThat(post("on-work", 12, "$.success")).isEqualTo("true");
        assertThat(status("attendance_status", 11)).isEqualTo(10);
        // 11, without the mocked shift, goes to 10; 12, before its shift begins, goes to 20.
        assertThat(status("attendance_status", 12)).isEqualTo(20);
        // waiting for the shift still counts as at work
        assertThat(post("off-work", 12, "$.success")).isEqualTo("true");
        assertThat(status("attendance_status", 12)).isEqualTo(30);
    }

    @Test
    void refusalsLeaveTheRowsAlone() throws Exception {
        technicianRows(30);
        jdbc.update("UPDATE `pre_employee_status` SET `attendance_status` = 10 WHERE `employee_id` = 11");
        when(basicClient.employeeInfoFindWithShiftByEmployeeId(anyLong(), eq(12L)))
                .thenReturn(new JsonResult<>(new EmployeeInfoWithShiftDto(0L, 0, 0)));

        // Each refusal comes from state already in place: 11 already at work, 12 not at work, 12's
        // mocked shift all zeros, no row for 99, id 0, and 13 already free, not booking and
        // normally clocked.
        assertThat(post("on-work", 11, "$.message")).isEqualTo("技师还没有下班，不可再次操作上班");
        assertThat(post("off-work", 12, "$.message")).isEqualTo("技师还没有上班，不可操作下班");
        assertThat(post("on-work", 12, "$.message")).isEqualTo("该员工暂无班次信息,不可操作上班");
        assertThat(post("on-work", 99, "$.message")).isEqualTo("技师状态不存在 ID: 99");
        assertThat(post("on-work", 0, "$.message")).isEqualTo("技师ID不合法");
        assertThat(post("update-free", 13, "$.message")).isEqualTo("该技师已经是空闲状态");
        assertThat(post("update-booking-status-no", 13, "$.message")).isEqualTo("该技师已经是取消预约状态");
        assertThat(post("clock-normal", 13, "$.message")).isEqualTo("该技师已经是取消优先排钟状态");

        // Denying gate task 144002 blocks suspend and booking-yes with the same message, and
        // 144006 blocks clock-prior.
        when(gateService.task(anyLong(), eq(144002L))).thenReturn(false);
        assertThat(post("update-suspend", 13, "$.success")).isEqualTo("false");
        assertThat(post("update-suspend", 13, "$.message")).isEqualTo("您没有技师状态操作类操作技师状态的权限");
        assertThat(post("update-booking-status-yes", 13, "$.message")).isEqualTo("您没有技师状态操作类操作技师状态的权限");
        when(gateService.task(anyLong(), eq(144006L))).thenReturn(false);
        assertThat(post("clock-prior", 13, "$.message")).isEqualTo("您没有技师状态操作类优先排钟的权限");

        // A version sum of 0 and an empty transfer table show that no refused call updated a row.
        assertThat(rows("SELECT SUM(`version`) FROM `pre_employee_status`")).isZero();
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer`")).isZero();
    }
}
