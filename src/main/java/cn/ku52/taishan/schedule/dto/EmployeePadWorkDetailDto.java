/*
 * Holds one technician's work detail for the pad: consume and booking entries as maps, and appoint
 * orders as typed DTOs.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 智客 技师工作详情
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeePadWorkDetailDto {
    @Builder.Default
    private List<Map<String, Object>> consumeList = new ArrayList<>();
    @Builder.Default
    private List<Map<String, Object>> bookingList = new ArrayList<>();
    @Builder.Default
    private List<AppointOrderPadWorkDetailDto> appointOrderList = new ArrayList<>();
}
