package cn.ku52.taishan.schedule.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.longThat;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.schedule.JobTestBase;

import com.jayway.jsonpath.DocumentContext;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The front desk's technician views: arrange records, trends, bottom info, hide and recover. */
class EmployeeControllerTest extends JobTestBase {
    private static final String URL = "/app.php/front-api/employee";

    @Test
    void arrangeRecordTrendsAndBottomInfo() throws Exception {
        technicianRows(10);
        technician(15, "5", 1, 201);
        // This gives 11 one "call" round and an appointment clock of value 40 with num 1, and
        // leaves its appoint_order_status at 20.
        arrangeCall(11);
        jdbc.update("UPDATE `pre_employee_clock` SET `num` = 2 WHERE `employee_id` = 11 AND `tag_id` = 201");
        jdbc.update("UPDATE `pre_employee_normal_clock` SET `num` = 3 WHERE `employee_id` = 11");

        List<Map<String, Object>> record = call(gatewayGet(URL + "/arrange-record").param("employeeId", "11").param("tagId", "201"), "$.data");
        Map<String, Object> values = record.stream().collect(Collectors.toMap(m -> (String) m.get("key"), m -> m.get("value")));
        assertThat(values).isEqualTo(Map.of("total", 2, "init", 0, "normal", 0, "manualAdd", 0, "manualMinus", 0,
                "jump", 0, "add", 0, "call", 1, "overtime", 0, "no", 0));
        // tagId 0 reads the normal clock, so total is 3 there and call is 0.
        assertThat((List<Integer>) call(gatewayGet(URL + "/arrange-record").param("employeeId", "11").param("tagId", "0"),
                "$.data[?(@.key in ['total', 'call'])].value")).containsExactlyInAnyOrder(3, 0);

        DocumentContext trends = json(gatewayGet(URL + "/trends"));
        assertThat((List<Integer>) trends.read("$.data[*].employee_id")).containsExactly(11, 12, 13, 14, 15);
        List<Map<String, Object>> clocks = trends.read("$.data[0].appoint_order_clock_info");
        assertThat(clocks).extracting(m -> m.get("clock_value"), m -> m.get("num"))
                .containsExactly(tuple(10, 0), tuple(20, 0), tuple(30, 0), tuple(40, 1));
        assertThat((Integer) trends.read("$.data[0].status_list.appoint_order_status")).isEqualTo(20);
        assertThat((Integer) trends.read("$.data[1].status_list.appoint_order_status")).isEqualTo(10);
        assertThat((List<Integer>) trends.read("$.data[0].tag_sort_clock_list[*].sort_num")).containsExactly(0);
        assertThat((List<Integer>) trends.read("$.data[1].appoint_order_clock_info[*].num")).containsOnly(0);
        // a technician without today's rows: no status, the normal clock placed after the others
        assertThat((Object) trends.read("$.data[4].status_list")).isNull();
        assertThat((Integer) trends.read("$.data[4].employee_normal_clock_info.sort")).isEqualTo(1004);

        // sort_num depends on setting 2590. Under "2", the list holds tag 201 and the normal clock
        // (tag 0).
        settings.put(2590L, "4");
        assertThat((List<Integer>) call(gatewayGet(URL + "/trends"), "$.data[0].tag_sort_clock_list[*].sort_num")).containsExactly(2);
        settings.put(2590L, "2");
        assertThat((List<Map<String, Object>>) call(gatewayGet(URL + "/trends"), "$.data[0].tag_sort_clock_list"))
                .extracting(m -> m.get("tag_id"), m -> m.get("sort_num"), m -> m.get("sort_sort"))
                .containsExactly(tuple(201, 3, 1), tuple(0, 3, 1));

        // on_time is the earliest of today's type 10 punches, 09:05, though it was inserted after
        // 10:05. off_time comes from yesterday's type 20 punch.
        jdbc.update("INSERT INTO `pre_punch_record` (`user_id`, `employee_id`, `type`, `date`, `created_at`, `updated_at`) VALUES "
                + "(1, 11, 20, CURDATE() - INTERVAL 1 DAY, CONCAT(CURDATE() - INTERVAL 1 DAY, ' 23:10:00'), NOW()), "
                + "(1, 11, 10, CURDATE(), CONCAT(CURDATE(), ' 10:05:00'), NOW()), (1, 11, 10, CURDATE(), CONCAT(CURDATE(), ' 09:05:00'), NOW())");
        assertThat((Map<String, Object>) call(gatewayGet(URL + "/bottom-info").param("employeeId", "11"), "$.data"))
                .isEqualTo(Map.of("on_time", "09:05", "off_time", "23:10", "mobile", "13800000000"));
        assertThat((Map<String, Object>) call(gatewayGet(URL + "/bottom-info").param("employeeId", "0"), "$"))
                .isEqualTo(failure("技师ID不合法"));
        assertThat((Map<String, Object>) call(gatewayGet(URL + "/arrange-record").param("employeeId", "0").param("tagId", "0"), "$"))
                .isEqualTo(failure("技师ID不合法"));
    }

