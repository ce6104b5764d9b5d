/*
 * Moves one employee to a new sort position within a tag's original arrangement and records every
 * changed row for transfer. updateSort checks its input and requires the dictionary setting to be
 * 1. It then loads the employee's row and, when the target position is taken, shifts the rows
 * returned for that position before writing the new sort. All of this runs in one transaction.
 * Each changed row becomes a map of old state, new state and changed columns, and the whole list
 * goes to transferCommonService in a single call.
 */
package cn.ku52.taishan.schedule.service;

import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.schedule.mapper.OriginalArrangeMapper;
import cn.ku52.taishan.schedule.model.OriginalArrange;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @desc: 原始排钟设置
 */
@Service
public class OriginalArrangeService {
    @Resource
    OriginalArrangeMapper originalArrangeMapper;
    @Autowired
    CommonService commonService;
    @Autowired
    TransferCommonService transferCommonService;

    /**
     * Runs as one transaction that rolls back on any exception, so a failed count check after the
     * shift also undoes the shift and anything else done before the throw.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateSort(Operator operator, Long employeeId, Long tagId, Integer sort) {
        // 判断条件是否存在
        if (employeeId == null || employeeId <= 0) {
            throw new ValidationException("技师ID不允许为空");
        }
        if (tagId == null || tagId <= 0) {
            throw new ValidationException("标签ID不允许为空");
        }
        // 当前排钟方式
        String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 2590L);
        // The dictionary value is parsed as an integer; anything other than 1 rejects the call,
        // and a non-numeric value makes parseInt throw.
        if (Integer.parseInt(dictionaryRes) != 1) {
            throw new RuntimeException("当前排钟方式不是标签排钟,不允许操作");
        }
        // 确定当前员工原始排钟记录存在
        OriginalArrange originalArrange = originalArrangeMapper.findOneByEmployeeId(operator.getUserId(), tagId, employeeId);
        if (originalArrange == null) {
            throw new ValidationException("技师没有原始排班信息，请联系管理员检查设置 ID: " + employeeId);
        }
        if (originalArrange.getSort() == sort) {
            // 排序值未更改，直接返回
            return;
        }
        // 确定同标签下排序值所在的记录
        long now = Instant.now().getEpochSecond();
        List<Map<String, Object>> transferList = new ArrayList<>();
        // A non-null id means another row in the same tag already holds the requested position, so
        // room is made before this employee takes it.
        Long originalArrangeId = originalArrangeMapper.findOneForSort(operator.getUserId(), tagId, employeeId, sort);
        if (originalArrangeId != null) {
            // 同标签下存在相同排序值，该排序及以后的员工需要依次加 1 存储
            List<OriginalArrange> originalArrangeList = originalArrangeMapper.findListForSort(operator.getUserId(), tagId, employeeId, sort);
            int updateRes = originalArrangeMapper.updateSortByIds(operator.getUserId(), originalArrangeList.stream().map(OriginalArrange::getId).collect(Collectors.toList()), now);
            // Every returned row must be updated; a smaller count throws and the transaction rolls
            // back the partial shift.
            if (updateRes != originalArrangeList.size()) {
                throw new RuntimeException("排序值更新失败");
            }
            for (OriginalArrange item : originalArrangeList) {
                Map<String, Object> transferMap = new HashMap<>();
                transferMap.put("userId", operator.getUserId());
                transferMap.put("type", "original_arrange:update");
                // conditionData is serialized before the setters below, so it holds the row as it
                // was, while data holds it after the change.
                transferMap.put("conditionData", JsonUtil.objToStr(item));
                // Mirrors the shift in memory for the transfer record only, e.g. rows at 3 and 4
                // are reported as 4 and 5.
                item.setSort(item.getSort() + 1);
                item.setUpdatedAt(now);
                Map<String, Object> modifyData = new HashMap<String, Object>() {
                    {
                        put("sort", item.getSort());
                        put("updated_at", item.getUpdatedAt());
                    }
                };
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
                transferMap.put("data", JsonUtil.objToStr(item));
                transferList.add(transferMap);
            }
        }
        // 修改
        int res = originalArrangeMapper.updateSortById(operator.getUserId(), originalArrange.getId(), sort, now);
        if (res == 0) {
            throw new RuntimeException("排序值更新失败");
        }
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", operator.getUserId());
        transferMap.put("type", "original_arrange:update");
        transferMap.put("conditionData", JsonUtil.objToStr(originalArrange));
        originalArrange.setSort(sort);
        originalArrange.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(originalArrange));
        Map<String, Object> modifyData = new HashMap<String, Object>() {
            {
                put("sort", originalArrange.getSort());
                put("updated_at", originalArrange.getUpdatedAt());
            }
        };
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
        // All maps go out in one call, with the shifted rows first and the moved employee's row
        // last.
        transferCommonService.insertList(transferList, "original_arrange:update_sort");
    }


    /**
     * Builds a per-tenant key by prefixing the user id, e.g. user 42 gives original_arrange:42.
     */
    public String lockKey(long userId) {
        return "original_arrange:" + userId;
    }
}
