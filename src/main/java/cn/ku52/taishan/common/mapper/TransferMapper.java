/*
 * Batch insert of change records into pre_transfer.
 */
package cn.ku52.taishan.common.mapper;

import cn.ku52.taishan.common.dto.TransferDto;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;

public interface TransferMapper {

    /**
     * Builds one multi-row INSERT in which every row gets the same businessType and a database
     * NOW() timestamp. The list must not be empty, since the VALUES rows come only from the
     * foreach; TransferCommonService returns early when it is.
     */
    @Insert({"<script>",
            "INSERT INTO `pre_transfer` (`user_id`, `business_type`, `type`, `data`, `modify_data`, `condition_data`, `created_at`) VALUES ",
            "<foreach collection='list' item='item' separator=','>",
            "(#{item.userId}, #{businessType}, #{item.type}, #{item.data}, #{item.modifyData}, #{item.conditionData}, NOW())",
            "</foreach>",
            "</script>"})
    int insertList(@Param("list") List<TransferDto> list, @Param("businessType") String businessType);
}
