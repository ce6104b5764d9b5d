package cn.ku52.taishan.schedule.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 账单备注模型
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AppointOrderRemark {
    /**
     * id
     */
    private long id;
    /**
     * 商家用户id
     */
    private long userId;

    /**
     * 账单id
     */
    private String appointOrderId;

    /**
     * 备注类型
     */
    private int type;

    /**
     * 备注内容
     */
    private String content;

    /**
     * 操作人
     */
    private long operator;

    /**
     * 创建时间
     */
    private long createdAt;

    /**
     * 更新时间
     */
    private long updatedAt;

    /**
     * 修改房间
     */
    public static final int TYPE_CHANGE_ROOM = 10;
}
