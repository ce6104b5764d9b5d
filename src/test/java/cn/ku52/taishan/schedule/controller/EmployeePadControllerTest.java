/*
 * Exercises the service pad's technician endpoints through the gateway, checking the JSON each
 * returns against rows seeded by technicianRows and edited directly with SQL. Finance calls for
 * open consumes are mocked, so a technician with an open consume is reported busy with a service
 * end time. The wait list is read per tag and reduced to technician ids in listed order, so
 * ordering assertions check the order in which the tag's rotation lists the technicians. Suspend
 * and free also check their status columns and transfer rows.
 */
package cn.ku52.taishan.schedule.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.when;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.finance.dto.ConsumeDto;
import cn.ku52.taishan.schedule.JobTestBase;

import com.jayway.jsonpath.DocumentContext;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The service pad's technician views: trends, who can take a clock, detail, work detail, suspend and free. */
class EmployeePadControllerTest extends JobTestBase {
    private static final String URL = "/app.php/service-pad-api/employee";

    /** tag id -> the ids of the technicians listed under it */
    private Map<Integer, List<Integer>> waitList() throws Exception {
        // Collectors.toMap throws on a repeated tag id, so each tag may appear only once; each
        // list keeps the order the endpoint returned.
        List<Map<String, Object>> tags = call(gatewayGet(URL + "/list-for-wait-appoint"), "$.data");
        return tags.stream().collect(Collectors.toMap(t -> (Integer) t.get("id"), t -> ((List<Map<String, Object>>) t.get("list"))
                .stream().map(e -> (Integer) e.get("employee_id")).collect(Collectors.toList())));
    }

    @Test
    void padViewsFollowTheArrangedClock() throws Exception {
        technicianRows(10);
        arrangeCall(11);
        // Place 0 on tag 201 puts 13 ahead of 12 in that tag's list.
        jdbc.update("UPDATE `pre_employee_clock` SET `sort` = 0 WHERE `employee_id` = 13 AND `tag_id` = 201");

        List<Map<String, Object>> trends = call(gatewayGet(URL + "/trends"), "$.data");
        // After arrangeCall(11), only 11 reports status 20; the rest stay at 10.
        assertThat(trends).extracting(m -> m.get("employee_id"), m -> m.get("status"))
                .containsExactly(tuple(11, 20), tuple(12, 10), tuple(13, 10), tuple(14, 10));
        // 11 waits for the clock; the free ones by their place in the tag's rotation
        assertThat(waitList()).isEqualTo(Map.of(201, List.of(13, 12), 202, List.of(13, 14)));

        DocumentContext detail = json(gatewayGet(URL + "/detail").param("employeeId", "11"));
        assertThat((Map<String, Object>) detail.read("$.data")).containsEntry("status_string", "待起钟")
                .containsEntry("shift_string", "全天班").containsEntry("sex_string", "男").containsEntry("check_suspend", 10);
        DocumentContext work = json(gatewayPost(URL + "/work-detail").param("employeeId", "11"));
        // 11's arranged appointment shows one project with its clock-type label, and it has no
        // consumes; 12 has no appointments.
        assertThat((List<Map<String, Object>>) work.read("$.data.appoint_order_list[0].project_list"))
                .extracting(m -> m.get("project_name"), m -> m.get("clock_type_string")).containsExactly(tuple("足疗", "点钟"));
        assertThat((List<?>) work.read("$.data.consume_list")).isEmpty();
        assertThat((List<?>) call(gatewayPost(URL + "/work-detail").param("employeeId", "12"), "$.data.appoint_order_list")).isEmpty();

        // An unknown id returns the whole failure body rather than a data field.
        assertThat((Map<String, Object>) call(gatewayGet(URL + "/detail").param("employeeId", "99"), "$")).isEqualTo(failure("技师ID不合法"));
    }

