/*
 * Bundles what the manual-arrangement view shows for one technician: the last in-service consume
 * to end, pending appoint orders and bookings, a wait in seconds, and two int booking flags.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 技师信息 (手动安排点技师展示)
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeeInfoForManualDto {
    private LastEndConsumeDto lastEndConsume;
    private List<AppointOrderForEmployeeDto> appointOrderList;
    private List<BookingInfoForManualDto> bookingList;
    /**
     * 需等待的时间 (秒)
     */
    private long remainTime;
    private int canBookingCancel;
    private int canBookingStore;
}
