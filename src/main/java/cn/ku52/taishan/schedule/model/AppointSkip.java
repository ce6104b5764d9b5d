package cn.ku52.taishan.schedule.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 跳钟记录
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AppointSkip {
    /**
     * id
     */
    private long id;
    /**
     * 用户id
     */
    private long userId;
    /**
     * 房间id
     */
    private long roomId;
    /**
     * 技师id
     */
    private long employeeId;
    /**
     * 持续时间
     */
    private int duration;
    /**
     * 入钟时间
     */
    private long skipTime;
    /**
     * 创建时间
     */
    private long createdAt;
    /**
     * 更新时间
     */
    private long updatedAt;
}
