/*
 * Checks the TV board's read-only endpoints against what front-desk requests and directly inserted
 * rows leave behind. One test drives the front-desk API to create, move and cancel clocks and book
 * a technician, then reads each board list. Another empties the shop and expects every list to
 * answer with success and no data. A third inserts clocks and room-change remarks of chosen ages
 * to test which ones each list leaves out and the cap on the rooms' list. Responses are kept as
 * JSON strings and read with JsonPath.
 */
package cn.ku52.taishan.schedule.controller;

import static org.assertj.core.api.Assertions.assertThat;

import cn.ku52.taishan.schedule.JobTestBase;

import com.jayway.jsonpath.JsonPath;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AppointOrderTvControllerTest extends JobTestBase {
    /**
     * Every list endpoint of the board; the empty-shop test walks all of them.
     */
    private static final String[] LISTS = {"/app.php/tv/appoint-order", "/app.php/tv/appoint-order/cancel-list",
            "/app.php/tv/appoint-order/list-for-room", "/app.php/tv/appoint-order/change-room-remark",
            "/app.php/tv/booking/now", "/app.php/tv/employee-clock/employee", "/app.php/tv/employee"};

    /**
     * Returns the whole response as a JSON string so one response can be read at several paths.
     */
    private String tv(String path) throws Exception {
        return json(gatewayGet("/app.php/tv" + path)).jsonString();
    }

    /**
     * params are name/value pairs in order; the success check carries the body as its description,
     * so a failing setup step shows the server's message.
     */
    private String desk(String path, Object... params) throws Exception {
        String body = json(gatewayPost("/app.php/front-api" + path, params)).jsonString();
        assertThat(JsonPath.<Boolean>read(body, "$.success")).as(body).isTrue();
        return body;
    }

    /**
     * JsonPath.read infers its return type from the target, so these two helpers only fix that
     * type for callers.
     */
    private static Object read(String body, String path) {
        return JsonPath.read(body, path);
    }

    private static List<Object> list(String body, String path) {
        return JsonPath.read(body, path);
    }

    /**
     * The desk makes a manual clock for technician 12 in room 701 and moves it to 702, makes an
     * automatic clock for tag 202 and cancels it with the technician sent back, and books
     * technician 11 thirty minutes ahead.
     */
    @Test
    void showsWhatTheFrontDeskDid() throws Exception {
        technicianRows(10);
        String manual = (String) read(desk("/appoint-order/create", "data", "{\"roomId\":\"701\",\"customerManQuantity\":\"1\",\"customerWomanQuantity\":\"0\","
                + "\"projectInfoList\":[{\"project_id\":\"501\",\"quantity\":\"1\"}],"
                + "\"employeeInfoList\":[{\"tag_id\":\"201\",\"employee_id\":\"12\",\"clock_type\":\"10\"}]}"), "$.data");
        String auto = (String) read(desk("/appoint-order/auto-create", "data", "{\"roomId\":\"702\",\"customerManQuantity\":\"1\",\"customerWomanQuantity\":\"0\","
                + "\"projectInfoList\":[{\"project_id\":\"502\",\"quantity\":\"1\"}],\"arrangeEmployeeList\":[{\"tag_id\":\"202\",\"sex\":3,\"quantity\":\"1\"}]}"), "$.data");
        desk("/appoint-order/change-room", "id", manual, "roomId", "702");
        desk("/appoint-order/cancel-one-from-front", "id", auto, "employeeBack", "1");
        // Minute precision matches the booking format; the board's show_time is compared with
        // substring(11), which drops the ten-character date and the space and keeps HH:mm.
        String in30 = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 30 * 60_000));
        desk("/employee-booking/create", "employee_id", "11", "data", "{\"booking_time\":\"" + in30 + "\",\"name\":\"王先生\"}");

        // Only the still waiting manual clock is listed, showing its new room rather than the one
        // it was made in.
        String waiting = tv("/appoint-order");
        assertThat(list(waiting, "$.data[*].id")).containsExactly(manual);
        assertThat(read(waiting, "$.data[0].room_name")).isEqualTo("房间702");
        assertThat(read(waiting, "$.data[0].employee_name")).isEqualTo("技师2");
        assertThat(read(waiting, "$.data[0].project_list[0].project_name")).isEqualTo("足疗");
        // The cancelled automatic clock still names the technician the rotation had picked, and
        // the desk user as operator.
        String cancelled = tv("/appoint-order/cancel-list");
        assertThat(list(cancelled, "$.data[*].id")).containsExactly(auto);
        assertThat(read(cancelled, "$.data[0].employee_name")).isEqualTo("技师3");
        assertThat(read(cancelled, "$.data[0].clock_type_string")).isEqualTo("轮钟");
        assertThat(read(cancelled, "$.data[0].operator_string")).isEqualTo("user100");
        // The rooms' list carries only id and room_id for each clock.
        assertThat(read(tv("/appoint-order/list-for-room"), "$.data")).isEqualTo(List.of(Map.of("id", manual, "room_id", 702)));
        // The room-change remark resolves the old and new room ids to room names.
        String moved = tv("/appoint-order/change-room-remark");
        assertThat(list(moved, "$.data[*].appoint_order_id")).containsExactly(manual);
        assertThat(read(moved, "$.data[0].old_room.name")).isEqualTo("房间701");
        assertThat(read(moved, "$.data[0].new_room.name")).isEqualTo("房间702");
        assertThat(read(moved, "$.data[0].employee_str")).isEqualTo("2");
        String booked = tv("/booking/now");
        assertThat(list(booked, "$.data[*].employee_show")).containsExactly("001");
        assertThat(read(booked, "$.data[0].show_time")).isEqualTo(in30.substring(11));

        // 12 went to the end of tag 201 and is waiting for room 702; 13 is back in place with no clock
        String board = tv("/employee-clock/employee");
        assertThat(list(board, "$.data[*].employee_id")).containsExactly(11, 12, 13, 14);
        assertThat(read(board, "$.data[1].tag_sort_clock_list[0].sort_sort")).isEqualTo(4);
        assertThat(read(board, "$.data[1].employee_clock_info[0].round_num")).isEqualTo(1);
        assertThat(read(board, "$.data[1].status_list.appoint_order_status")).isEqualTo(20);
        assertThat(read(board, "$.data[2].status_list.appoint_order_status")).isEqualTo(10);
        assertThat(list(board, "$.data[2].employee_clock_info[?(@.tag_id == 202)].sort")).containsExactly(3);
        String employees = tv("/employee");
        // Technician 12 counts one clock of clock value 10, the manual clock; technician 13 counts
        // none after the cancel.
        assertThat(list(employees, "$.data[1].appoint_order_clock_info[?(@.clock_value == 10)].num")).containsExactly(1);
        assertThat(list(employees, "$.data[2].appoint_order_clock_info[?(@.clock_value == 10)].num")).containsExactly(0);
    }

    @Test
    void emptyShopAnswersEmptyLists() throws Exception {
        technicians.clear();
        for (String list : LISTS) {
            String body = json(gatewayGet(list)).jsonString();
            assertThat(read(body, "$.success")).as(list).isEqualTo(true);
            assertThat(list(body, "$.data")).as(list).isEmpty();
        }
    }

    /**
     * Inserts a clock row directly: the id doubles as batch_id, appoint_sort is now*100+1, and the
     * clock has no technician, tag 201 and a fixed project; times are in seconds, and updated_at
     * lies updatedAgo seconds in the past, which the time windows below depend on.
     */
    private void order(String id, int status, long roomId, long updatedAgo) {
        long now = System.currentTimeMillis() / 1000;
        jdbc.update("INSERT INTO pre_appoint_order (id, batch_id, appoint_sort, user_id, room_id, room_number, room_name, type, "
                + "employee_tag_id, employee_id, clock_type, project_content, status, operator, created_at, updated_at) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, 20, 201, 0, 10, '[{\"project_id\":501,\"project_name\":\"足疗\",\"quantity\":\"1.0\"}]', ?, ?, ?, ?)",
                id, id, now * 100 + 1, SHOP, roomId, String.valueOf(roomId), "房间" + roomId, status, DESK, now, now - updatedAgo);
    }

    /**
     * Inserts a room-change remark from 701 to 702 dated createdAgo seconds back.
     */
    private void remark(String orderId, int type, long createdAgo) {
        long now = System.currentTimeMillis() / 1000;
        jdbc.update("INSERT INTO pre_appoint_order_remark (user_id, appoint_order_id, type, content, operator, created_at, updated_at) "
                + "VALUES (?, ?, ?, '{\"old_room_id\":701,\"new_room_id\":702}', ?, ?, ?)", SHOP, orderId, type, DESK, now - createdAgo, now - createdAgo);
    }

    /**
     * The cancel list keeps status 30 updated within three minutes: 1003 at 10 s is in, 1004 at
     * 200 s (over 180) is out. The remark list keeps type 10 within ten minutes: 10 s is in, 700 s
     * (over 600) is out, and the type 20 remark never shows.
     */
    @Test
    void listsLeaveOutWhatIsNotCurrent() throws Exception {
        order("1001", 10, 702, 0);
        order("1002", 20, 701, 0);
        order("1003", 30, 701, 10);
        order("1004", 30, 701, 200);
        order("1005", 90, 701, 0);
        remark("1001", 10, 10);
        remark("1001", 10, 700);
        remark("1001", 20, 10);

        // waiting only; cancels of the last 3 minutes; room changes of the last 10 minutes
        assertThat(list(tv("/appoint-order"), "$.data[*].id")).containsExactly("1001");
        assertThat(list(tv("/appoint-order/cancel-list"), "$.data[*].id")).containsExactly("1003");
        assertThat(list(tv("/appoint-order/list-for-room"), "$.data[*].id")).containsExactly("1001");
        assertThat(list(tv("/appoint-order/change-room-remark"), "$.data[*].created_at")).hasSize(1);

        // the rooms' list holds the newest 100 waiting clocks
        for (int i = 1100; i < 1200; i++) {
            order(String.valueOf(i), 10, 701, 0);
        }
        List<Object> rooms = list(tv("/appoint-order/list-for-room"), "$.data[*].id");
        // The rooms' list stops at 100, starting from 1199, so 1001 drops out, while the waiting
        // list has no such cap and returns all 101.
        assertThat(rooms).hasSize(100).startsWith("1199").doesNotContain("1001");
        assertThat(list(tv("/appoint-order"), "$.data[*].id")).hasSize(101);
    }
}
