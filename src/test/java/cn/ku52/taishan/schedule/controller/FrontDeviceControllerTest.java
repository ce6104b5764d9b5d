/*
 * Drives the room device API for rooms 701 and 702 and checks the rows it leaves behind. Covered
 * steps are previewing, arranging, skipping and replacing technicians, changing and cancelling
 * clocks, room-scoped listing and permissions, remaining-time estimates from open consumes and
 * waiting clocks, booking handling, and input refusals. The `get`/`post` helpers prefix DEVICE and
 * add X-Room-Id 701, and `device` switches a request to another room. Settings are put before the
 * request that reads them, so a value changed mid-test only affects later calls. The `clock` and
 * `clockOf` helpers read `pre_appoint_order` rows back so each step can be checked against the
 * database.
 */
package cn.ku52.taishan.schedule.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.finance.dto.ConsumeDto;
import cn.ku52.taishan.schedule.JobTestBase;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * The room device (上钟器) of room 701, and of room 702 where a case needs another room.
 */
class FrontDeviceControllerTest extends JobTestBase {
    /**
     * Prefix for all device endpoints; change-employee lives outside it and is built by hand.
     */
    private static final String DEVICE = "/app.php/device-api/front";
    /**
     * One auto-assigned project (tag 201, all_quantity 1) and one with technician 14 chosen by
     * hand (tag 202, clock_type 40), so one request covers both paths.
     */
    private static final String AUTO_AND_MANUAL = "[{\"tag\":201,\"projectInfoList\":[{\"project_id\":501,\"all_quantity\":1}]},"
            + "{\"tag\":202,\"projectInfoList\":[{\"project_id\":502,\"manually_list\":[{\"employee_id\":14,\"clock_type\":40}]}]}]";

    /**
     * Runs before every test: technicians at attendance 10, and setting 3010 non-zero. With 3010
     * at "0", next-for-appoint-create refuses, as the refusals test shows.
     */
    @BeforeEach
    void atWork() {
        technicianRows(10);
        settings.put(3010L, "10");
    }

    /**
     * Sets the room the device speaks for. Every device request needs it, since listings and
     * cancels are scoped by it.
     */
    private MockHttpServletRequestBuilder device(MockHttpServletRequestBuilder request, long room) {
        return request.header("X-Room-Id", room);
    }

    private MockHttpServletRequestBuilder get(String path) {
        return device(gatewayGet(DEVICE + path), 701);
    }

    private MockHttpServletRequestBuilder post(String path) {
        return device(gatewayPost(DEVICE + path), 701);
    }

    /**
     * Reads the whole clock row so assertions can check status, sources and the room.
     */
    private Map<String, Object> clock(String id) {
        return jdbc.queryForMap("SELECT * FROM `pre_appoint_order` WHERE `id` = ?", id);
    }

    /**
     * Finds a technician's clock at status 10. `queryForObject` throws unless exactly one such row
     * exists, so each caller expects one open clock per technician.
     */
    private String clockOf(long employeeId) {
        return jdbc.queryForObject("SELECT `id` FROM `pre_appoint_order` WHERE `employee_id` = ? AND `status` = 10",
                String.class, employeeId);
    }

