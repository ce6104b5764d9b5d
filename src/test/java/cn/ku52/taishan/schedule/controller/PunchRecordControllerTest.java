/*
 * Checks on-work and off-work punches and what they change. A technician's punch writes a punch
 * record for today, sets attendance_status, and writes two transfer rows under the action's
 * business type. A non-technician's punch writes only the record. Refused punches leave no record
 * or transfer row behind.
 */
package cn.ku52.taishan.schedule.controller;

import static org.assertj.core.api.Assertions.assertThat;

import cn.ku52.taishan.schedule.JobTestBase;

import org.junit.jupiter.api.Test;

class PunchRecordControllerTest extends JobTestBase {

    /**
     * `String.valueOf` turns the JSON value, whether a boolean or a message, into text for the
     * assertions.
     */
    private String punch(String action, long employeeId, String path) throws Exception {
        return String.valueOf((Object) call(gatewayPost("/app.php/employee/punch-record/" + action)
                .param("uid", String.valueOf(SHOP)).param("employee_id", String.valueOf(employeeId)), path));
    }

    /**
     * Reads the attendance status from `pre_employee_status`.
     */
    private int attendance(long employeeId) {
        return rows("SELECT `attendance_status` FROM `pre_employee_status` WHERE `employee_id` = ?", employeeId);
    }

    @Test
    void punchClockRecordsAndSetsAttendance() throws Exception {
        // Starts every technician at attendance 30, the value off-work also sets.
        technicianRows(30);

        // On-work sets attendance 10, and off-work sets it back to 30.
        assertThat(punch("on-work", 11, "$.data")).isEqualTo("操作成功");
        assertThat(attendance(11)).isEqualTo(10);
        assertThat(punch("off-work", 11, "$.success")).isEqualTo("true");
        assertThat(attendance(11)).isEqualTo(30);

        // One record per type for today: 10 for on-work, 20 for off-work.
        assertThat(rows("SELECT COUNT(*) FROM `pre_punch_record` WHERE `employee_id` = 11 AND `type` = 10 AND `date` = CURDATE()")).isEqualTo(1);
        assertThat(rows("SELECT COUNT(*) FROM `pre_punch_record` WHERE `employee_id` = 11 AND `type` = 20 AND `date` = CURDATE()")).isEqualTo(1);
        // Each action writes exactly a punch_record create and an employee_status update under its
        // own business type.
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer` WHERE `business_type` = 'employee_punch_record:on_work' "
                + "AND `type` IN ('punch_record:create', 'employee_status:update')")).isEqualTo(2);
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer` WHERE `business_type` = 'employee_punch_record:off_work' "
                + "AND `type` IN ('punch_record:create', 'employee_status:update')")).isEqualTo(2);
    }

    @Test
    void onlyTechniciansChangeStateAndMistakesRollBack() throws Exception {
        technicianRows(30);
        // Employee 100 is given type 10, so it is treated as a desk employee rather than a
        // technician.
        technician(100, "100", 2).setType(10);

        // the desk employee punches in without a technician's state
        assertThat(punch("on-work", 100, "$.success")).isEqualTo("true");
        assertThat(rows("SELECT COUNT(*) FROM `pre_punch_record` WHERE `employee_id` = 100")).isEqualTo(1);

        // An unknown employee, and an off-work by a technician who never punched in, are both
        // refused.
        assertThat(punch("on-work", 99, "$.message")).isEqualTo("员工不存在");
        assertThat(punch("off-work", 12, "$.message")).isEqualTo("技师还没有上班，不可操作下班");
        assertThat(rows("SELECT COUNT(*) FROM `pre_punch_record`")).isEqualTo(1);
        // Only employee 100's punch record exists, and no status change was written for anyone.
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer` WHERE `type` = 'employee_status:update'")).isZero();
    }
}
