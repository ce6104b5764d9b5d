/*
 * Records a room-change remark with old and new room ids plus free-form maps of room and order
 * details; keys are snake_case.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/**
 * 技师房大屏 换房备注
 */
@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AppointOrderChangeRoomRemarkDto {
    private long id;
    private String appointOrderId;
    private int type;
    private long operator;
    private long createdAt;
    private long oldRoomId;
    private long newRoomId;
    private String employeeStr;
    /**
     * These maps start empty, so a new instance, or JSON lacking these keys, gives an empty map
     * rather than null.
     */
    private Map<String, Object> oldRoom = new HashMap<>();
    private Map<String, Object> newRoom = new HashMap<>();
    private Map<String, Object> appointOrderInfo = new HashMap<>();
}