    @Test
    void deviceArrangesChangesAndCancelsItsRoomsClocks() throws Exception {
        // Before anything is arranged, every technician (type 20) has an appoint_count of 0 and
        // attendance 10.
        assertThat((List<Integer>) call(get("/employee-for-arrange"), "$.data[?(@.type == 20)].appoint_count")).containsOnly(0);
        assertThat((List<Integer>) call(get("/employee"), "$.data[?(@.type == 20)].status_list.attendance_status")).containsExactly(10, 10, 10, 10);
        MockHttpServletRequestBuilder notice = post("/appoint-order-before-create-v3").param("projectInfo", AUTO_AND_MANUAL);
        // The preview names technician 1 as the auto pick for tag 201, next to the hand-picked
        // technician 4. Only the auto row carries the "arrange now" text.
        assertThat((List<String>) call(notice, "$.data.data[*].employee")).containsExactly("001 技师1 (名称201)", "4 技师4 (名称202)");
        assertThat((List<String>) call(notice, "$.data.data[*].desc")).containsExactly("立即安排", "");

        // "next": technician 11 is skipped for this room
        assertThat((Boolean) call(post("/next-for-appoint-create").param("roomId", "701").param("employeeId", "11"), "$.success")).isTrue();
        // The skip is stored per room and technician, and the same preview now offers technician 2
        // instead of 1.
        assertThat(rows("SELECT COUNT(*) FROM `pre_appoint_skip` WHERE `room_id` = 701 AND `employee_id` = 11")).isEqualTo(1);
        assertThat((List<String>) call(notice, "$.data.data[*].employee")).containsExactly("002 技师2 (名称201)", "4 技师4 (名称202)");

        MockHttpServletRequestBuilder create = post("/appoint-order-create-v2").param("projectInfo", AUTO_AND_MANUAL);
        // Creation follows the skip as well, returning 12 and 14 in the order of projectInfo.
        assertThat((List<Integer>) call(create, "$.data[*].employee_id")).containsExactly(12, 14);
        String auto = clockOf(12), manual = clockOf(14);
        // Without a createSource parameter, a device-created clock records source 30 and the room
        // from X-Room-Id.
        assertThat(clock(auto)).containsEntry("room_id", 701L).containsEntry("create_source", 30);
        // Both arranged technicians now carry appoint_order_status 20, and their appoint_count
        // rises to 1.
        assertThat(rows("SELECT COUNT(*) FROM `pre_employee_status` WHERE `appoint_order_status` = 20")).isEqualTo(2);
        assertThat((List<Integer>) call(get("/employee-for-arrange"), "$.data[?(@.employee_id in [12, 14])].appoint_count")).containsOnly(1);
        assertThat((List<String>) call(get("/appoint-order-list"), "$.data[*].employee_number")).containsExactlyInAnyOrder("002", "004");
        // The home list returns the manual clock before the auto one.
        assertThat((List<String>) call(get("/appoint-order-for-home"), "$.data[*].id")).containsExactly(manual, auto);

        // "next" on the home page: the clock goes to the next technician, 13 (11 and 12 are skipped in this room)
        assertThat((String) call(post("/appoint-next-for-home").param("id", auto), "$.data")).isEqualTo("操作成功");
        // The replaced clock ends at status 30 with cancel_source 60.
        assertThat(clock(auto)).containsEntry("status", 30).containsEntry("cancel_source", 60);
        String next = clockOf(13);
        // The replacement keeps the old clock's batch_id, so it stays in the same batch.
        assertThat(clock(next)).containsEntry("batch_id", clock(auto).get("batch_id"));

        // Built from gatewayPost directly because the path is not under DEVICE; `device` still
        // adds room 701.
        MockHttpServletRequestBuilder change = device(gatewayPost("/app.php/device-api/employee/change-employee"), 701).param("appointId", next);
        assertThat((String) call(change, "$.data")).isEqualTo("更换技师成功");
        assertThat(clock(next)).containsEntry("status", 30);
        // After the change, technician 13's clock is cancelled, and a clock with no technician
        // (employee_id 0) waits in its place and is listed beside the manual one.
        String waiting = jdbc.queryForObject("SELECT `id` FROM `pre_appoint_order` WHERE `employee_id` = 0 AND `status` = 10", String.class);
        assertThat((List<String>) call(get("/appoint-order-list"), "$.data[*].id")).containsExactlyInAnyOrder(manual, waiting);

        assertThat((String) call(post("/cancel-appoint-order").param("id", manual), "$.data")).isEqualTo("取消成功");
        // A device cancel records source 30 and the room as cancel_position, and technician 14
        // drops back to appoint_order_status 10.
        assertThat(clock(manual)).containsEntry("status", 30).containsEntry("cancel_source", 30).containsEntry("cancel_position", 701L);
        assertThat(rows("SELECT `appoint_order_status` FROM `pre_employee_status` WHERE `employee_id` = 14")).isEqualTo(10);
        // the skip starts at the cancel: the assignment adds its duration to skip_time
        assertThat(rows("SELECT COUNT(*) FROM `pre_appoint_skip` WHERE `employee_id` = 14 AND `skip_time` <= UNIX_TIMESTAMP()")).isEqualTo(1);
        // Cancelling the waiting clock from home empties both of room 701's lists.
        assertThat((String) call(post("/appoint-cancel-for-home").param("id", waiting), "$.data")).isEqualTo("取消成功");
        assertThat((List<?>) call(get("/appoint-order-list"), "$.data")).isEmpty();
        assertThat((List<?>) call(get("/appoint-order-for-home"), "$.data")).isEmpty();
    }

