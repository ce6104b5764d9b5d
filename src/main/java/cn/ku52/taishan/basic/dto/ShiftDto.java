/*
 * Shift id, name and begin/end values, returned by the shift lookups and nested as shiftInfo in
 * EmployeeInfoListDto.
 */
package cn.ku52.taishan.basic.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 班次
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ShiftDto {
    private long id;
    private String name;
    private int begin;
    private int end;
}
