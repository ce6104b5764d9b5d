package cn.ku52.taishan.schedule.controller;

import static org.assertj.core.api.Assertions.assertThat;

import cn.ku52.taishan.schedule.JobTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

class AppointOrderControllerTest extends JobTestBase {

    @Test
    void emptyShopAnswersEmptyPage() throws Exception {
        assertThat((Boolean) call(gatewayGet("/app.php/front-api/appoint-order"), "$.success")).isTrue();
        assertThat((List<?>) call(gatewayGet("/app.php/front-api/appoint-order"), "$.data.list")).isEmpty();
        assertThat((Integer) call(gatewayGet("/app.php/front-api/appoint-order"), "$.data.page.itemCount")).isZero();
    }
}
