/*
 * Drives the service pad's clock endpoints with HTTP requests built by the shared test base, then
 * checks both the JSON answers and the rows those requests leave in the database. Each test starts
 * from the same technicians, set up before it. Helpers build create requests and read back a clock
 * row, a technician's waiting clock and the technician's appointment status. The tests cover
 * creating and listing clocks with filters and pages, moving a clock to another room, giving up or
 * cancelling its technician, reordering waiting clocks and the refusal given for each operation.
 */
package cn.ku52.taishan.schedule.controller;

import static org.assertj.core.api.Assertions.assertThat;

import cn.ku52.taishan.schedule.JobTestBase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class AppointOrderPadControllerTest extends JobTestBase {
    /**
     * Base path of the pad's clock endpoints; each action is a sub-path appended to it, and the
     * bare path is the list.
     */
    private static final String PAD = "/app.php/service-pad-api/appoint-order";

    /**
     * Runs before each test, so every test starts with the same technicians; the ids 11, 12 and so
     * on used below refer to them.
     */
    @BeforeEach
    void atWork() {
        technicianRows(10);
    }

    /**
     * Builds the create request without sending it, so callers can add optional parameters such as
     * remark or customer counts before passing it to call; projectInfo is a JSON array of
     * projects.
     */
    private MockHttpServletRequestBuilder create(long room, long tag, String projectInfo) {
        return gatewayPost(PAD + "/create").param("roomId", String.valueOf(room))
                .param("employeeTag", String.valueOf(tag)).param("projectInfo", projectInfo);
    }

    /**
     * Reads the id of the technician's clock in status 10, the waiting state; queryForObject
     * throws unless exactly one row matches, so callers must expect a single waiting clock for
     * that technician.
     */
    private String clockOf(long employeeId) {
        return jdbc.queryForObject("SELECT `id` FROM `pre_appoint_order` WHERE `employee_id` = ? AND `status` = 10",
                String.class, employeeId);
    }

    /**
     * Returns the whole row keyed by column name; values keep the driver's types, which is why
     * assertions compare room ids as long (701L) and codes as int.
     */
    private Map<String, Object> clock(String id) {
        return jdbc.queryForMap("SELECT * FROM `pre_appoint_order` WHERE `id` = ?", id);
    }

    /**
     * Creates a clock that names the technician directly in manually_list with clock_type 40, then
     * takes the highest id as the new clock, which holds only while ids grow in creation order.
     */
    private String manual(long room, long employeeId) throws Exception {
        call(create(room, 201, "[{\"project_id\":501,\"manually_list\":[{\"employee_id\":" + employeeId + ",\"clock_type\":40}]}]"), "$.success");
        return jdbc.queryForObject("SELECT `id` FROM `pre_appoint_order` ORDER BY `id` DESC LIMIT 1", String.class);
    }

    /**
     * The tests expect 20 while the technician has a waiting clock and 10 once none is left.
     */
    private int appointStatus(long employeeId) {
        return rows("SELECT `appoint_order_status` FROM `pre_employee_status` WHERE `employee_id` = ?", employeeId);
    }

    /**
     * Follows one clock through its life: creation assigns technician 11 of tag 201, then the
     * clock is listed, moved to room 702, given up by its technician and finally cancelled twice.
     */
    @Test
    void padArrangesMovesAndCancelsAClock() throws Exception {
        assertThat((String) call(create(701, 201, "[{\"project_id\":501,\"all_quantity\":1}]")
                .param("remark", "靠窗").param("customerManQuantity", "1"), "$.data")).isEqualTo("安排成功");
        String id = clockOf(11);
        assertThat(clock(id)).containsEntry("room_id", 701L).containsEntry("type", 20).containsEntry("remark", "靠窗")
                .containsEntry("man", 1).containsEntry("create_source", 20);
        // Assigning the clock marks technician 11 busy (20) and moves them to the end of tag 201's
        // rotation, sort 4.
        assertThat(appointStatus(11)).isEqualTo(20);
        assertThat(rows("SELECT `sort` FROM `pre_employee_clock` WHERE `employee_id` = 11 AND `tag_id` = 201")).isEqualTo(4);
        // Pad actions record audit rows in pre_transfer under a business type named after the
        // action.
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer` WHERE `business_type` = 'appoint_order:create'")).isGreaterThan(0);

        // Both list requests see only the one clock, shown with technician 11's name "1".
        assertThat((List<String>) call(gatewayGet(PAD), "$.data.list[*].employee_name")).containsExactly("1");
        assertThat((Integer) call(gatewayGet(PAD), "$.data.list[0].status")).isEqualTo(20);

        // the next free technician is suggested for another room
        MockHttpServletRequestBuilder info = gatewayPost(PAD + "/info-for-create-by-room").param("room_id", "702")
                .param("employeeTag", "201").param("projectInfo", "[{\"project_id\":501,\"all_quantity\":1}]");
        assertThat((List<String>) call(info, "$.data[*].employee")).containsExactly("002");
        assertThat((String) call(info, "$.data[0].room_name")).isEqualTo("房间702");

        // Changing the room updates room_id in place and records exactly one remark row for the
        // move.
        assertThat((Boolean) call(gatewayPost(PAD + "/change-room").param("id", id).param("roomId", "702"), "$.success")).isTrue();
        assertThat(clock(id)).containsEntry("room_id", 702L);
        assertThat(rows("SELECT COUNT(*) FROM `pre_appoint_order_remark` WHERE `appoint_order_id` = ?", id)).isEqualTo(1);

        // change-employee takes no new technician: it cancels the clock (status 30, cancel source
        // 60) and opens a fresh waiting clock with employee_id 0 in the same room, whose batch_id
        // points back to the cancelled one; technician 11 is freed and returns to sort 1.
        assertThat((Boolean) call(gatewayPost(PAD + "/change-employee").param("id", id), "$.success")).isTrue();
        assertThat(clock(id)).containsEntry("status", 30).containsEntry("cancel_source", 60);
        String renewed = jdbc.queryForObject("SELECT `id` FROM `pre_appoint_order` WHERE `status` = 10", String.class);
        assertThat(clock(renewed)).containsEntry("employee_id", 0L).containsEntry("room_id", 702L).containsEntry("batch_id", id);
        assertThat(appointStatus(11)).isEqualTo(10);
        assertThat(rows("SELECT `sort` FROM `pre_employee_clock` WHERE `employee_id` = 11 AND `tag_id` = 201")).isEqualTo(1);

        // Cancelling from the pad records the desk user as canceller with cancel source 20; a
        // second cancel is refused because the clock is no longer pending.
        assertThat((String) call(gatewayPost(PAD + "/cancel").param("id", renewed), "$.data")).isEqualTo("取消成功");
        assertThat(clock(renewed)).containsEntry("status", 30).containsEntry("cancel_source", 20).containsEntry("cancel_employee_id", DESK);
        assertThat((String) call(gatewayPost(PAD + "/cancel").param("id", renewed), "$.message"))
                .isEqualTo("排钟数据不是待处理状态,不允许取消");
    }

    /**
     * Three clocks: two manual ones for technician 11 in rooms 701 and 702, and one for tag 203,
     * which nobody serves, so it stays unassigned with employee_id 0.
     */
    @Test
    void listFiltersAndOrder() throws Exception {
        String first = manual(701, 11);
        // Back-dates the first clock by 60 so it is strictly older than the second even when both
        // are made in the same second; the list is newest first.
        jdbc.update("UPDATE `pre_appoint_order` SET `created_at` = `created_at` - 60 WHERE `id` = ?", first);
        String second = manual(702, 11);
        call(create(702, 203, "[{\"project_id\":501,\"all_quantity\":1}]"), "$.success");
        String unassigned = jdbc.queryForObject("SELECT `id` FROM `pre_appoint_order` WHERE `employee_id` = 0", String.class);

        assertThat((List<String>) call(gatewayGet(PAD), "$.data.list[*].id")).containsExactly(unassigned, second, first);
        // the second clock of technician 11 waits for the first one: 60 minutes and 5 more
        assertThat((List<Integer>) call(gatewayGet(PAD), "$.data.list[*].other_time")).containsExactly(0, 3900, 0);
        // employee_number matches technician 11's number, so only the two manual clocks remain,
        // still newest first.
        assertThat((List<String>) call(gatewayGet(PAD).param("employee_number", "1"), "$.data.list[*].id")).containsExactly(second, first);
        assertThat((List<String>) call(gatewayGet(PAD).param("room_number", "701"), "$.data.list[*].id")).containsExactly(first);
        // Type 40 selects the two manual clocks and type 50 the unassigned one; a long-past date
        // yields nothing.
        assertThat((List<String>) call(gatewayGet(PAD).param("type", "40"), "$.data.list[*].id")).containsExactly(second, first);
        assertThat((List<String>) call(gatewayGet(PAD).param("type", "50"), "$.data.list[*].id")).containsExactly(unassigned);
        assertThat((List<?>) call(gatewayGet(PAD).param("date", "2020-01-01"), "$.data.list")).isEmpty();
        // With one clock per page the three clocks make three pages, and page 2 holds the middle
        // one; page numbers start at 1, so page 0 is refused.
        MockHttpServletRequestBuilder page = gatewayGet(PAD).param("page", "2").param("pageSize", "1");
        assertThat((List<String>) call(page, "$.data.list[*].id")).containsExactly(second);
        assertThat((Integer) call(page, "$.data.page.pageCount")).isEqualTo(3);
        assertThat((String) call(gatewayGet(PAD).param("page", "0"), "$.message")).isEqualTo("传入的页码必须大于0");

        // Once cancelled, the first clock appears under type 60 together with the platform that
        // cancelled it.
        call(gatewayPost(PAD + "/cancel").param("id", first), "$.success");
        assertThat((List<String>) call(gatewayGet(PAD).param("type", "60"), "$.data.list[*].cancel_platform")).containsExactly("智客");
    }

    /**
     * Cancelling for a technician checks the id pair first: a clock of 11 with employee 12 is
     * refused as a mismatch and employee 0 as invalid, and neither changes the clock.
     */
    @Test
    void cancelForEmployeeClearsOnlyThatTechniciansClocks() throws Exception {
        String first = manual(701, 11);
        String second = manual(702, 11);
        String other = manual(701, 12);
        assertThat((String) call(gatewayPost(PAD + "/cancel-for-employee").param("id", first).param("employeeId", "12"), "$.message"))
                .isEqualTo("排钟ID与技师ID不匹配");
        assertThat((String) call(gatewayPost(PAD + "/cancel-for-employee").param("id", first).param("employeeId", "0"), "$.message"))
                .isEqualTo("技师ID不合法");
        assertThat(clock(first)).containsEntry("status", 10);

        // Technician 11 stays busy (20) after the first cancel because the second clock still
        // waits, and is freed (10) only after both are gone; technician 12's clock is untouched.
        for (String id : List.of(first, second)) {
            assertThat((Boolean) call(gatewayPost(PAD + "/cancel-for-employee").param("id", id).param("employeeId", "11"), "$.success")).isTrue();
            assertThat(clock(id)).containsEntry("status", 30).containsEntry("cancel_source", 20);
            assertThat(appointStatus(11)).isEqualTo(id.equals(first) ? 20 : 10);
        }
        assertThat(clock(other)).containsEntry("status", 10);
        assertThat(appointStatus(12)).isEqualTo(20);
    }

    /**
     * Three unassigned clocks wait in appoint_sort order a, b, c. backward moves a clock one place
     * earlier and forward one place later: a,b,c becomes a,c,b and then c,a,b.
     */
    @Test
    void waitingClocksMoveAndRefusals() throws Exception {
        // nobody serves tag 203: three clocks wait in the order they were made
        call(create(701, 203, "[{\"project_id\":501,\"all_quantity\":3}]"), "$.success");
        List<String> ids = jdbc.queryForList("SELECT `id` FROM `pre_appoint_order` ORDER BY `appoint_sort`", String.class);
        String a = ids.get(0), b = ids.get(1), c = ids.get(2);

        assertThat((String) call(gatewayPost(PAD + "/backward").param("id", c), "$.data")).isEqualTo("操作成功");
        assertThat((String) call(gatewayPost(PAD + "/forward").param("id", a), "$.data")).isEqualTo("操作成功");
        assertThat(jdbc.queryForList("SELECT `id` FROM `pre_appoint_order` ORDER BY `appoint_sort`", String.class)).containsExactly(c, a, b);
        // The two moves leave four transfer rows, two per move.
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer` WHERE `business_type` IN ('appoint_order:forward', 'appoint_order:backward')")).isEqualTo(4);
        // At the ends no move is possible: c is now first and cannot go earlier, b is last and
        // cannot go later.
        assertThat((String) call(gatewayPost(PAD + "/backward").param("id", c), "$.message")).isEqualTo("该排钟已是最优先，不可移动");
        assertThat((String) call(gatewayPost(PAD + "/forward").param("id", b), "$.message")).isEqualTo("该排钟已是最后，不可移动");

        // Reordering and technician changes are refused for a manual clock; change-employee also
        // needs an assigned technician, so the unassigned clock a is refused too.
        String manual = manual(701, 11);
        assertThat((String) call(gatewayPost(PAD + "/backward").param("id", manual), "$.message")).isEqualTo("排钟数据非智能排钟，不可操作");
        assertThat((String) call(gatewayPost(PAD + "/change-employee").param("id", manual), "$.message")).isEqualTo("该排钟不是智能排钟类型,不允许操作");
        assertThat((String) call(gatewayPost(PAD + "/change-employee").param("id", a), "$.message")).isEqualTo("该排钟未安排技师,不允许操作");
        assertThat((String) call(gatewayPost(PAD + "/change-employee").param("id", "1"), "$.message")).isEqualTo("排钟数据不存在");
        assertThat((String) call(gatewayPost(PAD + "/change-room").param("id", manual).param("roomId", "701"), "$.message"))
                .isEqualTo("更换房间不可与原房间相同哦");
        // An empty project list and a missing room_id are rejected before anything is stored.
        assertThat((String) call(create(701, 201, "[]"), "$.message")).isEqualTo("data不合法");
        assertThat((String) call(gatewayPost(PAD + "/info-for-create-by-room").param("employeeTag", "201")
                .param("projectInfo", "[{\"project_id\":501,\"all_quantity\":1}]"), "$.message")).isEqualTo("房间ID不允许为空[room_id]");
        // Four rows: the three waiting clocks and the manual one; none of the refused calls added
        // a row.
        assertThat(rows("SELECT COUNT(*) FROM `pre_appoint_order`")).isEqualTo(4);
    }
}
