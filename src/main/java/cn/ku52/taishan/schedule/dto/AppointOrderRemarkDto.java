/*
 * One remark row on a schedule, with type, content, operator and the created and updated times;
 * keys are snake_case, so appointOrderId reads appoint_order_id.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Data;

/**
 * 排钟备注
 */
@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AppointOrderRemarkDto {
    private long id;
    private long userId;
    private String appointOrderId;
    private int type;
    private String content;
    private long operator;
    private long createdAt;
    private long updatedAt;
}
