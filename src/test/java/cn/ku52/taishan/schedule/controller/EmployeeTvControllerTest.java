package cn.ku52.taishan.schedule.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import cn.ku52.taishan.schedule.JobTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

class EmployeeTvControllerTest extends JobTestBase {

    @Test
    void refusedWithoutGatewayHeaders() throws Exception {
        assertThat((Boolean) call(get("/app.php/tv/employee"), "$.success")).isFalse();
        assertThat((String) call(get("/app.php/tv/employee").header("X-Caller", "gateway"), "$.message"))
                .isEqualTo("缺少门店或员工信息");
    }

    @Test
    void listsTechniciansWithTheirStatus() throws Exception {
        technicianRows(20);
        assertThat((Boolean) call(gatewayGet("/app.php/tv/employee"), "$.success")).isTrue();
        List<Integer> ids = call(gatewayGet("/app.php/tv/employee"), "$.data[*].employee_id");
        assertThat(ids).containsExactly(11, 12, 13, 14);
        List<Integer> attendance = call(gatewayGet("/app.php/tv/employee"), "$.data[*].status_list.attendance_status");
        assertThat(attendance).containsOnly(20);
    }
}
