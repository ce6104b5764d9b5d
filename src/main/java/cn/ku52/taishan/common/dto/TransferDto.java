/*
 * One change-record row for pre_transfer. TransferCommonService uses the builder, and the
 * businessType is given once per batch.
 */
package cn.ku52.taishan.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 异动记录(写入消息队列表)
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TransferDto {
    private long userId;
    private String type;
    private String data;
    private String modifyData;
    private String conditionData;
}
