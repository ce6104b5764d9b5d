/*
 * Manages arrange records, which hold a count (num) per employee, date and tag, each with a type
 * and status. Callers go through create directly or through
 * createForClockTypeWithoutRoundClockType, which maps a clock type to a record type. create
 * applies a store rule that may clear the tag and chooses the final record type; createAction then
 * inserts the row and appends a create event to transferList. invalid marks an order's normal
 * record invalid and appends an update event holding the row before and after the change.
 */
package cn.ku52.taishan.schedule.service;

import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.common.util.SnowUtil;
import cn.ku52.taishan.schedule.mapper.ArrangeRecordMapper;
import cn.ku52.taishan.schedule.model.ArrangeRecord;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArrangeRecordService {
    @Autowired
    CommonService commonService;
    @Resource
    ArrangeRecordMapper arrangeRecordMapper;

    /**
     * When the mapper returns a null total, for example because no rows match, the method returns
     * 0.
     */
    public long findNumTotalByEmployeeId(long userId, long employeeId, String date, long tagId, int type) {
        Long numTotal = arrangeRecordMapper.findNumTotalByEmployeeId(userId, employeeId, date, tagId, type);
        if (numTotal == null) {
            return 0;
        }
        return numTotal;
    }

    /**
     * Each of the three supported clock types records one entry under its matching record type,
     * always passing num 1 whatever num was given; any other clock type throws.
     */
    public boolean createForClockTypeWithoutRoundClockType(long userId, long projectClockType, int clockType, long employeeId, String date, long tagId, int num, String appointOrderId, List<Map<String, Object>> transferList) {
        if (clockType == BasicConstant.CLOCK_TYPE_SELECT) {
            return create(userId, projectClockType, employeeId, date, tagId, ArrangeRecord.TYPE_JUMP, 1, appointOrderId, transferList);
        }else if(clockType == BasicConstant.CLOCK_TYPE_ADD){
            return create(userId, projectClockType, employeeId, date, tagId, ArrangeRecord.TYPE_ADD, 1, appointOrderId, transferList);
        }else if(clockType == BasicConstant.CLOCK_TYPE_CALL){
            return create(userId, projectClockType, employeeId, date, tagId, ArrangeRecord.TYPE_CALL, 1, appointOrderId, transferList);
        }else{
            throw new RuntimeException("使用有误");
        }
    }

    public boolean create(long userId, long projectClockType, long employeeId, String date, long tagId, int type, int num, String appointOrderId, List<Map<String, Object>> transferList) {
        // The setting read under type 2590 must parse as an integer; values 2 and 3 store the
        // record with tagId 0 whatever tag was passed.
        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2590L);
        int employeeClockRule = Integer.parseInt(dictionaryRes);
        if (employeeClockRule == 2 || employeeClockRule == 3) {
            tagId = 0;//无需tagId
        }
        // For a non-zero projectClockType, the requested type is replaced by TYPE_NO, except that
        // TYPE_INIT, TYPE_MANUAL_ADD and TYPE_MANUAL_MINUS insert nothing and still return true.
        if (projectClockType != 0) {//点钟
            if (type != ArrangeRecord.TYPE_INIT && type != ArrangeRecord.TYPE_MANUAL_ADD && type != ArrangeRecord.TYPE_MANUAL_MINUS) {
                return createAction(userId, employeeId, date, tagId, ArrangeRecord.TYPE_NO, num, appointOrderId, transferList);
            }
            return true;
        }else{
            // For projectClockType 0, the requested type is kept as given but must be a key of
            // TYPE_NAME_ALIAS.
            if(!ArrangeRecord.TYPE_NAME_ALIAS.containsKey(type)) {
                throw new RuntimeException("类型有误");
            }
            return createAction(userId, employeeId, date, tagId, type, num, appointOrderId, transferList);
        }
    }

    private boolean createAction(long userId, long employeeId, String date, long tagId, int type, int num, String appointOrderId, List<Map<String, Object>> transferList) {
        long now = Instant.now().getEpochSecond();
        // Each record gets a generated ID from SnowUtil.snowId and normal status, and createdAt
        // and updatedAt are set to the same current epoch second.
        ArrangeRecord arrangeRecord = ArrangeRecord.builder()
                .id(SnowUtil.snowId())
                .appointOrderId(appointOrderId)
                .createdAt(now)
                .updatedAt(now)
                .date(date)
                .employeeId(employeeId)
                .num(num)
                .userId(userId)
                .tagId(tagId)
                .status(ArrangeRecord.STATUS_NORMAL)
                .type(type)
                .build();
        int res = arrangeRecordMapper.insert(arrangeRecord);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
        transferList.add(new HashMap<String, Object>(){{
            put("userId", userId);
            put("type", "arrange_record:create");
            put("data", JsonUtil.objToStr(arrangeRecord));
            put("modifyData", JsonUtil.objToStr(arrangeRecord));
            put("conditionData", "");
        }});
        return true;
    }

    public void invalid(long userId, String appointId, List<Map<String, Object>> transferList) {
        // Only a normal record for the order is fetched; if there is none, there is nothing to
        // invalidate and the method returns quietly.
        ArrangeRecord arrangeRecord = arrangeRecordMapper.findOneNormalByAppointOrderId(userId, appointId);
        if (arrangeRecord == null) {
            return;
        }
        if (arrangeRecord.getStatus() != ArrangeRecord.STATUS_NORMAL) {
            throw new RuntimeException("技师安排记录已作废");
        }
        long now = Instant.now().getEpochSecond();
        // A zero update count throws, so no event is appended for a row that did not change.
        int res = arrangeRecordMapper.invalidById(userId, arrangeRecord.getId(), now);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
        //推送
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "arrange_record:update");
        // conditionData is serialized before the status and updatedAt setters run, so it holds the
        // row as it was; data is serialized after them and holds the new state, and modifyData
        // carries only the two changed fields.
        transferMap.put("conditionData", JsonUtil.objToStr(arrangeRecord));
        arrangeRecord.setStatus(ArrangeRecord.STATUS_INVALID);
        arrangeRecord.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(arrangeRecord));
        Map<String, Object> modifyData = new HashMap<String, Object>(){{
            put("status", arrangeRecord.getStatus());
            put("updated_at", arrangeRecord.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
    }
}
