/*
 * Runs the rotation-round board endpoints, with setting 2590 put to 2 before the rows are seeded,
 * and checks pre_employee_normal_clock plus the clock, arrange and transfer rows each call writes.
 * The board has no tag, so clock and arrange records carry tag_id 0. When an accepted call changes
 * a row, it saves the old sort and num in prev_sort and prev_num, and back restores from them;
 * refused calls write nothing.
 */
package cn.ku52.taishan.schedule.controller;

import static org.assertj.core.api.Assertions.assertThat;

import cn.ku52.taishan.schedule.JobTestBase;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Rotation rounds (轮次排钟, setting 2590 = 2): technicians 11-14 hold places 1-4 today. */
class EmployeeNormalClockControllerTest extends JobTestBase {

    private static final String URL = "/app.php/front-api/employee-normal-clock/";

    @BeforeEach
    void rows() {
        // The setting goes in before technicianRows, so the rows are seeded under rotation rounds.
        settings.put(2590L, "2");
        technicianRows(10);
    }

    private MockHttpServletRequestBuilder post(String call, Object... params) {
        return gatewayPost(URL + call, params);
    }

    /** the board as employee:sort:num:prev_sort:prev_num, by place */
    private List<String> board() {
        // Unlike the tag board there is no tag filter: the whole table is one board, ordered by
        // place and then by technician.
        return jdbc.queryForList("SELECT CONCAT_WS(':', `employee_id`, `sort`, `num`, `prev_sort`, `prev_num`) "
                + "FROM `pre_employee_normal_clock` ORDER BY `sort`, `employee_id`", String.class);
    }

    @Test
    void addsAndTakesAwayRounds() throws Exception {
        assertThat((String) call(post("plus", "employeeId", 12, "num", 2), "$.data")).isEqualTo("操作成功");
        call(post("minus", "employeeId", 12, "num", 3), "$.success");
        call(post("minus", "employeeId", 13, "num", 1), "$.success");
        // Rounds may go negative: 12 goes 0 to 2 to -1, keeping prev_num 2, and 13 goes 0 to -1.
        assertThat(board()).containsExactly("11:1:0:1:0", "12:2:-1:2:2", "13:3:-1:3:0", "14:4:0:4:0");
        assertThat(rows("SELECT `total_num` FROM `pre_employee_normal_clock` WHERE `employee_id` = 12")).isEqualTo(-1);
        // A clock record stores the resulting rounds (12 ends at -1), while the arrange records
        // store the requested change (+2, -3, -1).
        assertThat(jdbc.queryForList("SELECT CONCAT_WS(':', `employee_id`, `type`, `tag_id`, `num`, `sort`) FROM `pre_clock_record` "
                + "ORDER BY `id`", String.class)).containsExactly("12:20:0:2:2", "12:20:0:-1:2", "13:20:0:-1:3");
        assertThat(jdbc.queryForList("SELECT CONCAT_WS(':', `employee_id`, `type`, `tag_id`, `num`) FROM `pre_arrange_record` "
                + "ORDER BY `id`", String.class)).containsExactly("12:30:0:2", "12:40:0:-3", "13:40:0:-1");
        assertThat(jdbc.queryForList("SELECT DISTINCT `business_type` FROM `pre_transfer` ORDER BY 1", String.class))
                .containsExactly("employee_normal_clock:add", "employee_normal_clock:minus");
        // Three calls at three transfers each give 9.
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer`")).isEqualTo(9);
    }

    @Test
    void sortShiftsTheOthersDown() throws Exception {
        call(post("update-sort", "employeeId", 14, "sort", 2), "$.success");
        // Moving 14 to the taken place 2 pushes 12 from 2 to 3 and 13 from 3 to 4, each keeping
        // its old place in prev_sort.
        assertThat(board()).containsExactly("11:1:0:1:0", "14:2:0:4:0", "12:3:0:2:0", "13:4:0:3:0");
        assertThat(jdbc.queryForList("SELECT CONCAT_WS(':', `employee_id`, `type`, `sort`) FROM `pre_clock_record`", String.class))
                .containsExactly("14:20:2");
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer` WHERE `business_type` = 'employee_normal_clock:update_sort'")).isEqualTo(4);
        // a free place moves nobody else
        call(post("update-sort", "employeeId", 11, "sort", 9), "$.success");
        // Place 9 is empty, so only 11 moves, from 1 to 9; a negative place is refused before
        // anything is written.
        assertThat(board()).containsExactly("14:2:0:4:0", "12:3:0:2:0", "13:4:0:3:0", "11:9:0:1:0");
        assertThat(refusal(post("update-sort", "employeeId", 11, "sort", -1))).isEqualTo("排序值不能小于0[sort]");
    }

