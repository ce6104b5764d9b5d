/*
 * Reads remarks attached to appointment orders for one store, identified by userId. One path
 * builds room-change notices: it loads the remarks for a time window, reads the old and new room
 * IDs from each remark's JSON content, then loads all rooms and orders in batches and fills each
 * DTO's room, employee and order-info maps in place. The other path returns the single remark for
 * an order as a DTO, or null when there is none.
 */
package cn.ku52.taishan.schedule.service;

import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.schedule.dto.AppointOrderChangeRoomRemarkDto;
import cn.ku52.taishan.schedule.dto.AppointOrderRemarkDto;
import cn.ku52.taishan.schedule.mapper.AppointOrderMapper;
import cn.ku52.taishan.schedule.mapper.AppointOrderRemarkMapper;
import cn.ku52.taishan.schedule.model.AppointOrder;
import cn.ku52.taishan.schedule.model.AppointOrderRemark;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AppointOrderRemarkService {
    @Resource
    AppointOrderMapper appointOrderMapper;
    @Resource
    AppointOrderRemarkMapper appointOrderRemarkMapper;
    @Autowired
    CommonService commonService;
    @Autowired
    ModelMapper modelMapper;

    public List<AppointOrderChangeRoomRemarkDto> tvChangeRoomRemark(long userId) {
        // The time bound is 600 seconds before now in epoch seconds; for example, now = 1,000,000
        // gives 999,400, which is passed to the mapper with userId.
        long time = Instant.now().getEpochSecond() - 600;
        List<AppointOrderChangeRoomRemarkDto> list = appointOrderRemarkMapper.findListByUserIdAndTime(userId, time).stream()
                .map(item -> {
                    AppointOrderChangeRoomRemarkDto dto = modelMapper.map(item, AppointOrderChangeRoomRemarkDto.class);
                    // The content is parsed into a raw HashMap, so new_room_id and old_room_id
                    // come back as plain Objects and are converted with
                    // CommonService.objectToLong.
                    Map<String, Object> contentMap = JsonUtil.strToObj(item.getContent(), HashMap.class);
                    dto.setNewRoomId(commonService.objectToLong(contentMap.get("new_room_id")));
                    dto.setOldRoomId(commonService.objectToLong(contentMap.get("old_room_id")));
                    return dto;
                })
                .collect(Collectors.toList());
        // Returning early skips the room and order lookups when no remark falls in the window.
        if (list.size() == 0) {
            return new ArrayList<>();
        }
        // Old and new room IDs go into one list, which may hold repeats, so that a single call
        // resolves every room the DTOs need.
        List<Long> roomIds = list.stream().map(AppointOrderChangeRoomRemarkDto::getNewRoomId).collect(Collectors.toList());
        roomIds.addAll(list.stream().map(AppointOrderChangeRoomRemarkDto::getOldRoomId).collect(Collectors.toList()));
        Map<Long, RoomInnerDto> roomDtoMap = commonService.findRoomDtoMapByIds(userId, roomIds, "获取房间数据失败");
        List<String> appointOrderIds = list.stream().map(AppointOrderChangeRoomRemarkDto::getAppointOrderId).distinct().collect(Collectors.toList());
        Map<String, AppointOrder> appointOrderMap = appointOrderMapper.findListByIds(appointOrderIds).stream()
                .collect(Collectors.toMap(AppointOrder::getId, Function.identity()));
        // Order IDs are de-duplicated first, so several remarks on one order still match the
        // count; if any ID finds no order, the whole call fails instead of returning a DTO without
        // its order.
        if (appointOrderMap.size() != appointOrderIds.size()) {
            throw new RuntimeException("获取排钟数据失败");
        }
        for (AppointOrderChangeRoomRemarkDto dto : list) {
            AppointOrder appointOrder = appointOrderMap.get(dto.getAppointOrderId());
            dto.setEmployeeStr(appointOrder.getEmployeeNumber());
            dto.getOldRoom().put("number", roomDtoMap.get(dto.getOldRoomId()).getNumber());
            dto.getOldRoom().put("name", roomDtoMap.get(dto.getOldRoomId()).getName());
            dto.getNewRoom().put("number", roomDtoMap.get(dto.getNewRoomId()).getNumber());
            dto.getNewRoom().put("name", roomDtoMap.get(dto.getNewRoomId()).getName());
            dto.getAppointOrderInfo().put("created_at", appointOrder.getCreatedAt());
            // A clock type with no alias gives an empty string rather than null.
            dto.getAppointOrderInfo().put("clock_type_string", BasicConstant.CLOCK_TYPE_NAME_ALIAS.getOrDefault(appointOrder.getClockType(), ""));
            dto.getAppointOrderInfo().put("project_list", JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class));
        }
        return list;
    }

    /**
     * Checks both arguments before querying: a store ID of zero or less, or an empty order ID,
     * raises ValidationException, while a missing remark returns null instead of throwing.
     */
    public AppointOrderRemarkDto findOneByAppointOrderId(long userId, String appointOrderId) {
        if (userId <= 0) {
            throw new ValidationException("门店ID不合法");
        }
        if (StringUtils.isEmpty(appointOrderId)) {
            throw new ValidationException("排钟ID不允许为空");
        }
        AppointOrderRemark appointOrderRemark = appointOrderRemarkMapper.findOneByAppointOrderId(userId, appointOrderId);
        if (appointOrderRemark == null) {
            return null;
        }
        return modelMapper.map(appointOrderRemark, AppointOrderRemarkDto.class);
    }
}