    @Test
    void deviceSeesAndCancelsItsRoomsClocksOnly() throws Exception {
        // `%d` takes the hand-picked technician, so the two rooms get clocks for 11 and 12.
        String manual = "[{\"tag\":201,\"projectInfoList\":[{\"project_id\":501,\"manually_list\":[{\"employee_id\":%d,\"clock_type\":40}]}]}]";
        call(post("/appoint-order-create-v2").param("projectInfo", String.format(manual, 11)), "$.success");
        call(device(gatewayPost(DEVICE + "/appoint-order-create-v2"), 702).param("projectInfo", String.format(manual, 12)), "$.success");
        String mine = clockOf(11), other = clockOf(12);

        // Each list holds only clocks of the asking room: 701 sees 11's clock, and 702 sees only
        // 12's.
        assertThat((List<String>) call(get("/appoint-order-list"), "$.data[*].id")).containsExactly(mine);
        assertThat((List<String>) call(get("/appoint-order-for-home"), "$.data[*].id")).containsExactly(mine);
        assertThat((List<String>) call(device(gatewayGet(DEVICE + "/appoint-order-list"), 702), "$.data[*].id")).containsExactly(other);

        // a room may delete only its technician's own clocks
        settings.put(3170L, "2");
        // With setting 3170 at "2", both cancel endpoints refuse even the room's own clock,
        // because the device call carries no technician.
        assertThat((String) call(post("/cancel-appoint-order").param("id", mine), "$.message")).isEqualTo("客房只允许删除自己的排钟信息");
        assertThat((String) call(post("/appoint-cancel-for-home").param("id", mine), "$.message")).isEqualTo("客房只允许删除自己的排钟信息");
        // The same cancel, carrying X-Employee-Id 11 (the clock's technician), is allowed.
        MockHttpServletRequestBuilder byTechnician = MockMvcRequestBuilders.post(DEVICE + "/cancel-appoint-order").header("X-Caller", "gateway")
                .header("X-User-Id", SHOP).header("X-Employee-Id", 11).header("X-Room-Id", 701).param("id", mine);
        assertThat((Boolean) call(byTechnician, "$.success")).isTrue();
        // The cancel records the technician in cancel_employee_id as well as the room.
        assertThat(clock(mine)).containsEntry("status", 30).containsEntry("cancel_employee_id", 11L).containsEntry("cancel_position", 701L);

        settings.put(2790L, "2");
        // With 2790 at "2", room 702 gets the no-permission message for its own clock.
        assertThat((String) call(device(gatewayPost(DEVICE + "/cancel-appoint-order"), 702).param("id", other), "$.message")).isEqualTo("您无权删除排钟信息");
        settings.put(4010L, "2");
        // With 4010 at "2", room 702's home list is empty, and the refused cancel left its clock
        // at status 10.
        assertThat((List<?>) call(device(gatewayGet(DEVICE + "/appoint-order-for-home"), 702), "$.data")).isEmpty();
        assertThat(clock(other)).containsEntry("status", 10);
    }

