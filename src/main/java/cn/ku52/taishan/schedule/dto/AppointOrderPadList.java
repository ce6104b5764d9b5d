/*
 * One page of AppointOrderPadDto rows with a free-form page map. It is built through Lombok's
 * builder and written under the snake_case keys list and page.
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
 * 智客 排钟数据分页列表
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AppointOrderPadList {
    private List<AppointOrderPadDto> list;
    private Map<String, Object> page;
}
