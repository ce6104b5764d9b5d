/*
 * One page of EmployeeBookingPadListDto rows with a free-form page map; Lombok's builder assembles
 * it, and snake_case naming writes the keys list and page.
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
 * 智客 预约列表
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeeBookingPadList {
    private List<EmployeeBookingPadListDto> list;
    private Map<String, Object> page;
}
