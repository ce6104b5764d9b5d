/*
 * One technician's booking with its stored fields plus bookingTimeStr as display text. bookingTime
 * is a long, while createdAt is already a string. Keys are snake_case.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Data;

/**
 * 单个技师的预约
 */
@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeeBookingDto {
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
    private String bookingTimeStr;
}
