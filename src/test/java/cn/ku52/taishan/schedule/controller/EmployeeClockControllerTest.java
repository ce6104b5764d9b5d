/*
 * Drives the tag-round board endpoints through the gateway and checks pre_employee_clock together
 * with the clock, arrange and transfer rows each call writes. Every test starts from
 * technicianRows(10) and reads tag 201 back as employee:sort:num:prev_sort:prev_num strings. When
 * an accepted call changes a row, the old sort and num move into prev_sort and prev_num, and back
 * later restores from them. Refused calls must leave pre_clock_record and pre_transfer empty.
 */
package cn.ku52.taishan.schedule.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import cn.ku52.taishan.schedule.JobTestBase;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Tag clock rounds (标签排钟): technicians 11, 12, 13 hold places 1-3 of tag 201 today. */
class EmployeeClockControllerTest extends JobTestBase {

    private static final String URL = "/app.php/front-api/employee-clock/";

    @BeforeEach
    void rows() {
        technicianRows(10);
    }

    private MockHttpServletRequestBuilder post(String call, Object... params) {
        return gatewayPost(URL + call, params);
    }

    /** tag 201's board as employee:sort:num:prev_sort:prev_num, by place */
    private List<String> board() {
        // CONCAT_WS joins the five columns with colons, so "12:2:2:2:0" means technician 12 at
        // place 2 with 2 rounds, whose place and rounds before the last change were 2 and 0;
        // employee_id breaks ties on equal places.
        return jdbc.queryForList("SELECT CONCAT_WS(':', `employee_id`, `sort`, `num`, `prev_sort`, `prev_num`) FROM `pre_employee_clock` "
                + "WHERE `tag_id` = 201 ORDER BY `sort`, `employee_id`", String.class);
    }

    private List<String> transfers() {
        // Each entry is business type and record type joined by a space, in insert order, so
        // ordering assertions follow the order of the writes.
        return jdbc.queryForList("SELECT CONCAT(`business_type`, ' ', `type`) FROM `pre_transfer` ORDER BY `id`", String.class);
    }

