/*
 * Writes change records to pre_transfer from either DTOs or loosely typed maps; maps are converted
 * to TransferDto before the one batch insert.
 */
package cn.ku52.taishan.common.service;

import cn.ku52.taishan.common.dto.TransferDto;
import cn.ku52.taishan.common.mapper.TransferMapper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 异动记录: 写入 pre_transfer(消息队列的来源表), 与调用方同一事务
 */
@Service
public class TransferCommonService {
    @Resource
    TransferMapper transferMapper;

    public void insertList(List<Map<String, Object>> list, String businessType) {
        insertListByDto(list.stream().map(map -> TransferDto.builder()
                .userId(Long.parseLong(String.valueOf(map.get("userId"))))
                .type(toStr(map.get("type")))
                .data(toStr(map.get("data")))
                .modifyData(toStr(map.get("modifyData")))
                .conditionData(toStr(map.get("conditionData")))
                .build()).collect(Collectors.toList()), businessType);
    }

    public void insertListByDto(List<TransferDto> list, String businessType) {
        if (list == null || list.isEmpty()) {
            return;
        }
        transferMapper.insertList(list, businessType);
    }

    private String toStr(Object value) {
        // Null becomes an empty string, so the text columns get "" instead of NULL.
        return value == null ? "" : String.valueOf(value);
    }
}
