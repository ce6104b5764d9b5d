/*
 * Exercises the TV board endpoints through JobTestBase's request helpers: a request without
 * gateway headers is refused, a request with them lists the seeded technicians with their
 * attendance, and seeded rotation rows change the board's order and each technician's place in a
 * tag. Every `call` sends a fresh request and returns one JSONPath value from the response.
 * Database state is written directly with `jdbc` before the boards are read.
 */
package cn.ku52.taishan.schedule.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import cn.ku52.taishan.schedule.JobTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

class EmployeeTvControllerTest extends JobTestBase {

    @Test
    void refusedWithoutGatewayHeaders() throws Exception {
        // A bare request fails. One carrying only X-Caller still fails, with the message that shop
        // or employee data is missing, so the caller header alone is not enough.
        assertThat((Boolean) call(get("/app.php/tv/employee"), "$.success")).isFalse();
        assertThat((String) call(get("/app.php/tv/employee").header("X-Caller", "gateway"), "$.message"))
                .isEqualTo("缺少门店或员工信息");
    }

    @Test
    void listsTechniciansWithTheirStatus() throws Exception {
        // The argument comes back as every technician's attendance_status, which the last
        // assertion checks.
        technicianRows(20);
        assertThat((Boolean) call(gatewayGet("/app.php/tv/employee"), "$.success")).isTrue();
        List<Integer> ids = call(gatewayGet("/app.php/tv/employee"), "$.data[*].employee_id");
        assertThat(ids).containsExactly(11, 12, 13, 14);
        List<Integer> attendance = call(gatewayGet("/app.php/tv/employee"), "$.data[*].status_list.attendance_status");
        assertThat(attendance).containsOnly(20);
    }

    @Test
    void boardFollowsNumbersAndShowsRotationPlaces() throws Exception {
        // Technician 9 has number "12" in tag 201. By the test's name the board follows numbers,
        // so it is expected after 11 to 14, and its number shows padded to "012".
        technician(9, "12", 1, 201);
        technicianRows(10);
        // technician 11 served one round clock of tag 201 (sent to the end) and waits for a call clock
        long now = System.currentTimeMillis() / 1000;
        // Sort 6 is the place the tag-201 list reports back for technician 11. The arrange record
        // with num 1 and the pending order '1002' with clock_type 40 build the situation the
        // comment above describes.
        jdbc.update("UPDATE pre_employee_clock SET sort = 6, num = 1, total_num = 1 WHERE employee_id = 11 AND tag_id = 201");
        jdbc.update("INSERT INTO pre_arrange_record (user_id, employee_id, date, tag_id, type, num, appoint_order_id, status, created_at, updated_at) "
                + "VALUES (?, 11, CURDATE(), 201, 20, 1, '1001', 10, ?, ?)", SHOP, now, now);
        jdbc.update("INSERT INTO pre_appoint_order (id, user_id, room_id, type, employee_tag_id, employee_id, clock_type, project_content, status, created_at, updated_at) "
                + "VALUES ('1002', ?, 701, 10, 201, 11, 40, '[]', 10, ?, ?)", SHOP, now, now);

        // Both boards must agree on order and places; `.as(board)` names the failing path in an
        // assertion message.
        for (String board : new String[]{"/app.php/tv/employee", "/app.php/tv/employee-clock/employee"}) {
            List<Integer> ids = call(gatewayGet(board), "$.data[*].employee_id");
            assertThat(ids).as(board).containsExactly(11, 12, 13, 14, 9);
            // The filter picks tag 201's entry. Technician 11 at index 0 keeps place 6, while
            // technician 9 at index 4 shows place 5.
            List<Integer> places = call(gatewayGet(board), "$.data[0].tag_sort_clock_list[?(@.tag_id == 201)].sort_sort");
            assertThat(places).as(board).containsExactly(6);
            places = call(gatewayGet(board), "$.data[4].tag_sort_clock_list[?(@.tag_id == 201)].sort_sort");
            assertThat(places).as(board).containsExactly(5);
        }
        // Only the TV board counts the pending call clock (clock_value 40) as one, while the clock
        // board reports the one round recorded for tag 201.
        List<Integer> calls = call(gatewayGet("/app.php/tv/employee"), "$.data[0].appoint_order_clock_info[?(@.clock_value == 40)].num");
        assertThat(calls).containsExactly(1);
        List<Integer> rounds = call(gatewayGet("/app.php/tv/employee-clock/employee"), "$.data[0].employee_clock_info[?(@.tag_id == 201)].round_num");
        assertThat(rounds).containsExactly(1);
        assertThat((String) call(gatewayGet("/app.php/tv/employee-clock/employee"), "$.data[4].number")).isEqualTo("012");
    }
}
