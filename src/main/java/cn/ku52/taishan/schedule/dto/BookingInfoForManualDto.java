/*
 * Technician booking summary for the manual arrangement view: ids, customer name, mobile, remark,
 * room text and a formatted time, with snake_case keys.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 技师的预约 (手动安排点技师展示)
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class BookingInfoForManualDto {
    private String id;
    /**
     * Held as a String here, while the other booking types use long.
     */
    private String bookingEmployeeId;
    private String name;
    private String mobile;
    private String remark;
    private String roomStr;
    /**
     * HH:mm
     */
    private String timeStr;
}