    @Test
    void backRestoresThePlaceBeforeTheLastClock() throws Exception {
        // 12 was put on a clock by appointment A1 after an earlier change: place 2 -> 5, rounds 0 -> 1
        jdbc.update("UPDATE `pre_employee_normal_clock` SET `sort` = 5, `num` = 1, `total_num` = 1, `prev_sort` = 2, `prev_num` = 0 "
                + "WHERE `employee_id` = 12");
        jdbc.update("INSERT INTO `pre_clock_record` (`id`, `user_id`, `clock_type`, `employee_id`, `date`, `type`, `tag_id`, `num`, `sort`, "
                + "`appoint_order_id`, `status`) VALUES (1, 1, 0, 12, CURDATE(), 20, 0, 0, 2, '', 10), "
                + "(2, 1, 0, 12, CURDATE(), 10, 0, 1, 5, 'A1', 10)");
        jdbc.update("INSERT INTO `pre_arrange_record` (`id`, `user_id`, `employee_id`, `date`, `tag_id`, `type`, `num`, `appoint_order_id`, "
                + "`status`) VALUES (1, 1, 12, CURDATE(), 0, 20, 1, 'A1', 10)");
        // Place 2 is empty here, so 14 moves from 4 to 2 without shifting anyone.
        call(post("update-sort", "employeeId", 14, "sort", 2), "$.success");

        assertThat((String) call(post("back", "employeeId", 12), "$.data")).isEqualTo("更新成功");
        // back returns 12 to place 2 with 0 rounds and keeps 5 and 1 as prev; 14 is pushed from 2
        // to 3 and 13 from 3 to 4.
        assertThat(board()).containsExactly("11:1:0:1:0", "12:2:0:5:1", "14:3:0:2:0", "13:4:0:3:0");
        assertThat(rows("SELECT `total_num` FROM `pre_employee_normal_clock` WHERE `employee_id` = 12")).isZero();
        assertThat(jdbc.queryForList("SELECT `status` FROM `pre_clock_record` WHERE `employee_id` = 12 ORDER BY `id`", Integer.class))
                .containsExactly(10, 20);
        assertThat(rows("SELECT `status` FROM `pre_arrange_record` WHERE `appoint_order_id` = 'A1'")).isEqualTo(20);
        // The back writes two more employee_normal_clock updates than the tag-board version in
        // EmployeeClockControllerTest, matching the two technicians pushed down here.
        assertThat(jdbc.queryForList("SELECT `type` FROM `pre_transfer` WHERE `business_type` = 'employee_normal_clock:back' ORDER BY `id`",
                String.class)).containsExactly("employee_normal_clock:update", "clock_record:update", "arrange_record:update",
                "employee_normal_clock:update", "employee_normal_clock:update");

        // the tag board's back-new goes to this board under rotation rounds
        assertThat(refusal(gatewayPost("/app.php/front-api/employee-clock/back-new").param("employeeId", "12")))
                .isEqualTo("技师已被打回上一次，不可重复操作");
        // 14 has no clock record today; after a manual update-sort its latest record is a drag,
        // which back refuses.
        assertThat(refusal(post("back", "employeeId", 14))).isEqualTo("技师当前营业日暂无操作记录");
        call(post("update-sort", "employeeId", 14, "sort", 1), "$.success");
        assertThat(refusal(post("back", "employeeId", 14))).isEqualTo("上一次状态为人工拖动，不可返回");
    }

    @Test
    void mistakesAreRefused() throws Exception {
        // An unknown technician gets a different message from each endpoint: invalid ID for plus,
        // not yet on duty for update-sort, missing data for back.
        assertThat(refusal(post("plus", "employeeId", 99, "num", 1))).isEqualTo("技师ID不合法[employeeId]");
        assertThat(refusal(post("update-sort", "employeeId", 99, "sort", 1))).isEqualTo("技师未到上班时间");
        assertThat(refusal(post("back", "employeeId", 99))).isEqualTo("操作数据不存在");
        assertThat(refusal(post("minus", "employeeId", 12, "num", 0))).isEqualTo("轮数不合法[num]");
        // Switching 2590 to 1 makes the rotation endpoints refuse; the final sum proves no refusal
        // wrote a clock record or a transfer.
        settings.put(2590L, "1");
        assertThat(refusal(post("plus", "employeeId", 12, "num", 1))).isEqualTo("当前门店的排钟方式不是轮次排钟,不允许操作");
        assertThat(rows("SELECT COUNT(*) FROM `pre_clock_record`") + rows("SELECT COUNT(*) FROM `pre_transfer`")).isZero();
    }
}
