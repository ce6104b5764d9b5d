/*
 * Records skip entries for an employee and a room, in two ways. createByAppointOrder reads a store
 * setting and, when it is non-zero, inserts an entry stamped with the current time using that
 * value as the duration, then appends a create event to the caller's transferList. create checks
 * the operator's store, looks up the employee and room, inserts an entry stamped with the
 * request's time, and returns the event map instead of appending it.
 */
package cn.ku52.taishan.schedule.service;

import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.schedule.dto.inner.AppointSkipCreateInnerRequest;
import cn.ku52.taishan.schedule.mapper.AppointSkipMapper;
import cn.ku52.taishan.schedule.model.AppointSkip;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class AppointSkipService {
    @Resource
    AppointSkipMapper appointSkipMapper;
    @Autowired
    CommonService commonService;

    public void createByAppointOrder(long userId, long employeeId, long roomId, List<Map<String, Object>> transferList) {
        // Any zero ID means nothing to record, and the method returns without error.
        if (userId == 0 || employeeId == 0 || roomId == 0) {
            return;
        }
        // The setting read under type 3010 decides both whether to record and the duration: "15"
        // gives a duration of 15, while an empty value or "0" ends here. A non-numeric value
        // throws NumberFormatException.
        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 3010L);
        if (StringUtils.isEmpty(dictionaryRes) || Integer.parseInt(dictionaryRes) == 0) {
            return;//配置的无需提醒
        }
        long now = Instant.now().getEpochSecond();
        AppointSkip appointSkip = AppointSkip.builder()
                .duration(Integer.parseInt(dictionaryRes))
                .employeeId(employeeId)
                .roomId(roomId)
                .userId(userId)
                .skipTime(now)
                .createdAt(now)
                .updatedAt(now)
                .build();
        int appointSkipRes = appointSkipMapper.insert(appointSkip);

        // A zero insert count throws, so the event below is added only for a stored row.
        if(appointSkipRes==0){
            throw new RuntimeException("操作失败");
        }
        transferList.add(new HashMap<String, Object>(){{
            put("userId", userId);
            put("type", "appoint_skip:create");
            put("data", JsonUtil.objToStr(appointSkip));
            put("modifyData", JsonUtil.objToStr(appointSkip));
            put("conditionData", "");
        }});

    }

    public Map<String, Object> create(Operator operator, AppointSkipCreateInnerRequest request) {
        // The request's store ID is a boxed number, so longValue() compares its value with the
        // operator's store ID rather than comparing references.
        if (request.getUserId().longValue() != operator.getUserId()) {
            throw new ValidationException("门店ID不合法");
        }
        // The results are discarded; the two lookups run only so that the employee and room are
        // fetched before the insert.
        commonService.findEmployeeInfoDtoById(operator.getUserId(), request.getEmployeeId(), "技师不存在");
        commonService.findNormalRoomDtoById(operator.getUserId(), request.getRoomId(), "房间不存在");
        // The time comes from the request, not the clock, so skipTime, createdAt and updatedAt all
        // equal the caller's value.
        long now = request.getNow();
        AppointSkip appointSkip = AppointSkip.builder()
                .duration(request.getDuration())
                .employeeId(request.getEmployeeId())
                .roomId(request.getRoomId())
                .userId(operator.getUserId())
                .skipTime(now)
                .createdAt(now)
                .updatedAt(now)
                .build();
        int appointSkipRes = appointSkipMapper.insert(appointSkip);
        if(appointSkipRes==0){
            throw new RuntimeException("操作失败");
        }
        // Unlike createByAppointOrder, the event is returned to the caller rather than added to a
        // transferList.
        return new HashMap<String, Object>(){{
            put("userId", operator.getUserId());
            put("type", "appoint_skip:create");
            put("data", JsonUtil.objToStr(appointSkip));
            put("modifyData", JsonUtil.objToStr(appointSkip));
            put("conditionData", "");
        }};
    }
}
