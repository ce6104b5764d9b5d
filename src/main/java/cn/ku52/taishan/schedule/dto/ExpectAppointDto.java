/*
 * Describes one pre-arranged technician for an appoint order: the stored columns with the end
 * time, plus display extras.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Data;

/**
 * 预排技师信息
 */
@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ExpectAppointDto {
    private long id;
    private long userId;
    private String appointOrderId;
    private long employeeId;
    private long endTime;
    private long createdAt;
    private long updatedAt;

    /**
     * These two name fields and waitMinutes go beyond the columns that ExpectAppointInnerDto
     * carries.
     */
    private String employeeName;
    private String employeeNumber;
    /**
     * 需等待的分钟数
     */
    private long waitMinutes;
}
