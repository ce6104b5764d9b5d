/*
 * Exercises technician bookings through two sets of endpoints, the front desk's and the service
 * pad's, and checks their answers against the booking, technician status and transfer rows. The
 * front desk takes one full date-and-time string; the pad takes a separate date and time in short
 * digit forms, and both are stored as epoch seconds in booking_time. A booking starts pending and
 * can either arrive or be cancelled, once. Gate permissions are mocked per user and permission
 * code to check who may create, cancel or confirm arrival.
 */
package cn.ku52.taishan.schedule.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.ku52.taishan.schedule.JobTestBase;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Bookings through the front desk's and the service pad's booking controllers. */
class EmployeeBookingControllerTest extends JobTestBase {
    /**
     * The two endpoint sets share action names (create, cancel, to-store) under different bases,
     * so the helpers take the base as an argument.
     */
    private static final String FRONT = "/app.php/front-api/employee-booking";
    private static final String PAD = "/app.php/service-pad-api/employee-booking";

    /**
     * Two hours ahead so the booking lies in the future, and cut to whole minutes so it survives
     * the minute-precision formats and equals the stored epoch seconds.
     */
    private final LocalDateTime at = LocalDateTime.now().plusHours(2).truncatedTo(ChronoUnit.MINUTES);

    /**
     * Converts in the JVM's default zone, the zone the tests expect the server to use when it
     * stores booking_time.
     */
    private static long epoch(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private static String format(LocalDateTime time, String pattern) {
        return time.format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * data is the raw JSON text the controller parses; it is passed untouched so that empty and
     * malformed input can be tested.
     */
    private MockHttpServletRequestBuilder create(String base, long employeeId, String data) {
        return gatewayPost(base + "/create").param("employee_id", String.valueOf(employeeId)).param("data", data);
    }

    private MockHttpServletRequestBuilder byId(String url, Object id) {
        return gatewayPost(url).param("id", String.valueOf(id));
    }

    /** a pad request of technician {@code employeeId} (not the front desk) */
    private MockHttpServletRequestBuilder asTechnician(long employeeId, String url) {
        // Unlike gatewayPost, this sets X-Employee-Id to the technician, so the server treats the
        // technician as operator and checks their permissions rather than the desk's.
        return post(url).header("X-Caller", "gateway").header("X-User-Id", SHOP).header("X-Employee-Id", employeeId);
    }

    /**
     * Returns the whole JSON body as a map, so it can be compared as a whole with failure(...)
     * answers.
     */
    private Map<String, Object> answer(MockHttpServletRequestBuilder request) throws Exception {
        return call(request, "$");
    }

    /**
     * Newest booking of the technician, by highest id.
     */
    private long bookingOf(long employeeId) {
        return jdbc.queryForObject("SELECT `id` FROM `pre_employee_booking` WHERE `booking_employee_id` = ? ORDER BY `id` DESC LIMIT 1",
                Long.class, employeeId);
    }

    @Test
    void bookingsAreListedThenArriveOrAreCancelled() throws Exception {
        technicianRows(10);
        // Star levels appear in the pad list as a level name after the technician number, as for
        // technician 12 with level 301.
        technicians.get(11L).setStarLevel(302);
        technicians.get(12L).setStarLevel(301);
        LocalDateTime later = at.plusMinutes(90);
        // The desk takes one time string; the pad takes the date as yyyyMMdd and the time as HHmm
        // separately, here 90 minutes later.
        assertThat((String) call(create(FRONT, 11, "{\"booking_time\":\"" + format(at, "yyyy-MM-dd HH:mm")
                + "\",\"name\":\"王先生\",\"mobile\":\"13900000001\"}"), "$.data")).isEqualTo("新增预约成功");
        assertThat((String) call(create(PAD, 12, "{\"booking_date\":\"" + format(later, "yyyyMMdd")
                + "\",\"booking_time\":\"" + format(later, "HHmm") + "\",\"name\":\"李女士\"}"), "$.data")).isEqualTo("新增成功");
        long first = bookingOf(11);
        long second = bookingOf(12);

        // The desk info list gives booking_time as epoch seconds and customer as name and mobile
        // joined by a space, which leaves a trailing space when no mobile is given; action_source
        // is 10 for the desk and 20 for the pad.
        List<Map<String, Object>> info = call(gatewayGet(FRONT + "/info"), "$.data");
        assertThat(info).extracting(m -> m.get("id"), m -> m.get("booking_time"), m -> m.get("time"), m -> m.get("employee"),
                m -> m.get("customer"), m -> m.get("action_source")).containsExactlyInAnyOrder(
                tuple(String.valueOf(first), (int) epoch(at), format(at, "MM/dd HH:mm"), "001", "王先生 13900000001", 10),
                tuple(String.valueOf(second), (int) epoch(later), format(later, "MM/dd HH:mm"), "002", "李女士 ", 20));
        List<String> times = call(gatewayGet(FRONT + "/info-for-employee").param("employee_id", "12"), "$.data[*].booking_time_str");
        assertThat(times).containsExactly(format(later, "MM/dd HH:mm"));
        // The pad list is ordered by latest booking time first, so the later booking comes before
        // the earlier one.
        List<Map<String, Object>> padList = call(gatewayPost(PAD), "$.data.list");
        assertThat(padList).extracting(m -> m.get("id"), m -> m.get("booking_time_str"), m -> m.get("employee_str"), m -> m.get("status_str"))
                .containsExactly(tuple(String.valueOf(second), format(later, "yyyy-MM-dd HH:mm"), "002 名称301", "未到店"),
                        tuple(String.valueOf(first), format(at, "yyyy-MM-dd HH:mm"), "001 名称302", "未到店"));

        // Arrival sets status 30 with the desk as store employee and a store time; cancelling sets
        // status 20 with the desk as canceller and a cancel time; each action writes one transfer
        // row named after the action and its source.
        assertThat((String) call(byId(FRONT + "/to-store", first), "$.data")).isEqualTo("预约到店成功");
        assertThat((String) call(byId(PAD + "/cancel", second), "$.data")).isEqualTo("取消成功");
        assertThat(jdbc.queryForList("SELECT `status`, `store_employee_id`, `cancel_employee_id`, `store_at` > 0 AS `stored`, "
                + "`cancel_at` > 0 AS `cancelled` FROM `pre_employee_booking` ORDER BY `id`"))
                .extracting(m -> ((Number) m.get("status")).intValue(), m -> ((Number) m.get("store_employee_id")).longValue(),
                        m -> ((Number) m.get("cancel_employee_id")).longValue(), m -> ((Number) m.get("stored")).intValue(),
                        m -> ((Number) m.get("cancelled")).intValue())
                .containsExactly(tuple(30, DESK, 0L, 1, 0), tuple(20, 0L, DESK, 0, 1));
        assertThat(jdbc.queryForList("SELECT `business_type` FROM `pre_transfer` ORDER BY `id`", String.class)).containsExactly(
                "employee_booking:create_pc", "employee_booking:create_pad", "employee_booking:to_store_pc", "employee_booking:cancel_pad");
        // With neither booking pending the desk info list is empty; the pad's status filter lists
        // the arrived booking for 20 and the cancelled one for 30.
        assertThat((List<?>) call(gatewayGet(FRONT + "/info"), "$.data")).isEmpty();
        assertThat((List<String>) call(gatewayPost(PAD).param("status", "20"), "$.data.list[*].id")).containsExactly(String.valueOf(first));
        assertThat((List<String>) call(gatewayPost(PAD).param("status", "30"), "$.data.list[*].id")).containsExactly(String.valueOf(second));
    }

    @Test
    void bookingTimeIsCheckedAndAssembled() throws Exception {
        technicianRows(10);
        Map<String, String> padMistakes = Map.of(
                "{\"booking_date\":\"\",\"booking_time\":\"2400\"}", "请正确填写预约时间",
                "{\"booking_date\":\"\",\"booking_time\":\"2075\"}", "请正确填写预约时间",
                "{\"booking_date\":\"\",\"booking_time\":\"20:00\"}", "请正确填写预约时间",
                "{\"booking_date\":\"2030-13-01\",\"booking_time\":\"20\"}", "请正确填写预约日期",
                "{\"booking_date\":\"20301301\",\"booking_time\":\"20\"}", "请正确填写预约日期",
                "{\"booking_time\":\"20\"}", "请传递参数预约日期[booking_date]",
                "{\"booking_date\":\"\"}", "请传递参数预约时间[booking_time]");
        for (Map.Entry<String, String> mistake : padMistakes.entrySet()) {
            assertThat(answer(create(PAD, 11, mistake.getKey()))).as(mistake.getKey()).isEqualTo(failure(mistake.getValue()));
        }
        // The desk checks that data is present and parses, then needs booking_time in its full
        // form; a time without a date is refused.
        Map<String, String> frontMistakes = Map.of(
                "", "data不允许为空",
                "{", "data数据不合法",
                "{}", "请传递参数预约时间[booking_time]",
                "{\"booking_time\":\"20:00\"}", "预约时间不合法[booking_time]");
        for (Map.Entry<String, String> mistake : frontMistakes.entrySet()) {
            assertThat(answer(create(FRONT, 11, mistake.getKey()))).as(mistake.getKey()).isEqualTo(failure(mistake.getValue()));
        }
        // An unknown technician is refused, and none of the failed calls stored a booking.
        assertThat(answer(create(FRONT, 99, "{\"booking_time\":\"2030-01-05 20:00\"}"))).isEqualTo(failure("技师不存在"));
        assertThat(rows("SELECT COUNT(*) FROM `pre_employee_booking`")).isZero();

        // short forms: a seven-digit date, an hour alone, an hour and a one-digit minute
        assertThat((Boolean) call(create(PAD, 11, "{\"booking_date\":\"2030015\",\"booking_time\":\"9\"}"), "$.success")).isTrue();
        assertThat((Boolean) call(create(PAD, 12, "{\"booking_date\":\"2030-01-05\",\"booking_time\":\"203\"}"), "$.success")).isTrue();
        assertThat(jdbc.queryForList("SELECT `booking_time` FROM `pre_employee_booking` ORDER BY `id`", Long.class))
                .containsExactly(epoch(LocalDateTime.of(2030, 1, 5, 9, 0)), epoch(LocalDateTime.of(2030, 1, 5, 20, 3)));
    }

    @Test
    void onlyAnOpenBookingArrivesOrIsCancelled() throws Exception {
        technicianRows(10);
        call(create(FRONT, 11, "{\"booking_time\":\"" + format(at, "yyyy-MM-dd HH:mm") + "\"}"), "$.success");
        long id = bookingOf(11);
        assertThat((String) call(byId(FRONT + "/cancel", id), "$.data")).isEqualTo("取消预约成功");

        Map<String, Object> notOpen = failure("该数据不是待处理的状态,不允许操作");
        assertThat(answer(byId(FRONT + "/cancel", id))).isEqualTo(notOpen);
        assertThat(answer(byId(PAD + "/cancel", id))).isEqualTo(notOpen);
        assertThat(answer(byId(FRONT + "/to-store", id))).isEqualTo(notOpen);
        assertThat(answer(byId(PAD + "/to-store", id))).isEqualTo(notOpen);
        // An unknown id is reported as missing and id 0 as empty, before any status check.
        assertThat(answer(byId(FRONT + "/cancel", 123))).isEqualTo(failure("技师预约数据不存在"));
        assertThat(answer(byId(PAD + "/to-store", 123))).isEqualTo(failure("技师预约数据不存在"));
        assertThat(answer(byId(PAD + "/cancel", 0))).isEqualTo(failure("ID不允许为空"));
        // Only the one cancel went through, so there is one cancelled booking with no store time
        // and two transfer rows, for create and cancel.
        assertThat(rows("SELECT COUNT(*) FROM `pre_employee_booking` WHERE `status` = 20 AND `store_at` = 0")).isEqualTo(1);
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer` WHERE `business_type` LIKE 'employee_booking:%'")).isEqualTo(2);
    }

    @Test
    void aPadBookingWithoutTimeMarksTheTechnicianBooked() throws Exception {
        technicianRows(10);
        String now = "{\"booking_date\":\"\",\"booking_time\":\"\"}";
        assertThat((String) call(create(PAD, 13, now), "$.data")).isEqualTo("新增成功");
        assertThat(rows("SELECT `booking_status` FROM `pre_employee_status` WHERE `employee_id` = 13")).isEqualTo(20);
        assertThat(rows("SELECT COUNT(*) FROM `pre_employee_booking`")).isZero();
        assertThat(jdbc.queryForList("SELECT `business_type` FROM `pre_transfer`", String.class))
                .containsExactly("employee_status:booking_status_yes");
        assertThat(answer(create(PAD, 13, now))).isEqualTo(failure("该技师已经是预约状态"));
    }

    @Test
    void permissionsAreChecked() throws Exception {
        technicianRows(10);
        call(create(FRONT, 11, "{\"booking_time\":\"" + format(at, "yyyy-MM-dd HH:mm") + "\"}"), "$.success");
        long desks = bookingOf(11);
        // A booking made by technician 12 stores 12 as operator, which makes it their own booking
        // for the cancel checks below.
        call(asTechnician(12, PAD + "/create").param("employee_id", "12")
                .param("data", "{\"booking_date\":\"\",\"booking_time\":\"" + format(at, "HHmm") + "\"}"), "$.success");
        long owns = bookingOf(12);
        assertThat(rows("SELECT `operator` FROM `pre_employee_booking` WHERE `booking_employee_id` = 12")).isEqualTo(12);

        // the pad: a technician without 140014 cancels only their own booking, and only with 140015
        when(gateService.task(12L, 140014L)).thenReturn(false);
        when(gateService.task(12L, 140015L)).thenReturn(false);
        when(gateService.task(12L, 140016L)).thenReturn(false);
        Map<String, Object> noCancel = failure("您没有取消技师预约的权限");
        // With all three codes denied, cancelling is refused for both bookings and confirming
        // arrival is refused too.
        assertThat(answer(asTechnician(12, PAD + "/cancel").param("id", String.valueOf(desks)))).isEqualTo(noCancel);
        assertThat(answer(asTechnician(12, PAD + "/cancel").param("id", String.valueOf(owns)))).isEqualTo(noCancel);
        assertThat(answer(asTechnician(12, PAD + "/to-store").param("id", String.valueOf(desks))))
                .isEqualTo(failure("您没有技师确认到店的权限"));
        // Granting 140015 alone lets technician 12 cancel only their own booking; the desk's
        // booking is still refused, and 12 is recorded as canceller.
        when(gateService.task(12L, 140015L)).thenReturn(true);
        assertThat(answer(asTechnician(12, PAD + "/cancel").param("id", String.valueOf(desks)))).isEqualTo(noCancel);
        assertThat((String) call(asTechnician(12, PAD + "/cancel").param("id", String.valueOf(owns)), "$.data")).isEqualTo("取消成功");
        assertThat(rows("SELECT `cancel_employee_id` FROM `pre_employee_booking` WHERE `id` = ?", owns)).isEqualTo(12);

        // the pad's booking needs 140013; the front desk's arrival and cancelling need 121008
        when(gateService.task(12L, 140013L)).thenReturn(false);
        assertThat(answer(asTechnician(12, PAD + "/create").param("employee_id", "12")
                .param("data", "{\"booking_date\":\"\",\"booking_time\":\"2000\"}"))).isEqualTo(failure("您没有技师预约的权限"));
        when(gateService.task(DESK, 121008L)).thenReturn(false);
        assertThat(answer(byId(FRONT + "/cancel", desks))).isEqualTo(failure("您没有取消技师预约的权限"));
        assertThat(answer(byId(FRONT + "/to-store", desks))).isEqualTo(failure("您没有技师确认到店的权限"));
        // Both refused desk actions leave the booking pending at status 10.
        assertThat(rows("SELECT `status` FROM `pre_employee_booking` WHERE `id` = ?", desks)).isEqualTo(10);
    }
}
