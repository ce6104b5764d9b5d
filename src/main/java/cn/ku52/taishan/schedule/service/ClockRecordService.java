/*
 * Reads and invalidates clock records for an employee. checkAndGetForAutoBack fetches the one
 * non-deleted record the mapper returns for the store, clock type, employee, date and tag, and
 * answers with a map: action yes with the record's ID, or action no with a reason. The caller can
 * then pass that ID to invalidById, which marks the record invalid and appends an update event to
 * transferList.
 */
package cn.ku52.taishan.schedule.service;

import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.schedule.mapper.ClockRecordMapper;
import cn.ku52.taishan.schedule.model.ClockRecord;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ClockRecordService {
    @Resource
    ClockRecordMapper clockRecordMapper;

    /**
     * 检查是否需要回收技师排钟
     */
    public Map<String, Object> checkAndGetForAutoBack(long userId, String appointOrderId, long projectClockType, long employeeId, String date, long tagId) {
        // checkWork and findLastOne run the same mapper query with the same arguments; if no
        // record is found, this throws rather than returning action no.
        if (!checkWork(userId, projectClockType, employeeId, date, tagId)) {
            throw new RuntimeException("技师当前营业日暂无操作记录");
        }
        ClockRecord lastClockRecord = findLastOne(userId, projectClockType, employeeId, date, tagId);
        Map<String, Object> returnData = new HashMap<>();
        if (lastClockRecord == null) {
            returnData.put("action", "no");
            returnData.put("message", "技师无上一次状态");
            return returnData;
        }
        // The checks run in order, and the first one that fails sets the message: the record must
        // belong to this order, be of type TYPE_SYSTEM, and still be normal.
        if (!lastClockRecord.getAppointOrderId().equals(appointOrderId)) {
            returnData.put("action", "no");
            returnData.put("message", "该排钟后技师轮钟数据已变化");
            return returnData;
        }
        if (lastClockRecord.getType() != ClockRecord.TYPE_SYSTEM) {
            returnData.put("action", "no");
            returnData.put("message", "技师上一次状态操作为手动操作");
            return returnData;
        }
        if (lastClockRecord.getStatus() != ClockRecord.STATUS_NORMAL) {
            returnData.put("action", "no");
            returnData.put("message", "技师已经返回过上一次状态");
            return returnData;
        }
        //可以返回
        returnData.put("action", "yes");
        // clockRecordId is the value a caller passes as id to invalidById.
        returnData.put("clockRecordId", lastClockRecord.getId());
        return returnData;
    }

    public ClockRecord findLastOne(long userId, long clockType, long employeeId, String date, long tagId) {
        return clockRecordMapper.findOneNotDeleteByEmployeeId(userId, clockType, employeeId, date, tagId);
    }

    public boolean checkWork(long userId, long projectClockType, long employeeId, String date, long tagId) {
        ClockRecord clockRecord = clockRecordMapper.findOneNotDeleteByEmployeeId(userId, projectClockType, employeeId, date, tagId);
        return clockRecord != null;
    }

    /**
     * A missing record throws DataNotExistException and a non-normal one throws RuntimeException,
     * but a zero update count returns false with no event appended, so callers must check the
     * result.
     */
    public boolean invalidById(long userId, long id, List<Map<String, Object>> transferList) {
        ClockRecord clockRecord = clockRecordMapper.findOneById(userId, id);
        if (clockRecord == null) {
            throw new DataNotExistException("技师排钟记录不存在 ID:" + id);
        }
        if (clockRecord.getStatus() != ClockRecord.STATUS_NORMAL) {
            throw new RuntimeException("技师已被打回上一次，不可重复操作");
        }

        long now = Instant.now().getEpochSecond();
        int res = clockRecordMapper.invalidById(userId, id, now);
        if (res == 0) {
            return false;
        }
        //推送
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", clockRecord.getUserId());
        transferMap.put("type", "clock_record:update");
        // conditionData is serialized before the setters below, so it holds the record as it was,
        // while data holds it after invalidation and modifyData holds only status and updated_at.
        transferMap.put("conditionData", JsonUtil.objToStr(clockRecord));
        clockRecord.setStatus(ClockRecord.STATUS_INVALID);
        clockRecord.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(clockRecord));
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("status", clockRecord.getStatus());
            put("updated_at", clockRecord.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
        return true;
    }
}
