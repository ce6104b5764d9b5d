/*
 * Groups waiting technicians under one tag for the pad, with the group's id, name and members;
 * name is typed Object, so Jackson writes whatever value is set as it stands.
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
 * 智客 待排钟技师（按标签分组）
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeePadListForWaitAppointDto {
    private long id;
    private Object name;
    private List<EmployeePadListForWaitAppointEmployeeDto> list;
}
