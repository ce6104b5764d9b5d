/*
 * Checks how the business date follows the shop's opening time, read as a count of seconds from
 * dictionary 2240 through a mocked BasicClient. When the opening time has passed, the business
 * date is today; when it is still ahead, it is yesterday. A value that is not a number is refused
 * with an error.
 */
package cn.ku52.taishan.schedule.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.common.api.JsonResult;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;

/**
 * Starts the full application context, with BasicClient replaced by a Mockito mock.
 */
@SpringBootTest
class CommonServiceTest {
    @Autowired
    CommonService commonService;
    @MockBean
    BasicClient basicClient;

    /**
     * Every dictionary lookup of 2240, for any user, returns the given string.
     */
    private void openingTime(String seconds) {
        when(basicClient.dictionaryFindByTypeIdAndUserId(anyLong(), eq(2240L))).thenReturn(new JsonResult<>(seconds));
    }

    @Test
    void businessDateFollowsOpeningTime() {
        // 已过营业开始时间: 当天
        openingTime("0");
        // An opening time of 0 seconds has always passed, so the date is today, and the start date
        // is that day's zero time.
        assertThat(commonService.getBusinessDate(1L)).isEqualTo(LocalDate.now().toString());
        assertThat(commonService.getStartDate(1L)).isEqualTo(commonService.zeroTimeForDate(LocalDate.now().toString()));
        // 未到营业开始时间: 前一天
        openingTime("86399");
        // At 86399 seconds the opening time still lies ahead for nearly the whole day, so the
        // business date is yesterday.
        assertThat(commonService.getBusinessDate(1L)).isEqualTo(LocalDate.now().minusDays(1).toString());
        // 设置不合法
        openingTime("08:00");
        // "08:00" is not a count of seconds, so the lookup throws with the invalid-opening-time
        // message.
        assertThatThrownBy(() -> commonService.getBusinessDate(1L)).hasMessage("营业开始时间不合法");
    }
}
