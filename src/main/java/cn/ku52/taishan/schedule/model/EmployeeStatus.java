/*
 * Holds one employee's attendance, operation, booking, appoint-order and clock states as int
 * codes. Lombok generates its accessors, constructors and builder, and Jackson maps each field to
 * a snake_case JSON name such as attendance_status.
 */
package cn.ku52.taishan.schedule.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy.class)
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class EmployeeStatus {
    /**
     * Codes step by 10 within each group, and the same number means different things per group: 10
     * is work here but free for operationStatus.
     */
    public final static int ATTENDANCE_STATUS_WORK = 10;
    public final static int ATTENDANCE_STATUS_OVERTIME = 20;
    public final static int ATTENDANCE_STATUS_REST = 30;

    public final static int OPERATION_STATUS_FREE = 10;
    public final static int OPERATION_STATUS_BUSY = 20;
    public final static int OPERATION_STATUS_SUSPEND = 30;

    public final static int BOOKING_STATUS_NO = 10;
    public final static int BOOKING_STATUS_YES = 20;

    public final static int APPOINT_ORDER_STATUS_NO = 10;
    public final static int APPOINT_ORDER_STATUS_YES = 20;

    public final static int CLOCK_STATUS_NORMAL = 10;
    public final static int CLOCK_STATUS_PRIOR = 20;

    private long id;
    private long userId;
    private long employeeId;

    /**
     * Each status field takes a code from its matching group above; clockType has no constants in
     * this class.
     */
    private int attendanceStatus;
    private int operationStatus;
    private int bookingStatus;
    private int appointOrderStatus;
    private int clockStatus;
    private int clockType;
    private int version;

    private long createdAt;
    private long updatedAt;
}
