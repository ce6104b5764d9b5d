/*
 * Carries the details a pad shows for one technician: name and number, and sex, shift and star
 * level already turned into strings. It also holds work status, a suspend check flag, a status
 * string and the service end time.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 智客 技师详情
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeePadDetailDto {
    private long employeeId;
    private String name;
    private String number;
    private String sexString;
    private String shiftString;
    private String starLevelString;
    private int workStatus;
    private int checkSuspend;
    private String statusString;
    private long serviceEnd;
}
