/*
 * Holds one technician's rotation clock row, with the same count, sort place, previous values,
 * total and timestamps as EmployeeClockDto but without a tag id, so it is not tied to any tag.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 技师轮次排钟
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeeNormalClockDto {
    private long id;
    private long userId;
    private int clockType;
    private long employeeId;
    private int num;
    private int sort;
    private String date;
    private int prevSort;
    private int prevNum;
    private int totalNum;
    private long createdAt;
    private long updatedAt;
}
