/*
 * Holds one consumption line for a technician still on the clock, adding room number and project
 * details to the ConsumeDto fields. JSON keys are snake_case, and absent numeric keys leave zero.
 */
package cn.ku52.taishan.finance.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 未落钟的消费明细
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ConsumeNoEndDto {
    private String id;
    private long roomId;
    private String roomNumber;
    private long projectId;
    private String projectName;
    private String quantity;
    private int serviceTime;
    private long serviceBegin;
}
