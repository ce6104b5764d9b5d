package cn.ku52.taishan.schedule.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 收银获取安排数据的查询条件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppointOrderListFromFrontSearch {

    /**
     * 店铺id
     */
    private long user_id;

    /**
     * 1 只取待处理的数据, 2 取最新的 limit 条数据
     */
    private int type;

    /**
     * type 为 2 时返回的条数 (1~50)
     */
    @Builder.Default
    private int limit = 50;

    /**
     * 只取 id 大于它的数据
     */
    private String maxId;
}