    @Test
    void hideAndRecoverGoToTheBasicServiceAndItsChangeIsRecorded() throws Exception {
        // Seconds, to check the timestamp the service passes to the basic client within a minute.
        long now = System.currentTimeMillis() / 1000;
        when(basicClient.employeeInfoSuspendById(eq(11L), anyLong())).thenAnswer(i -> new JsonResult<>(Map.<String, Object>of(
                "userId", 1, "type", "employee_info:update", "data", "{\"work_status\":30}", "modifyData", "{\"work_status\":30}",
                "conditionData", "{\"work_status\":10}")));
        when(basicClient.employeeInfoRecoverById(eq(11L), anyLong())).thenAnswer(i -> new JsonResult<>(Map.<String, Object>of(
                "userId", 1, "type", "employee_info:update", "data", "{\"work_status\":10}", "modifyData", "{\"work_status\":10}",
                "conditionData", "{\"work_status\":30}")));

        assertThat((String) call(gatewayPost(URL + "/suspend").param("employeeId", "11"), "$.data")).isEqualTo("操作成功");
        verify(basicClient).employeeInfoSuspendById(eq(11L), longThat(t -> Math.abs(t - now) < 60));
        assertThat((String) call(gatewayPost(URL + "/recover").param("employeeId", "11"), "$.data")).isEqualTo("操作成功");
        verify(basicClient).employeeInfoRecoverById(eq(11L), longThat(t -> Math.abs(t - now) < 60));
        // nothing changed at the basic service: nothing recorded
        assertThat((String) call(gatewayPost(URL + "/suspend").param("employeeId", "12"), "$.data")).isEqualTo("操作成功");
        // modify_data is copied from modifyData in the basic service's answer, and type from its
        // type. business_type names the action.
        assertThat(jdbc.queryForList("SELECT `business_type`, `type`, `modify_data` FROM `pre_transfer` ORDER BY `id`"))
                .extracting(m -> m.get("business_type"), m -> m.get("type"), m -> m.get("modify_data"))
                .containsExactly(tuple("employee:suspend", "employee_info:update", "{\"work_status\":30}"),
                        tuple("employee:recover", "employee_info:update", "{\"work_status\":10}"));

        when(basicClient.employeeInfoRecoverById(eq(13L), anyLong())).thenReturn(new JsonResult<>(false, "员工不存在"));
        // The basic service's failure message is passed through unchanged.
        assertThat((Map<String, Object>) call(gatewayPost(URL + "/recover").param("employeeId", "13"), "$")).isEqualTo(failure("员工不存在"));
        assertThat((Map<String, Object>) call(gatewayPost(URL + "/suspend").param("employeeId", "0"), "$"))
                .isEqualTo(failure("技师ID不允许为空"));
        when(gateService.task(DESK, 144002L)).thenReturn(false);
        assertThat((Map<String, Object>) call(gatewayPost(URL + "/recover").param("employeeId", "11"), "$"))
                .isEqualTo(failure("您没有技师状态操作类操作技师状态的权限"));
        // The refused calls recorded nothing more.
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer`")).isEqualTo(2);
    }
}
