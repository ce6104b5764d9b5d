/*
 * Pad query filters that default to page 1 and 20 rows. The page-size floor holds only when
 * validation runs, and type is null when no value was given.
 */
package cn.ku52.taishan.schedule.dto;

import javax.validation.constraints.Min;
import lombok.Data;

/**
 * 智客 排钟数据查询条件
 */
@Data
public class AppointOrderPadSearch {
    private int page = 1;
    @Min(value = 1, message = "每页展示条数必须大于0")
    private int pageSize = 20;
    private String employee_number;
    private String room_number;
    /**
     * 状态, 同 AppointOrderSearch.status
     */
    private Integer type;
    /**
     * yyyy-MM-dd
     */
    private String date;
}
