/*
 * Drives the appoint-order endpoints through the gateway helpers of JobTestBase and checks both
 * the JSON answers and the rows left in the database. Each test after the first calls
 * technicianRows(10) and then creates orders by hand with /create, by room with /create-by-room,
 * or automatically with /auto-create. The tests follow those orders through listing, reordering,
 * cancelling, changing technician or room, and refusals. Outside calls are Mockito stubs:
 * basicClient says which projects a technician can serve, and gateService.task is stubbed false in
 * the last test to deny the arrange permission.
 */
package cn.ku52.taishan.schedule.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.schedule.JobTestBase;

import com.jayway.jsonpath.JsonPath;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class AppointOrderControllerTest extends JobTestBase {
    /**
     * Base of every path in this test; get("") hits the paged list itself.
     */
    private static final String URL = "/app.php/front-api/appoint-order";
    private MockHttpServletRequestBuilder get(String path) {
        return gatewayGet(URL + path);
    }

    /**
     * params alternate name and value, as in post("/create", "data", json).
     */
    private MockHttpServletRequestBuilder post(String path, Object... params) {
        return gatewayPost(URL + path, params);
    }

    /**
     * Builds the /create body for one man and no women, one unit of one project and one chosen
     * technician. Ids and counts are quoted as strings, and the outer keys are camelCase while the
     * inner ones are snake_case.
     */
    private static String create(long roomId, long employeeId, long tagId, long projectId, int clockType) {
        return "{\"roomId\":\"" + roomId + "\",\"customerManQuantity\":\"1\",\"customerWomanQuantity\":\"0\","
                + "\"projectInfoList\":[{\"project_id\":\"" + projectId + "\",\"quantity\":\"1\"}],"
                + "\"employeeInfoList\":[{\"tag_id\":\"" + tagId + "\",\"employee_id\":\"" + employeeId + "\",\"clock_type\":\"" + clockType + "\"}]}";
    }

    /**
     * Returns the first column of each row as a String, in the query's own order.
     */
    private List<String> ids(String sql) {
        return jdbc.queryForList(sql, String.class);
    }

    @Test
    void emptyShopAnswersEmptyPage() throws Exception {
        // Three separate calls on a shop with no orders, which expect success, an empty list and a
        // zero item count.
        assertThat((Boolean) call(gatewayGet("/app.php/front-api/appoint-order"), "$.success")).isTrue();
        assertThat((List<?>) call(gatewayGet("/app.php/front-api/appoint-order"), "$.data.list")).isEmpty();
        assertThat((Integer) call(gatewayGet("/app.php/front-api/appoint-order"), "$.data.page.itemCount")).isZero();
    }

    @Test
    void arrangesTwoRoomsAndListsThem() throws Exception {
        technicianRows(10);
        // Manual order: technician 12 under tag 201 for project 501 with clock type 10, in room
        // 701.
        assertThat((String) call(post("/create", "data", create(701, 12, 201, 501, 10)), "$.message")).isEqualTo("保存成功");
        // Room 702 asks for technician 11 by hand with clock type 20 on tag 201, and sets
        // all_quantity 1 for project 502 on tag 202, leaving that technician for the service to
        // fill.
        String byRoom = "[{\"tag\":201,\"projectInfoList\":[{\"project_id\":501,\"manually_list\":[{\"employee_id\":11,\"clock_type\":20}]}]},"
                + "{\"tag\":202,\"projectInfoList\":[{\"project_id\":502,\"all_quantity\":1}]}]";
        // The preview answers one hint per tag line of byRoom, in the order asserted below.
        List<String> hints = call(post("/info-for-create-by-room", "room_id", "702", "data", byRoom), "$.data[*].employee");
        assertThat(hints).containsExactly("003", "1");
        assertThat((Boolean) call(post("/create-by-room", "room_id", "702", "data", byRoom), "$.success")).isTrue();

        String front = mockMvc.perform(get("/list-from-front")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // Here the two room 702 orders, made last, come before room 701's. The rows read 技师1 with
        // 选钟 for clock type 20, then 技师3 filled for tag 202, then 技师2 with 轮钟 for clock type 10;
        // 足疗 goes with project 501 and 按摩 with 502.
        assertThat(JsonPath.<List<String>>read(front, "$.data[*].room_name")).containsExactly("房间702", "房间702", "房间701");
        assertThat(JsonPath.<List<String>>read(front, "$.data[*].employee_name")).containsExactly("技师1", "技师3", "技师2");
        assertThat(JsonPath.<List<String>>read(front, "$.data[*].project_list[0].project_name")).containsExactly("足疗", "按摩", "足疗");
        assertThat(JsonPath.<List<String>>read(front, "$.data[*].clock_type_string")).containsExactly("选钟", "轮钟", "轮钟");
        List<String> page = call(get(""), "$.data.list[*].room_str");
        assertThat(page).containsExactly("702", "702", "701");
        // One status row for each of technicians 11, 12 and 13 now has appoint_order_status 20.
        assertThat(rows("SELECT COUNT(*) FROM pre_employee_status WHERE appoint_order_status = 20 AND employee_id IN (11, 12, 13)")).isEqualTo(3);
        // One create entry in pre_transfer per order, three in all.
        assertThat(rows("SELECT COUNT(*) FROM pre_transfer WHERE type = 'appoint_order:create'")).isEqualTo(3);
    }

    @Test
    void waitingListFollowsTheMoves() throws Exception {
        technicianRows(10);
        // No one is assigned, so three pending orders with employee_id 0 are expected: two for tag
        // 203's projects and one for tag 204.
        String nobodyFits = "[{\"tag\":203,\"projectInfoList\":[{\"project_id\":501,\"all_quantity\":1},{\"project_id\":502,\"all_quantity\":1}]},"
                + "{\"tag\":204,\"projectInfoList\":[{\"project_id\":501,\"all_quantity\":1}]}]";
        call(post("/create-by-room", "room_id", "701", "data", nobodyFits), "$.success");
        // appoint_sort gives the serving order: a first, then b, then c.
        List<String> abc = ids("SELECT id FROM pre_appoint_order WHERE employee_id = 0 ORDER BY appoint_sort");
        assertThat(abc).hasSize(3);
        String a = abc.get(0), b = abc.get(1), c = abc.get(2);

        // Trace: forward c gives a, c, b, and backward a then gives c, a, b. After that c can move
        // no further forward and b no further back, so those two moves are refused with a message.
        assertThat((Boolean) call(post("/forward-by-id", "id", c), "$.success")).isTrue();
        assertThat((Boolean) call(post("/backward-by-id", "id", a), "$.success")).isTrue();
        assertThat((String) call(post("/forward-by-id", "id", c), "$.message")).isEqualTo("该排钟已是最优先，不可移动");
        assertThat((String) call(post("/backward-by-id", "id", b), "$.message")).isEqualTo("该排钟已是最后，不可移动");
        // The front list shows the reverse of that priority: b, a, c.
        List<String> front = call(get("/list-from-front"), "$.data[*].id");
        assertThat(front).containsExactly(b, a, c);

        call(post("/create-by-room", "room_id", "702", "data", "[{\"tag\":203,\"projectInfoList\":[{\"project_id\":501,\"all_quantity\":1}]}]"), "$.success");
        String d = ids("SELECT id FROM pre_appoint_order WHERE room_id = 702").get(0);
        // The first top on room 702 succeeds; a second finds nothing left to top there.
        assertThat((Boolean) call(post("/top-by-room", "roomId", "702"), "$.success")).isTrue();
        assertThat((String) call(post("/top-by-room", "roomId", "702"), "$.message")).isEqualTo("该房间暂无可以置顶的排钟数据");
        // the order AssignService serves them in: sort descending, then appoint_sort
        assertThat(ids("SELECT id FROM pre_appoint_order ORDER BY sort DESC, appoint_sort, id")).containsExactly(d, c, a, b);
        // Four rows after four move calls, two of which were refused.
        assertThat(rows("SELECT COUNT(*) FROM pre_transfer WHERE business_type IN ('appoint_order:forward', 'appoint_order:backward')")).isEqualTo(4);
    }

    @Test
    void assignsByRotationAndSkillAndCancelPutsTechnicianBack() throws Exception {
        technicianRows(10);
        // Technician 11 can serve only project 502, and every other technician both 501 and 502,
        // so 11 is passed over for 501.
        when(basicClient.projectEmployeeFindByEmployeeId(anyLong(), anyLong()))
                .thenAnswer(i -> new JsonResult<>(i.<Long>getArgument(1) == 11L ? List.of(502L) : List.of(501L, 502L)));
        // Two men, one unit of project 501, and two technicians of tag 201 with sex 3.
        String two = "{\"roomId\":\"701\",\"customerManQuantity\":\"2\",\"customerWomanQuantity\":\"0\","
                + "\"projectInfoList\":[{\"project_id\":\"501\",\"quantity\":\"1\"}],\"arrangeEmployeeList\":[{\"tag_id\":\"201\",\"sex\":3,\"quantity\":\"2\"}]}";
        // handle-employee suggests the same two technicians, 技师2 and 技师3, that auto-create then
        // assigns as 12 and 13.
        List<Map<String, Object>> suggested = call(post("/handle-employee", "data", two), "$.data[*].employee_info");
        assertThat(suggested).extracting(m -> m.get("name")).containsExactly("技师2", "技师3");
        assertThat((Boolean) call(post("/auto-create", "data", two), "$.success")).isTrue();

        // 11 cannot serve 501: the rotation of tag 201 gives 12 (place 2) then 13 (place 3), both go to its end
        List<Map<String, Object>> orders = jdbc.queryForList("SELECT id, employee_id FROM pre_appoint_order ORDER BY appoint_sort");
        assertThat(orders).extracting(m -> ((Number) m.get("employee_id")).longValue()).containsExactly(12L, 13L);
        // Each value reads sort/num; "4/1", for example, is sort 4 with a count of 1.
        String clock = "SELECT CONCAT(sort, '/', num) FROM pre_employee_clock WHERE tag_id = 201 AND employee_id = ?";
        assertThat(jdbc.queryForObject(clock, String.class, 12)).isEqualTo("4/1");
        assertThat(jdbc.queryForObject(clock, String.class, 13)).isEqualTo("5/1");
        // Two arrange records of type 20, both with status 10, one per assignment.
        assertThat(rows("SELECT COUNT(*) FROM pre_arrange_record WHERE type = 20 AND status = 10")).isEqualTo(2);

        String order12 = (String) orders.get(0).get("id"), order13 = (String) orders.get(1).get("id");
        // employeeBack 1 returns technician 12 to "2/0", place 2 with count 0, and sets its
        // arrange record to 20. employeeBack 0 leaves 13 at "5/1" with its record still at 10.
        assertThat((Boolean) call(post("/cancel-one-from-front", "id", order12, "employeeBack", "1"), "$.success")).isTrue();
        assertThat((Boolean) call(post("/cancel-one-from-front", "id", order13, "employeeBack", "0"), "$.success")).isTrue();
        assertThat(jdbc.queryForObject(clock, String.class, 12)).isEqualTo("2/0");
        assertThat(jdbc.queryForObject(clock, String.class, 13)).isEqualTo("5/1");
        assertThat(rows("SELECT status FROM pre_arrange_record WHERE employee_id = 12")).isEqualTo(20);
        assertThat(rows("SELECT status FROM pre_arrange_record WHERE employee_id = 13")).isEqualTo(10);
        // Four status rows report appoint_order_status 10 after both cancels.
        assertThat(rows("SELECT COUNT(*) FROM pre_employee_status WHERE appoint_order_status = 10")).isEqualTo(4);
        List<String> cancelled = call(get(""), "$.data.list[*].cancel_platform");
        // Both cancels were made from the front PC.
        assertThat(cancelled).containsExactly("前台PC", "前台PC");
        // A cancelled order is no longer pending, so cancelling it again is refused.
        assertThat((String) call(post("/cancel-one-from-front", "id", order12, "employeeBack", "1"), "$.message"))
                .isEqualTo("排钟数据不是待处理状态,不允许取消");
    }

    @Test
    void changesTechnicianAndRoom() throws Exception {
        technicianRows(10);
        // The room order for tag 202 is filled automatically with technician 13, while the /create
        // order names 12 directly with clock type 40.
        call(post("/create-by-room", "room_id", "701", "data", "[{\"tag\":202,\"projectInfoList\":[{\"project_id\":502,\"all_quantity\":1}]}]"), "$.success");
        call(post("/create", "data", create(702, 12, 201, 501, 40)), "$.success");
        String auto = ids("SELECT id FROM pre_appoint_order WHERE employee_id = 13").get(0);
        String manual = ids("SELECT id FROM pre_appoint_order WHERE employee_id = 12").get(0);

        // Changing technician on the automatic order gives it cancel_source 60 and opens a new
        // pending order for room 701 and tag 202 with no technician. Technician 13 is left at sort
        // 3 under tag 202.
        assertThat((Boolean) call(post("/change-employee", "id", auto), "$.success")).isTrue();
        assertThat(rows("SELECT cancel_source FROM pre_appoint_order WHERE id = ?", auto)).isEqualTo(60);
        assertThat(rows("SELECT COUNT(*) FROM pre_appoint_order WHERE status = 10 AND employee_id = 0 AND room_id = 701 AND employee_tag_id = 202")).isEqualTo(1);
        assertThat(rows("SELECT sort FROM pre_employee_clock WHERE employee_id = 13 AND tag_id = 202")).isEqualTo(3);
        // Only automatically arranged orders may change technician, so the manual order is
        // refused.
        assertThat((String) call(post("/change-employee", "id", manual), "$.message")).isEqualTo("该排钟不是智能排钟类型,不允许操作");

        // Moving the manual order to room 701 renames its room and writes a remark holding the old
        // and new room ids.
        assertThat((Boolean) call(post("/change-room", "id", manual, "roomId", "701"), "$.success")).isTrue();
        assertThat(jdbc.queryForObject("SELECT room_name FROM pre_appoint_order WHERE id = ?", String.class, manual)).isEqualTo("房间701");
        assertThat(jdbc.queryForObject("SELECT content FROM pre_appoint_order_remark WHERE appoint_order_id = ?", String.class, manual))
                .contains("\"old_room_id\":702").contains("\"new_room_id\":701");
        // A second move to the room it already has is refused.
        assertThat((String) call(post("/change-room", "id", manual, "roomId", "701"), "$.message")).isEqualTo("更换房间不可与原房间相同哦");
    }

    @Test
    void refusesWithoutPermissionOrData() throws Exception {
        technicianRows(10);
        String byRoom = "[{\"tag\":201,\"projectInfoList\":[{\"project_id\":501,\"all_quantity\":1}]}]";
        // Each empty or zero input is refused with its own message.
        assertThat((String) call(post("/create-by-room", "room_id", "701", "data", ""), "$.message")).isEqualTo("data不允许为空");
        assertThat((String) call(post("/create-by-room", "room_id", "0", "data", byRoom), "$.message")).isEqualTo("房间ID不合法");
        assertThat((String) call(post("/create", "data", ""), "$.message")).isEqualTo("data不允许为空");

        // Permission 121019 is denied from here on; the checks above ran before this stub, so they
        // do not show which check comes first.
        when(gateService.task(anyLong(), eq(121019L))).thenReturn(false);
        assertThat((Boolean) call(post("/create-by-room", "room_id", "701", "data", byRoom), "$.success")).isFalse();
        assertThat((String) call(post("/create-by-room", "room_id", "701", "data", byRoom), "$.message")).isEqualTo("您没有排钟的权限");
        assertThat((String) call(post("/create", "data", create(701, 12, 201, 501, 10)), "$.message")).isEqualTo("您没有排钟的权限");
        // None of the refused calls left an order row.
        assertThat(rows("SELECT COUNT(*) FROM pre_appoint_order")).isZero();
    }
}
