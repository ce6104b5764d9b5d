/*
 * Links one schedule id to one consumption id, both kept as strings; snake_case naming gives the
 * JSON keys appoint_id and consume_id.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 排钟与消费单的关联
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AppointConsumeDto {

    private String appointId;

    private String consumeId;

}