    @Test
    void addsAndTakesAwayRounds() throws Exception {
        // Adding 2 rounds keeps 12 at place 2 and raises num from 0 to 2, with prev_num keeping
        // the old 0; one call writes one type-20 clock record and three transfer rows.
        assertThat((String) call(post("plus", "employeeId", 12, "tagId", 201, "num", 2), "$.data")).isEqualTo("操作成功");
        assertThat(board()).containsExactly("11:1:0:1:0", "12:2:2:2:0", "13:3:0:3:0");
        assertThat(rows("SELECT `total_num` FROM `pre_employee_clock` WHERE `employee_id` = 12 AND `tag_id` = 201")).isEqualTo(2);
        assertThat(jdbc.queryForList("SELECT CONCAT_WS(':', `type`, `tag_id`, `num`, `sort`, `status`) FROM `pre_clock_record`", String.class))
                .containsExactly("20:201:2:2:10");
        assertThat(transfers()).containsExactly("employee_clock:add employee_clock:update",
                "employee_clock:add arrange_record:create", "employee_clock:add clock_record:create");

        // Rounds for 12 go 2, then 1 after minus, then 0 after minus-new, so prev_num ends at 1;
        // each minus call writes a type-40 arrange record with num -1, while plus writes type 30
        // with a positive num.
        call(post("minus", "employeeId", 12, "tagId", 201, "num", 1), "$.success");
        call(post("minus-new", "employeeId", 12, "tagId", 201, "num", 1), "$.success");
        call(post("plus-new", "employeeId", 13, "tagId", 201, "num", 3), "$.success");
        assertThat(board()).containsExactly("11:1:0:1:0", "12:2:0:2:1", "13:3:3:3:0");
        assertThat(jdbc.queryForList("SELECT CONCAT_WS(':', `employee_id`, `type`, `num`) FROM `pre_arrange_record` ORDER BY `id`",
                String.class)).containsExactly("12:30:2", "12:40:-1", "12:40:-1", "13:30:3");
        // Four calls give four type-20 clock records; the two minus calls give six transfers,
        // three apiece.
        assertThat(rows("SELECT COUNT(*) FROM `pre_clock_record` WHERE `type` = 20 AND `status` = 10")).isEqualTo(4);
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer` WHERE `business_type` = 'employee_clock:minus'")).isEqualTo(6);
        // the other tag's row of technician 13 is left alone
        assertThat(rows("SELECT `num` FROM `pre_employee_clock` WHERE `employee_id` = 13 AND `tag_id` = 202")).isZero();
    }

    @Test
    void roundMistakesAreRefused() throws Exception {
        // The refusals run from bad input to state to setting to permission: num 0, missing tagId,
        // unknown technician 99, technician 14 not on tag 201, 12 without a clock row, setting
        // 2590 set to 2, and the mocked gate check for 144004 returning false.
        assertThat(refusal(post("plus", "employeeId", 12, "tagId", 201, "num", 0))).isEqualTo("轮数不合法[num]");
        assertThat(refusal(post("minus-new", "employeeId", 12, "num", 1))).isEqualTo("标签ID不允许为空");
        assertThat(refusal(post("plus", "employeeId", 99, "tagId", 201, "num", 1))).isEqualTo("技师ID不合法[employeeId]");
        assertThat(refusal(post("minus", "employeeId", 14, "tagId", 201, "num", 1))).isEqualTo("技师: 技师4 与 标签ID: 201 不匹配");
        jdbc.update("DELETE FROM `pre_employee_clock` WHERE `employee_id` = 12");
        assertThat(refusal(post("plus-new", "employeeId", 12, "tagId", 201, "num", 1))).isEqualTo("技师暂无排钟数据 EMPLOYEE: 12");
        settings.put(2590L, "2");
        assertThat(refusal(post("plus", "employeeId", 11, "tagId", 201, "num", 1))).isEqualTo("当前门店的排钟方式不是标签排钟,不允许操作");
        when(gateService.task(anyLong(), eq(144004L))).thenReturn(false);
        assertThat(refusal(post("plus-new", "employeeId", 11, "tagId", 201, "num", 1))).isEqualTo("您没有技师状态操作类技师加轮数的权限");
        // Summing both counts proves that no refused call wrote a clock record or a transfer.
        assertThat(rows("SELECT COUNT(*) FROM `pre_clock_record`") + rows("SELECT COUNT(*) FROM `pre_transfer`")).isZero();
    }

    @Test
    void movesATechnicianAndShiftsTheOthers() throws Exception {
        // next to 11: takes 11's place, 11 and everyone after move one down
        call(post("update", "employeeId", 13, "tagId", 201, "exchangeEmployeeId", 11, "exchangePos", "next"), "$.success");
        // Moving 13 to place 1 pushes 11 from 1 to 2 and 12 from 2 to 3; each moved row records
        // its old place in prev_sort, and only the dragged technician gets a clock record.
        assertThat(board()).containsExactly("13:1:0:3:0", "11:2:0:1:0", "12:3:0:2:0");
        assertThat(jdbc.queryForList("SELECT CONCAT_WS(':', `employee_id`, `type`, `sort`) FROM `pre_clock_record`", String.class))
                .containsExactly("13:20:1");
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer` WHERE `business_type` = 'employee_clock:update_sort'")).isEqualTo(4);
        // after 12 (prev): the place behind it, nobody there
        call(post("update", "employeeId", 11, "tagId", 201, "exchangeEmployeeId", 12, "exchangePos", "prev"), "$.success");
        // prev of 12 targets place 3 + 1 = 4, which is empty, so only 11 moves, from 2 to 4.
        assertThat(board()).containsExactly("13:1:0:3:0", "12:3:0:2:0", "11:4:0:2:0");
        // to the top without a reference
        call(post("update", "employeeId", 12, "tagId", 201, "exchangeEmployeeId", 0, "exchangePos", "prev"), "$.success");
        // Reference 0 with prev sends 12 to place 1; 13 goes from 1 to 2, and 11 still moves down,
        // from 4 to 5, even though places 2 and 3 were free.
        assertThat(board()).containsExactly("12:1:0:3:0", "13:2:0:1:0", "11:5:0:4:0");

        // Reference 0 is accepted only with prev; a reference equal to the moved technician, the
        // reference 14, and a position other than prev or next are each refused with their own
        // message.
        assertThat(refusal(post("update", "employeeId", 12, "tagId", 201, "exchangeEmployeeId", 0, "exchangePos", "next")))
                .isEqualTo("非法操作，移动位置有误");
        assertThat(refusal(post("update", "employeeId", 12, "tagId", 201, "exchangeEmployeeId", 12, "exchangePos", "next")))
                .isEqualTo("参考技师和技师不允许是同一个人");
        assertThat(refusal(post("update", "employeeId", 12, "tagId", 201, "exchangeEmployeeId", 14, "exchangePos", "next")))
                .isEqualTo("技师未到上班时间[交换]");
        assertThat(refusal(post("update", "employeeId", 12, "tagId", 201, "exchangeEmployeeId", 11, "exchangePos", "up")))
                .isEqualTo("位置参数不合法[exchangePos]");
    }

