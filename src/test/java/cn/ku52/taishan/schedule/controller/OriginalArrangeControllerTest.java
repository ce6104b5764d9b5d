/*
 * Checks the endpoint that moves a technician to a new place in one tag's original order. Moving
 * into an occupied place shifts the technicians from that place down one. Moving to a free place
 * moves only the one technician, and resending the current place changes nothing. Each moved row
 * writes one transfer record. The `order` helper renders a tag as "employee:sort" strings, so an
 * assertion sees the whole order at once.
 */
package cn.ku52.taishan.schedule.controller;

import static org.assertj.core.api.Assertions.assertThat;

import cn.ku52.taishan.schedule.JobTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The original order (原始排位): tag 201 holds 11, 12, 13 at 1-3, tag 202 holds 13, 14 at 3, 4. */
class OriginalArrangeControllerTest extends JobTestBase {

    /**
     * Sends the technician, tag and target place as string parameters through the gateway.
     */
    private MockHttpServletRequestBuilder update(long employeeId, long tagId, int sort) {
        return gatewayPost("/app.php/front-api/original-arrange/update").param("employeeId", String.valueOf(employeeId))
                .param("tagId", String.valueOf(tagId)).param("sort", String.valueOf(sort));
    }

    /**
     * Sorted by place and then employee, so duplicate places would still list in a fixed order.
     */
    private List<String> order(long tagId) {
        return jdbc.queryForList("SELECT CONCAT(`employee_id`, ':', `sort`) FROM `pre_original_arrange` WHERE `tag_id` = ? "
                + "ORDER BY `sort`, `employee_id`", String.class, tagId);
    }

    @Test
    void reordersTheTag() throws Exception {
        technicianRows(10);
        assertThat((String) call(update(13, 201, 1), "$.data")).isEqualTo("操作成功");
        // Moving 13 to place 1 pushes 11 and 12 down one place; tag 202 is untouched.
        assertThat(order(201)).containsExactly("13:1", "11:2", "12:3");
        assertThat(order(202)).containsExactly("13:3", "14:4");
        // Three rows, one per moved technician, with 13's new place 1 written last.
        assertThat(jdbc.queryForList("SELECT `modify_data` FROM `pre_transfer` WHERE `business_type` = 'original_arrange:update_sort' "
                + "AND `type` = 'original_arrange:update' ORDER BY `id`", String.class))
                .hasSize(3).last().asString().contains("\"sort\":1");

        // the same place changes nothing; a free place moves nobody else
        call(update(13, 201, 1), "$.success");
        call(update(11, 201, 7), "$.success");
        assertThat(order(201)).containsExactly("13:1", "12:3", "11:7");
        // Four in total, so only the move of 11 to place 7 wrote one; resending 13's place wrote
        // none.
        assertThat(rows("SELECT COUNT(*) FROM `pre_transfer`")).isEqualTo(4);
    }

    @Test
    void mistakesAreRefused() throws Exception {
        technicianRows(10);
        // Unknown technician 99 and id 0 are refused with different messages.
        assertThat((String) call(update(99, 201, 1), "$.message")).isEqualTo("技师没有原始排班信息，请联系管理员检查设置 ID: 99");
        assertThat((String) call(update(0, 201, 1), "$.message")).isEqualTo("技师ID不允许为空");
        // With setting 2590 at "2", reordering is refused, and the order stays as the class
        // comment gives it.
        settings.put(2590L, "2");
        assertThat((Boolean) call(update(13, 201, 1), "$.success")).isFalse();
        assertThat((String) call(update(13, 201, 1), "$.message")).isEqualTo("当前排钟方式不是标签排钟,不允许操作");
        assertThat(order(201)).containsExactly("11:1", "12:2", "13:3");
    }
}
