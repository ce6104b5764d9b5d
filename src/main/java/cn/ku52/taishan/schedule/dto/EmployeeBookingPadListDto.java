/*
 * Booking row for the pad list: the stored booking fields, the cancel and store employee ids with
 * their times, then employee, project and status text for display. Keys are snake_case.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Data;

/**
 * 智客 预约列表项
 */
@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeeBookingPadListDto {
    private String id;
    private long bookingEmployeeId;
    private String name;
    private String mobile;
    private long bookingTime;
    private String remark;
    private int status;
    private int actionSource;
    private long operator;
    /**
     * createdAt and updatedAt are strings, while cancelAt and storeAt are longs.
     */
    private String createdAt;
    private int employeeBooking;
    private long cancelEmployeeId;
    private long cancelAt;
    private long storeEmployeeId;
    private long storeAt;
    private String updatedAt;
    private String bookingTimeStr;
    private String employeeStr;
    private String projectStr;
    private String statusStr;
}
