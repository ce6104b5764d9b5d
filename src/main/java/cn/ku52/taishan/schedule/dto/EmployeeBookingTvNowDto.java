/*
 * Upcoming booking for the technician-room screen: the stored booking fields, the technician id,
 * and show-ready time, employee, room and project text. Keys are snake_case.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Data;

/**
 * 技师房大屏 近期预约
 */
@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeeBookingTvNowDto {
    private String id;
    private long bookingEmployeeId;
    private String name;
    private String mobile;
    private long bookingTime;
    private String remark;
    private int status;
    private int actionSource;
    private long operator;
    private String createdAt;
    private long employeeId;
    /**
     * These display strings sit beside the raw long bookingTime above.
     */
    private String showTime;
    private String employeeShow;
    private String roomShow;
    private String projectShow;
}
