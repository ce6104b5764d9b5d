/*
 * Request to confirm an appoint order and link consume ids to it; with no @JsonNaming, its
 * properties keep camelCase names.
 */
package cn.ku52.taishan.schedule.dto;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 开单确认排钟并记录消费单
 */
@Data
public class OrderUpdateStatusAndInsertRequest {
    private long userId;
    /**
     * 排钟ID
     */
    private String id;
    private long serviceTime;
    private List<String> consumeIds = new ArrayList<>();
}