    @Test
    void suspendAndFreeFromThePad() throws Exception {
        technicianRows(10);
        assertThat((String) call(gatewayPost(URL + "/suspend").param("employeeId", "12"), "$.data")).isEqualTo("暂停成功");
        // Suspending sets operation_status to 30, and the detail then reports check_suspend 20
        // instead of 10.
        assertThat(rows("SELECT `operation_status` FROM `pre_employee_status` WHERE `employee_id` = 12")).isEqualTo(30);
        assertThat((Map<String, Object>) call(gatewayGet(URL + "/detail").param("employeeId", "12"), "$.data"))
                .containsEntry("status_string", "暂停").containsEntry("check_suspend", 20);
        assertThat((Map<String, Object>) call(gatewayPost(URL + "/suspend").param("employeeId", "12"), "$"))
                .isEqualTo(failure("该技师已经是暂停状态"));
        // The suspended 12 drops out of tag 201, leaving 11 and 13 in place order.
        assertThat(waitList().get(201)).containsExactly(11, 13);

        assertThat((String) call(gatewayPost(URL + "/free").param("employeeId", "12"), "$.data")).isEqualTo("操作成功");
        assertThat(rows("SELECT `operation_status` FROM `pre_employee_status` WHERE `employee_id` = 12")).isEqualTo(10);
        // An id of 0 and an empty id give different messages.
        assertThat((Map<String, Object>) call(gatewayPost(URL + "/free").param("employeeId", "0"), "$")).isEqualTo(failure("技师ID不合法"));
        assertThat((Map<String, Object>) call(gatewayPost(URL + "/suspend").param("employeeId", ""), "$"))
                .isEqualTo(failure("参数不允许为空[employeeId]"));
        // Only the two accepted calls wrote transfers; the three refusals wrote none.
        assertThat(jdbc.queryForList("SELECT `business_type` FROM `pre_transfer` ORDER BY `id`", String.class))
                .containsExactly("employee_status:suspend", "employee_status:free");
    }

    @Test
    void trendsAndWaitListFollowStatusShiftAndOpenConsumes() throws Exception {
        // 15 is given shift 802 and 16 is on tag 202; the status edits below make 12 suspended, 13
        // off work and 16 booked.
        technician(15, "5", 1, 201).setShift(802);
        technician(16, "6", 2, 202);
        technicianRows(10);
        jdbc.update("UPDATE `pre_employee_status` SET `operation_status` = 30 WHERE `employee_id` = 12");
        jdbc.update("UPDATE `pre_employee_status` SET `attendance_status` = 30 WHERE `employee_id` = 13");
        jdbc.update("UPDATE `pre_employee_status` SET `booking_status` = 20 WHERE `employee_id` = 16");
        // The consume began 600 seconds ago, and the expected service_end is begin plus 5400
        // seconds.
        long begin = System.currentTimeMillis() / 1000 - 600;
        List<ConsumeDto> consumes = List.of(new ConsumeDto("880001", 701L, "1.5", 60, begin));
        // The mock marks only 14 as having an open consume; distinct() keeps toMap from failing
        // when an id is passed twice.
        when(financeClient.listNoEndConsumeByEmployeeIds(anyList())).thenAnswer(i -> new JsonResult<>(i.<List<Long>>getArgument(0)
                .stream().distinct().collect(Collectors.toMap(id -> id, id -> id == 14L))));
        when(financeClient.listNoEndByEmployeeId(SHOP, 14L)).thenReturn(new JsonResult<>(consumes));
        when(financeClient.listNoEndByEmployeeIdAndTime(SHOP, 14L)).thenReturn(new JsonResult<>(consumes));

        List<Map<String, Object>> trends = call(gatewayGet(URL + "/trends"), "$.data");
        // Trend status follows each edit: 12 suspended gives 30, 13 off work gives 40, 14 busy
        // gives 60 with a service end; 16 shows is_booking 20, and 15 stays at 10 despite its
        // shift.
        assertThat(trends).extracting(m -> m.get("employee_id"), m -> m.get("status"), m -> m.get("is_booking"),
                m -> ((Number) m.get("service_end")).longValue()).containsExactly(tuple(11, 10, 10, 0L), tuple(12, 30, 10, 0L),
                tuple(13, 40, 10, 0L), tuple(14, 60, 10, begin + 90 * 60), tuple(15, 10, 10, 0L), tuple(16, 10, 20, 0L));

        // suspended, off work, outside the shift on duty and booked technicians cannot take a clock; the busy one can
        List<Map<String, Object>> tags = call(gatewayGet(URL + "/list-for-wait-appoint"), "$.data");
        // Of all six technicians, only 11 remains on 201 and only 14 on 202, and 14 still carries
        // status 60 and its service end.
        assertThat(tags).extracting(t -> t.get("id"), t -> ((List<Map<String, Object>>) t.get("list")).stream()
                .map(e -> List.of(e.get("employee_id"), e.get("status"), ((Number) e.get("service_end")).longValue()))
                .collect(Collectors.toList())).containsExactlyInAnyOrder(
                tuple(201, List.of(List.of(11, 10, 0L))), tuple(202, List.of(List.of(14, 60, begin + 90 * 60))));
    }
}
