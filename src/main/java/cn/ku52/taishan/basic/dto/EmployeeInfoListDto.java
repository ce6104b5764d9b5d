/*
 * Technician profile with tag and shift detail, from the store-wide employee list call. Tag ids
 * come twice, as a Set and as a List, and tag id/value pairs come in employeeTagDtoList.
 */
package cn.ku52.taishan.basic.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 技师信息(含标签、班次明细)
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeeInfoListDto {
    private long employeeId;
    private String number;
    private String name;
    private int sex;
    private int type;
    private int sell;
    private int isCleaning;
    private long starLevel;
    private int workStatus;
    /**
     * A boxed Long, unlike the long shift in EmployeeInfoDto, so a missing or null shift stays
     * null instead of becoming 0.
     */
    private Long shift;
    private ShiftDto shiftInfo;
    /**
     * These collections start empty, so absent JSON keys leave empty values, not null.
     */
    private Set<Long> tagIds = new HashSet<>();
    private List<Long> tagIdsList = new ArrayList<>();
    private List<EmployeeTagDto> employeeTagDtoList = new ArrayList<>();
}
