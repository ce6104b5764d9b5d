/*
 * Checks the interior API that other services call with an X-Caller header rather than through the
 * gateway. Each test starts from one clock, arranged through the front API for technician 11 in
 * room 701. The tests read that clock by several keys, move it to room 702, start its service and
 * open consumes, and toggle a technician between busy and free. Write endpoints return the change
 * records they produce, and the tests compare those with the `pre_transfer` rows to see which
 * calls write that table.
 */
package cn.ku52.taishan.schedule.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.ku52.taishan.schedule.JobTestBase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class InteriorControllerTest extends JobTestBase {
    private static final String API = "/app.php/interior-api";

    /**
     * Id of the clock created before each test; every test reads or changes it.
     */
    private String clockId;

    /** technicians at work; the front desk arranges technician 11 (点钟) in room 701 for project 501, a
     * service; the desk's own employee record is looked up */
    @BeforeEach
    void arrangeClock() throws Exception {
        technicianRows(10);
        // Technician 11 is hand-picked with clock_type 20, which the type lookup below asks for.
        String data = "[{\"tag\":201,\"projectInfoList\":[{\"project_id\":501,\"manually_list\":[{\"employee_id\":11,\"clock_type\":20}]}]}]";
        assertThat((Boolean) call(gatewayPost("/app.php/front-api/appoint-order/create-by-room")
                .param("room_id", "701").param("data", data), "$.success")).isTrue();
        // Only technician 11 has a clock, so exactly one row matches.
        clockId = jdbc.queryForObject("SELECT `id` FROM `pre_appoint_order` WHERE `employee_id` = 11", String.class);
    }

    /**
     * Service requests carry X-Caller "finance" and a userId parameter but no gateway headers.
     */
    private MockHttpServletRequestBuilder serviceGet(String path) {
        return get(API + path).header("X-Caller", "finance").param("userId", "1");
    }

    private MockHttpServletRequestBuilder servicePost(String path) {
        return post(API + path).header("X-Caller", "finance").param("userId", "1");
    }

    @Test
    void otherServicesReadClocksAndChangeTheirRoom() throws Exception {
        assertThat((String) call(serviceGet("/appoint-order/findOneByEmployeeId").param("employeeId", "11"), "$.data.id")).isEqualTo(clockId);
        assertThat((Integer) call(serviceGet("/appoint-order/findById").param("id", clockId), "$.data.room_id")).isEqualTo(701);
        // Id 1 matches no clock, so only the real one comes back.
        assertThat((List<String>) call(serviceGet("/appoint-order/findByIds").param("ids", clockId + ",1"), "$.data[*].id")).containsExactly(clockId);
        assertThat((List<String>) call(serviceGet("/appoint-order/list"), "$.data[*].id")).containsExactly(clockId);
        assertThat((List<String>) call(serviceGet("/appoint-order/findListByRoomId").param("roomId", "701"), "$.data[*].id")).containsExactly(clockId);
        // Keys are the room ids as strings; the value tells whether the room holds a clock.
        assertThat((Map<String, Boolean>) call(serviceGet("/appoint-order/findMapByRoomIds").param("roomIds", "701,702"), "$.data"))
                .isEqualTo(Map.of("701", true, "702", false));
        assertThat((String) call(serviceGet("/appoint-order/findIdByEmployeeIdAndClockType").param("employeeId", "11")
                .param("clockType", "20"), "$.data")).isEqualTo(clockId);
        // Passing an id other than the clock's (clockId with a 0 appended) counts the clock itself
        // as one waiting person.
        assertThat((Integer) call(serviceGet("/appoint-order/findWaitPersonByEmployeeId").param("employeeId", "11")
                .param("id", clockId + "0"), "$.data")).isEqualTo(1);
        // Technician 11 is at 20 after arrangement, while 12 is still at 10.
        assertThat((List<Integer>) call(serviceGet("/employee-status/findListByEmployeeIds").param("employeeIds", "11,12"),
                "$.data[*].appoint_order_status")).containsExactly(20, 10);

        // unknown clock: findById answers no data, backByCancel the code's message
        assertThat((Object) call(serviceGet("/appoint-order/findById").param("id", "999"), "$.data")).isNull();
        // Built without serviceGet, so no userId is sent; the unknown id still yields the
        // not-found message.
        assertThat((String) call(get(API + "/appoint-order/backByCancel").header("X-Caller", "finance").param("id", "999"), "$.message"))
                .isEqualTo("排钟数据不存在");

        // the room device moves the clock from 701 to 702; the remark is read back
        List<String> types = call(servicePost("/appoint-order/changeRoom").header("X-User-Id", "1").header("X-Employee-Id", "11")
                .param("employeeId", "11").param("preRoomId", "701").param("roomId", "702"), "$.data[*].type");
        // Records come back in order: the clock update, then a remark create.
        assertThat(types).containsExactly("appoint_order:update", "appoint_order_remark:create");
        // `version` 1 shows the clock was updated once.
        assertThat(rows("SELECT COUNT(*) FROM `pre_appoint_order` WHERE `id` = ? AND `room_id` = 702 AND `version` = 1", clockId)).isEqualTo(1);
        // The remark stores the old and new room ids as JSON.
        assertThat((String) call(serviceGet("/appoint-order-remark/findOneByAppointOrderId").param("id", clockId), "$.data.content"))
                .isEqualTo("{\"old_room_id\":701,\"new_room_id\":702}");
    }

    @Test
    void updateStatusOpensTheConsume() throws Exception {
        List<String> types = call(servicePost("/appoint-order/updateStatus").param("id", clockId).param("serviceTime", "1700000000")
                .param("consumeIds", "c1,c2"), "$.data[*].type");
        // One consume record per id in consumeIds, between the clock update and the status update.
        assertThat(types).containsExactly("appoint_order:update", "appoint_consume:create", "appoint_consume:create",
                "employee_status:update");
        // The clock moves to status 20 with the given service time, and technician 11 returns to
        // appoint_order_status 10.
        assertThat(rows("SELECT COUNT(*) FROM `pre_appoint_order` WHERE `id` = ? AND `status` = 20 AND `service_time` = 1700000000", clockId))
                .isEqualTo(1);
        assertThat(rows("SELECT COUNT(*) FROM `pre_appoint_consume` WHERE `appoint_id` = ?", clockId)).isEqualTo(2);
        assertThat(rows("SELECT `appoint_order_status` FROM `pre_employee_status` WHERE `employee_id` = 11")).isEqualTo(10);

        // The links are readable both ways: consume ids to the clock id, and the clock to its
        // consume ids.
        assertThat((List<String>) call(serviceGet("/appoint-consume/findAppointIdsByConsumeIds").param("consumeIds", "c1,c2"), "$.data"))
                .containsExactly(clockId);
        assertThat((List<String>) call(serviceGet("/appoint-consume/findConsumeIdsByAppointIds").param("appointIds", clockId), "$.data"))
                .containsExactly("c1", "c2");
        assertThat((List<String>) call(serviceGet("/appoint-consume/findListByConsumeIds").param("consumeIds", "c2"), "$.data[*].consume_id"))
                .containsExactly("c2");

        // The clock is no longer at the pending status, so a second start is refused and no third
        // consume is written.
        assertThat((String) call(servicePost("/appoint-order/updateStatus").param("id", clockId).param("consumeIds", "c3"), "$.message"))
                .isEqualTo("该排钟数据不是待处理状态,不允许操作");
        assertThat(rows("SELECT COUNT(*) FROM `pre_appoint_consume`")).isEqualTo(2);
    }

    @Test
    void busyAndFreeReturnTheirChangeRecords() throws Exception {
        // Baseline for showing that update-busy and updateFreeByEmployeeId write no outbox rows.
        int transfers = rows("SELECT COUNT(*) FROM `pre_transfer`");
        // update-busy returns its change record, with the new operation status 20, in modifyData.
        String modify = call(servicePost("/employee-status/update-busy").param("employeeId", "12"), "$.data.modifyData");
        assertThat(modify).contains("\"operation_status\":20");
        assertThat((List<Integer>) call(serviceGet("/employee-status/findBusyList"), "$.data[*].employee_id")).containsExactly(12);

        // updateFreeByEmployeeId returns a list of records, with operation status 10 in the first
        // one.
        modify = call(servicePost("/employee-status/updateFreeByEmployeeId").param("employeeId", "12"), "$.data[0].modifyData");
        assertThat(modify).contains("\"operation_status\":10");
        assertThat(rows("SELECT `operation_status` FROM `pre_employee_status` WHERE `employee_id` = 12")).isEqualTo(10);
        // The count is unchanged, so neither call wrote to `pre_transfer`.
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer`")).isEqualTo(transfers);

        // updateFree writes its records to the outbox under the caller's business type
        call(servicePost("/employee-status/update-busy").param("employeeId", "12"), "$.success");
        assertThat((Boolean) call(servicePost("/employee-status/updateFree").param("employeeId", "12")
                .param("businessType", "consume:finish"), "$.success")).isTrue();
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer` WHERE `business_type` = 'consume:finish' AND `type` = 'employee_status:update'"))
                .isEqualTo(1);
        // The technician is already free, so a second updateFree is refused.
        assertThat((String) call(servicePost("/employee-status/updateFree").param("employeeId", "12")
                .param("businessType", "consume:finish"), "$.message")).isEqualTo("当前技师不是忙碌的状态,不允许置为空闲");
    }

    @Test
    void callWithoutCallerIsRefused() throws Exception {
        // User and employee headers without X-Caller are refused, and the technician stays at
        // operation status 10.
        assertThat((String) call(post(API + "/employee-status/update-busy").header("X-User-Id", "1").header("X-Employee-Id", "100")
                .param("userId", "1").param("employeeId", "12"), "$.message")).isEqualTo("只允许服务间访问");
        assertThat(rows("SELECT `operation_status` FROM `pre_employee_status` WHERE `employee_id` = 12")).isEqualTo(10);
    }
}
