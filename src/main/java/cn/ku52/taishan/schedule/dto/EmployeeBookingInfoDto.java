/*
 * Store-wide booking row with the stored booking fields plus ready-made time, employee and
 * customer text for display; keys are snake_case, so bookingEmployeeId maps to
 * booking_employee_id.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Data;

/**
 * 门店的预约
 */
@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeeBookingInfoDto {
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
    private String time;
    private String employee;
    private String customer;
}