    @Test
    void remainingTimeFromOpenConsumesAndWaitingClocks() throws Exception {
        long now = Instant.now().getEpochSecond();
        // Technician 14 has one open consume in room 702, started 20 minutes ago; the comment
        // below counts 40 minutes of it as remaining.
        when(financeClient.listNoEndByEmployeeId(anyLong(), eq(14L)))
                .thenAnswer(i -> new JsonResult<>(List.of(new ConsumeDto("c1", 702L, "1", 60, now - 20 * 60))));
        // Operation status 20 is the value update-busy writes, marking 14 busy alongside the open
        // consume.
        jdbc.update("UPDATE `pre_employee_status` SET `operation_status` = 20 WHERE `employee_id` = 14");
        // Hand-picks 14 and 13 for project 502, giving 14 a waiting clock behind the open consume.
        call(post("/appoint-order-create-v2").param("projectInfo",
                "[{\"tag\":202,\"projectInfoList\":[{\"project_id\":502,\"manually_list\":[{\"employee_id\":14,\"clock_type\":40},"
                        + "{\"employee_id\":13,\"clock_type\":40}]}]}]"), "$.success");

        // 40 minutes of the open consume, 90 minutes of the waiting clock and 5 more
        long expected = 40 * 60 + 90 * 60 + 5 * 60;
        // The three-second tolerance absorbs the seconds that pass between `now` and the requests.
        assertThat(((Number) call(get("/remain-time-v2").param("employeeId", "14"), "$.data")).longValue()).isCloseTo(expected, within(3L));
        MockHttpServletRequestBuilder manual = get("/employee-info-for-manual").param("employeeId", "14");
        assertThat(((Number) call(manual, "$.data.remain_time")).longValue()).isCloseTo(expected, within(3L));
        assertThat(((Number) call(manual, "$.data.last_end_consume.time")).longValue()).isCloseTo(40 * 60, within(3L));
        // The room text joins the consume's room id with the room's name.
        assertThat((String) call(manual, "$.data.last_end_consume.room_str")).isEqualTo("702 房间702");
        assertThat((List<String>) call(manual, "$.data.appoint_order_list[*].project_str")).containsExactly("按摩");
        // Technician 12 has neither a consume nor a clock, so nothing remains.
        assertThat(((Number) call(get("/remain-time-v2").param("employeeId", "12"), "$.data")).longValue()).isZero();

        // Technician 14 gets the 40-minute wait and 13 the one guest ahead. Technician 12 adds no
        // text, though asking for 12 alone still returns need_notice 2.
        assertThat((List<String>) call(post("/notice-for-appoint-order-manual").param("employeeIds", "[14,13,12]"), "$.data.notice_data"))
                .containsExactlyInAnyOrder("养生师004可能要等待40分钟", "养生师003前面有1客人在等待");
        assertThat((Integer) call(post("/notice-for-appoint-order-manual").param("employeeIds", "[12]"), "$.data.need_notice")).isEqualTo(2);
    }

