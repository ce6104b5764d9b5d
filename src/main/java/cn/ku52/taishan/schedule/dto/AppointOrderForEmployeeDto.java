/*
 * Summarizes one schedule under a technician as room, project and clock-type text plus waiting
 * seconds. It is built through Lombok's builder and written with snake_case keys.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 技师名下的排钟 (手动安排点技师展示)
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AppointOrderForEmployeeDto {
    private String roomStr;
    private String projectStr;
    private String clockTypeStr;
    /**
     * 已等待的时间 (秒)
     */
    private long time;
}
