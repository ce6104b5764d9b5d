/*
 * A technician's shift id with that shift's begin and end values, from
 * employeeInfoFindWithShiftByEmployeeId. Begin and end are plain ints whose unit this class does
 * not fix.
 */
package cn.ku52.taishan.basic.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 技师信息及其班次时间
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeeInfoWithShiftDto {
    private long shift;
    private int begin;
    private int end;
}
