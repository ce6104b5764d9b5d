/*
 * Creates the appointment record that ties an appointment order to an employee, store, clock type
 * and date, and refuses a second record for the same order. After a successful insert it appends a
 * create event to the caller's transferList for the caller to process.
 */
package cn.ku52.taishan.schedule.service;

import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.schedule.mapper.AppointRecordMapper;
import cn.ku52.taishan.schedule.model.AppointRecord;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class AppointRecordService {
    @Resource
    AppointRecordMapper appointRecordMapper;

    public boolean create(long userId, String appointOrderId, long employeeId, int employeeClock,
                          long projectClockType, String date, List<Map<String, Object>> transferList) {
        // If a record already exists for this store and order, an exception is thrown, so this
        // method creates at most one record per order.
        Long existsId = appointRecordMapper.findIdByAppointOrderId(userId, appointOrderId);
        if (existsId != null) {
            throw new RuntimeException("排钟数据已经安排过，不可重复安排");
        }
        long now = Instant.now().getEpochSecond();
        AppointRecord appointRecord = AppointRecord.builder()
                .createdAt(now)
                .updatedAt(now)
                .appointOrderId(appointOrderId)
                .date(date)
                .clockType(projectClockType)
                .employeeId(employeeId)
                .employeeClock(employeeClock)
                .userId(userId)
                .build();
        // A zero insert count is treated as failure and throws, so no event is appended.
        int res = appointRecordMapper.insert(appointRecord);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
        // The event carries the full record, serialized to JSON, as both data and modifyData, with
        // empty conditionData; the other create paths in this package use the same event shape.
        transferList.add(new HashMap<String, Object>(){{
            put("userId", userId);
            put("type", "appoint_record:create");
            put("data", JsonUtil.objToStr(appointRecord));
            put("modifyData", JsonUtil.objToStr(appointRecord));
            put("conditionData", "");
        }});
        return true;
    }
}
