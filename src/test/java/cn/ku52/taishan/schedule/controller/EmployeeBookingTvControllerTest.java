/*
 * Checks which technicians the TV's current-booking list shows, using bookings inserted at minute
 * offsets around now and the same gateway GET repeated after each settings change.
 */
package cn.ku52.taishan.schedule.controller;

import static org.assertj.core.api.Assertions.assertThat;

import cn.ku52.taishan.schedule.JobTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

class EmployeeBookingTvControllerTest extends JobTestBase {

    /**
     * booking_time is stored in epoch seconds, so a minutesFromNow of -30 gives now minus 1800;
     * every row belongs to SHOP with DESK as operator.
     */
    private void booking(long employeeId, long minutesFromNow, int status) {
        jdbc.update("INSERT INTO pre_employee_booking (user_id, booking_employee_id, name, booking_time, status, action_source, operator) "
                + "VALUES (?, ?, '', ?, ?, 10, ?)", SHOP, employeeId, System.currentTimeMillis() / 1000 + minutesFromNow * 60, status, DESK);
    }

    @Test
    void showsBookingsFromAnHourAgoToTheSettingsMinutesAhead() throws Exception {
        booking(11, 30, 10);
        booking(12, -30, 10);
        booking(13, -90, 10);
        booking(14, 90, 10);
        booking(14, 10, 20);

        // Only 11 (+30) and 12 (-30) appear: 13 at -90 is more than an hour back, 14 at +90 lies
        // past the default window, and 14's status-20 booking at +10 is never listed.
        List<String> shown = call(gatewayGet("/app.php/tv/booking/now"), "$.data[*].employee_show");
        assertThat(shown).containsExactlyInAnyOrder("001", "002");
        settings.put(4740L, "120");
        shown = call(gatewayGet("/app.php/tv/booking/now"), "$.data[*].employee_show");
        assertThat(shown).containsExactlyInAnyOrder("001", "002", "004");
        // the version without technician bookings shows none
        settings.put(4720L, "1");
        assertThat((List<?>) call(gatewayGet("/app.php/tv/booking/now"), "$.data")).isEmpty();
    }
}
