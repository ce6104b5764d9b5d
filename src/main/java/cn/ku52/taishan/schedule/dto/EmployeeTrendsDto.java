/*
 * Gathers one technician's live state for the trends view: number, type, work status, shift, tag
 * ids and clock status. It also holds the status row and clock data from the rotation, tag,
 * appoint-order and original-arrangement sources, some typed and some as maps.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 技师动态
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeeTrendsDto {
    private long employeeId;
    private String number;
    private int type;
    private int workStatus;
    private long shift;
    /**
     * A builder that leaves tagIds unset gets an empty HashSet, not null.
     */
    @Builder.Default
    private Set<Long> tagIds = new HashSet<>();
    private int clockStatus;
    private EmployeeStatusDto statusList;
    private List<Map<String, Object>> appointOrderClockInfo;
    private EmployeeNormalClockDto employeeNormalClockInfo;
    private List<EmployeeClockDto> employeeClockInfo;
    private List<OriginalArrangeDto> originalArrangeInfo;
    private List<Map<String, Object>> tagSortClockList;
}
