/*
 * Suggests one technician for an arrangement: ids for the technician, tag and expected technician,
 * each paired with a loose detail map, plus sex as a code and a label. It is built by the builder,
 * with snake_case keys.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * 安排提示技师
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AppointOrderHandEmployeeDto {
    private long employeeId;
    private int sex;
    private String sexStr;
    private long tag;
    private Map<String, Object> tagInfo;
    private Map<String, Object> employeeInfo;
    private long expectEmployeeId;
    private Map<String, Object> expectEmployeeInfo;
}
