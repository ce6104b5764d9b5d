/*
 * Models a technician booking: who booked which technician and when, its status, whether the
 * technician has been put into the booking state, and the source of the action. It also records
 * who cancelled the booking or marked the arrival, and when. Status codes 10, 20 and 30 map to
 * display names through a lookup table.
 */
package cn.ku52.taishan.schedule.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.Map;

/**
 * 技师预约
 */
@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy.class)
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class EmployeeBooking {
    public final static int STATUS_PENDING = 10;
    public final static int STATUS_CANCEL = 20;
    public final static int STATUS_STORE = 30;

    /**
     * Built as an anonymous HashMap subclass whose initializer puts the three status names; the
     * map itself is public and mutable.
     */
    public static final Map<Integer, String> STATUS_NAME_ALIAS = new HashMap<Integer, String>() {
        {
            put(STATUS_PENDING, "未到店");
            put(STATUS_CANCEL, "已取消");
            put(STATUS_STORE, "已到店");
        }
    };

    /**
     * 预约尚未置技师为预约状态
     */
    public final static int EMPLOYEE_BOOKING_WAIT = 10;
    /**
     * 已置技师为预约状态
     */
    public final static int EMPLOYEE_BOOKING_DONE = 20;

    public final static int ACTION_SOURCE_PC = 10;
    public final static int ACTION_SOURCE_PAD = 20;

    private long id;
    private long userId;
    private long bookingEmployeeId;
    private String name;
    private String mobile;
    private long bookingTime;
    private String remark;
    private int status;
    private int employeeBooking;
    private int actionSource;
    private long operator;

    private long cancelEmployeeId;
    private long cancelAt;
    private long storeEmployeeId;
    private long storeAt;

    private String createdAt;
    private String updatedAt;

    /**
     * Unknown codes fall back to "": getStatusStr(30) is "已到店", while getStatusStr(0) is "".
     */
    public static String getStatusStr(int status) {
        return STATUS_NAME_ALIAS.getOrDefault(status, "");
    }
}
