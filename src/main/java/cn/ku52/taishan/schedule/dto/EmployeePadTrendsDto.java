/*
 * Carries the changing state of one technician for the pad: work status, booking flag, status and
 * service end time, plus per-tag clock entries as loose string-keyed maps.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * 智客 技师动态
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeePadTrendsDto {
    private long employeeId;
    private int workStatus;
    private int isBooking;
    private int status;
    private long serviceEnd;
    private List<Map<String, Object>> tagSortClockList;
}
