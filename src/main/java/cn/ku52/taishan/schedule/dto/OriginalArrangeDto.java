/*
 * Records a technician's original sort place within one tag, with user id and timestamps; only
 * @Data is present, so it is filled through setters.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Data;

/**
 * 技师原始排钟
 */
@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class OriginalArrangeDto {
    private long id;
    private long userId;
    private long employeeId;
    private long tagId;
    private int sort;
    private long createdAt;
    private long updatedAt;
}
