/*
 * Holds one consumption record as returned by the finance calls. Snake_case naming maps each
 * camelCase field to its JSON key, for example serviceBegin to service_begin.
 */
package cn.ku52.taishan.finance.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 消费单
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ConsumeDto {
    private String id;
    private long roomId;
    private String quantity;
    private int serviceTime;
    private long serviceBegin;
}
