/*
 * Mirrors one technician's status row: attendance, operation, booking, appoint order and clock
 * statuses, plus clock type and timestamps. Only @Data is present, so it has no builder and is
 * filled through setters.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Data;

/**
 * 技师工作状态
 */
@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeeStatusDto {
    private long id;
    private long userId;
    private long employeeId;
    private int attendanceStatus;
    private int operationStatus;
    private int bookingStatus;
    private int appointOrderStatus;
    private int clockStatus;
    private int clockType;
    private long createdAt;
    private long updatedAt;
}
