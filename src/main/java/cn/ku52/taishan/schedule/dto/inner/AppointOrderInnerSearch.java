/*
 * Search criteria for a shop's appoint orders on the internal interface, paged and with optional
 * filters.
 */
package cn.ku52.taishan.schedule.dto.inner;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 内部接口: 门店排钟数据查询条件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppointOrderInnerSearch {

    /**
     * 店铺id
     */
    private long userId;

    /**
     * A builder that sets no paging starts at page 1 with 20 per page; the Integer filters stay
     * null unless set.
     */
    @Builder.Default
    private int page = 1;

    @Builder.Default
    private int pageSize = 20;

    /**
     * 1 只取待处理的数据
     */
    private Integer type;

    /**
     * 1 只取有技师的数据
     */
    private Integer employee;

    /**
     * 1 只取技师安排时间不为 0 的数据
     */
    private Integer employeeTimeDuration;
}