    /** 12 was put on a clock by appointment A1 after an earlier change: place 2 -> 4, rounds 0 -> 1 */
    private void clockedByAppointment() {
        // 12's current place 4 and rounds 1 come from the appointment clock, and prev_sort 2 and
        // prev_num 0 hold the values back should restore.
        jdbc.update("UPDATE `pre_employee_clock` SET `sort` = 4, `num` = 1, `total_num` = 1, `prev_sort` = 2, `prev_num` = 0 "
                + "WHERE `employee_id` = 12 AND `tag_id` = 201");
        // Record 1 (type 20, place 2) stands for the earlier change and record 2 (type 10, place
        // 4, appointment A1) for the clock that back undoes; both start at status 10.
        jdbc.update("INSERT INTO `pre_clock_record` (`id`, `user_id`, `clock_type`, `employee_id`, `date`, `type`, `tag_id`, `num`, `sort`, "
                + "`appoint_order_id`, `status`) VALUES (1, 1, 0, 12, CURDATE(), 20, 201, 0, 2, '', 10), "
                + "(2, 1, 0, 12, CURDATE(), 10, 201, 1, 4, 'A1', 10)");
        // This arrange record shares appointment A1 with clock record 2, so back is expected to
        // switch its status as well.
        jdbc.update("INSERT INTO `pre_arrange_record` (`id`, `user_id`, `employee_id`, `date`, `tag_id`, `type`, `num`, `appoint_order_id`, "
                + "`status`) VALUES (1, 1, 12, CURDATE(), 201, 20, 1, 'A1', 10)");
    }

    @Test
    void backRestoresThePlaceBeforeTheLastClock() throws Exception {
        clockedByAppointment();
        // meanwhile 13 was moved to 12's old place 2
        call(post("update", "employeeId", 13, "tagId", 201, "exchangeEmployeeId", 11, "exchangePos", "prev"), "$.success");
        // 13 takes 12's old place 2 while 12 stays at 4, so back must push someone to make room.
        assertThat(board()).containsExactly("11:1:0:1:0", "13:2:0:3:0", "12:4:1:2:0");

        assertThat((String) call(post("back", "employeeId", 12, "tagId", 201), "$.data")).isEqualTo("操作成功");
        // back swaps current and prev values: 12 returns to place 2 with 0 rounds, keeps 4 and 1
        // as its new prev, and 13 moves from 2 to 3.
        assertThat(board()).containsExactly("11:1:0:1:0", "12:2:0:4:1", "13:3:0:2:0");
        assertThat(rows("SELECT `total_num` FROM `pre_employee_clock` WHERE `employee_id` = 12 AND `tag_id` = 201")).isZero();
        // Only the appointment clock record goes to status 20; the earlier record 1 stays at 10.
        assertThat(jdbc.queryForList("SELECT `status` FROM `pre_clock_record` WHERE `employee_id` = 12 ORDER BY `id`", Integer.class))
                .containsExactly(10, 20);
        assertThat(rows("SELECT `status` FROM `pre_arrange_record` WHERE `appoint_order_id` = 'A1'")).isEqualTo(20);
        assertThat(jdbc.queryForList("SELECT `type` FROM `pre_transfer` WHERE `business_type` = 'employee_clock:back' ORDER BY `id`",
                String.class)).containsExactly("employee_clock:update", "clock_record:update", "arrange_record:update",
                "employee_clock:update");

        // Undoing a second time is refused even through back-new.
        assertThat(refusal(post("back-new", "employeeId", 12, "tagId", 201))).isEqualTo("技师已被打回上一次，不可重复操作");
    }

    @Test
    void backIsRefusedWithoutAnUndoableClock() throws Exception {
        // Without any clock record today, back is refused; after two manual plus calls the latest
        // record is not an appointment clock, so it is refused as well.
        assertThat(refusal(post("back", "employeeId", 12, "tagId", 201))).isEqualTo("技师当前营业日暂无操作记录");
        call(post("plus", "employeeId", 12, "tagId", 201, "num", 1), "$.success");
        call(post("plus", "employeeId", 12, "tagId", 201, "num", 1), "$.success");
        assertThat(refusal(post("back-new", "employeeId", 12, "tagId", 201))).isEqualTo("上一次状态为人工拖动，不可返回");
        assertThat(refusal(post("back", "employeeId", 14, "tagId", 201))).isEqualTo("操作数据不存在");
        assertThat(refusal(post("back", "employeeId", 0, "tagId", 201))).isEqualTo("技师ID不合法[employeeId]");
        // The two plus calls took effect, rounds 0 to 1 to 2 with prev_num 1, and none of the
        // refused backs changed the board.
        assertThat(board()).containsExactly("11:1:0:1:0", "12:2:2:2:1", "13:3:0:3:0");
    }
}
