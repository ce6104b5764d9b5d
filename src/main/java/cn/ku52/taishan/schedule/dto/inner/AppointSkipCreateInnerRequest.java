/*
 * Request body to add a skip-clock reminder, checked by Bean Validation; the boxed types let
 * @NotNull catch missing fields.
 */
package cn.ku52.taishan.schedule.dto.inner;

import lombok.Data;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

/**
 * 新增跳钟提醒
 */
@Data
public class AppointSkipCreateInnerRequest {
    @NotNull(message = "门店ID不允许为空")
    private Long userId;
    @NotNull(message = "技师ID不允许为空")
    @Min(value = 1, message = "技师ID不合法")
    private Long employeeId;
    @NotNull(message = "房间ID不允许为空")
    @Min(value = 1, message = "房间ID不合法")
    private Long roomId;
    @NotNull(message = "持续时间不允许为空")
    private Integer duration;
    @NotNull(message = "入钟时间不允许为空")
    private Long now;
}
