/*
 * Starts the whole application with MockMvc and checks two things: GET /version answers 200 with
 * name set to schedule, and the connected database holds each table the schedule code uses.
 */
package cn.ku52.taishan.schedule;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class ScheduleApplicationTest {
    @Autowired
    MockMvc mockMvc;
    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void startsCreatesTablesAndAnswersVersion() throws Exception {
        mockMvc.perform(get("/version"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("schedule"));
        // SHOW TABLES returns one table name per row, read here as a String.
        List<String> tables = jdbcTemplate.queryForList("SHOW TABLES", String.class);
        // contains only requires these sixteen names to be present; extra tables do not fail the
        // test.
        assertThat(tables).contains("pre_appoint_consume", "pre_appoint_order", "pre_appoint_order_remark",
                "pre_appoint_record", "pre_appoint_skip", "pre_arrange_record", "pre_clock_record", "pre_employee_booking",
                "pre_employee_clock", "pre_employee_normal_clock", "pre_employee_status", "pre_expect_appoint",
                "pre_original_arrange", "pre_punch_record", "pre_lock", "pre_transfer");
    }
}
