/*
 * Gathers what one technician card on the technician-room screen shows. It carries identity, sex,
 * star level and shift as raw values beside their display strings, along with work status and
 * tags. Clock data comes both as typed lists and as loose string-keyed maps, and every field is
 * written in snake_case.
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
import java.util.Set;

/**
 * 技师房大屏 技师
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeeClockTvEmployeeDto {
    private long employeeId;
    private String number;
    private String name;
    private int sex;
    private String sexString;
    private int type;
    private int sell;
    private int isCleaning;
    private long starLevel;
    private String starLevelString;
    private int workStatus;
    /**
     * Boxed, so it can be null, unlike the primitive shift of the other technician DTOs.
     */
    private Long shift;
    private String shiftString;
    private Map<String, Object> shiftInfo;
    private Set<Long> tagIds;
    private List<Long> tagIdsList;
    private List<Map<String, Object>> tagList;
    private List<Map<String, Object>> tagSortClockList;
    private Map<String, Object> statusList;
    private List<EmployeeClockDto> clockInfo;
    private List<Map<String, Object>> employeeClockInfo;
    private Map<String, Object> employeeNormalClockInfo;
    private List<OriginalArrangeDto> originalArrangeInfo;
}