    @Test
    void handlesATechniciansBookings() throws Exception {
        // A fixed future time, so the bookings stay open whatever day the test runs.
        String time = "\"booking_time\":\"2030-01-01 10:00\"";
        for (String name : List.of("甲", "乙")) {
            call(gatewayPost("/app.php/front-api/employee-booking/create").param("employee_id", "14")
                    .param("data", "{" + time + ",\"name\":\"" + name + "\"}"), "$.success");
        }
        // Ids and names are read in the same order, so names.get(0) belongs to ids.get(0).
        List<String> ids = call(get("/employee-info-for-manual").param("employeeId", "14"), "$.data.booking_list[*].id");
        List<String> names = call(get("/employee-info-for-manual").param("employeeId", "14"), "$.data.booking_list[*].name");
        assertThat(names).containsExactlyInAnyOrder("甲", "乙");
        // One request handles two bookings: the first is marked stored, the second cancelled.
        String data = "[{\"id\":\"%s\",\"employee_id\":\"14\",\"action\":\"store\"},{\"id\":\"%s\",\"employee_id\":\"14\",\"action\":\"cancel\"}]";
        assertThat((String) call(post("/handle-booking").param("data", String.format(data, ids.get(0), ids.get(1))), "$.data")).isEqualTo("操作成功");
        // A stored booking ends at status 30 and a cancelled one at 20; both record the desk
        // employee DESK as the one who acted.
        assertThat(jdbc.queryForMap("SELECT * FROM `pre_employee_booking` WHERE `id` = ?", ids.get(0)))
                .containsEntry("status", 30).containsEntry("store_employee_id", DESK);
        assertThat(jdbc.queryForMap("SELECT * FROM `pre_employee_booking` WHERE `id` = ?", ids.get(1)))
                .containsEntry("status", 20).containsEntry("cancel_employee_id", DESK);
        // Each handled booking adds one transfer row under the device's business type.
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer` WHERE `business_type` = 'employee_booking:handle_device'")).isEqualTo(2);
        // The stored booking can no longer be cancelled, and the message names it.
        assertThat((String) call(post("/handle-booking").param("data", String.format("[{\"id\":\"%s\",\"employee_id\":\"14\",\"action\":\"cancel\"}]", ids.get(0))), "$.message"))
                .isEqualTo("预约数据已到店，无法操作为取消[" + names.get(0) + "]");
    }

    @Test
    void refusals() throws Exception {
        // An empty list and a tag with no projects are both invalid data.
        assertThat((String) call(post("/appoint-order-create-v2").param("projectInfo", "[]"), "$.message")).isEqualTo("data不合法");
        assertThat((String) call(post("/appoint-order-create-v2").param("projectInfo", "[{\"tag\":201,\"projectInfoList\":[]}]"), "$.message"))
                .isEqualTo("data不合法");
        // Source 5 is rejected, and the message names the parameter.
        assertThat((String) call(post("/appoint-order-create-v2").param("projectInfo", AUTO_AND_MANUAL).param("createSource", "5"), "$.message"))
                .isEqualTo("排钟源不合法[createSource]");
        assertThat((String) call(post("/appoint-order-before-create-v3").param("projectInfo", "[]"), "$.message")).isEqualTo("data不合法");
        assertThat((String) call(post("/notice-for-appoint-order-manual").param("employeeIds", "[]"), "$.message")).isEqualTo("技师ID不允许为空");
        assertThat((String) call(get("/remain-time-v2").param("employeeId", "0"), "$.message")).isEqualTo("技师ID不允许为空");
        assertThat((String) call(post("/handle-booking").param("data", "[]"), "$.message")).isEqualTo("请传入要处理的预约数据");
        // Setting 3010 to "0" makes the "next" step refuse, because no same-room skip time is set.
        settings.put(3010L, "0");
        assertThat((String) call(post("/next-for-appoint-create").param("roomId", "701").param("employeeId", "11"), "$.message"))
                .isEqualTo("门店未设置同房间跳过技师时间，请勿使用'下一个'更换技师");
        settings.put(3530L, "2");
        // With 3530 at "2", changing the technician is refused whatever clock id is sent.
        assertThat((String) call(device(gatewayPost("/app.php/device-api/employee/change-employee"), 701).param("appointId", "1"), "$.message"))
                .isEqualTo("不可更换技师");
        // The permission check for 147003 answers false, so the home cancel is refused.
        when(gateService.task(anyLong(), eq(147003L))).thenReturn(false);
        assertThat((String) call(post("/appoint-cancel-for-home").param("id", "1"), "$.message")).isEqualTo("您没有排钟信息取消的权限");
        // None of the refused requests wrote a clock.
        assertThat(rows("SELECT COUNT(*) FROM `pre_appoint_order`")).isZero();
    }
}
