/*
 * One technician candidate from the tag-clock and no-tag-clock assignment queries of BasicClient,
 * read from snake_case JSON. The class holds plain values and applies no ordering of its own.
 */
package cn.ku52.taishan.basic.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 可分配的技师
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeeForAssignDto {
    private long userId;
    private long employeeId;
    private String employeeNumber;
    private int isBooking;
    private int employeeSort;
    private int employeeNum;
    private int checkPrior;
    private long endTime;
}
