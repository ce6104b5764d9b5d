/*
 * Reports, for a technician's last in-service consume to end, the seconds left until it ends and a
 * room string.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 技师最后结束的服务中消费
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class LastEndConsumeDto {
    /**
     * 距结束的时间 (秒)
     */
    private long time;
    private String roomStr;
}
