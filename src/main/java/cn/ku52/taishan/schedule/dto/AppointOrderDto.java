/*
 * One schedule row for list screens: the stored columns from id through version, then derived
 * display fields such as cancel text, tag name, status labels and room text. AppointOrderList
 * wraps pages of these. Snake_case naming maps, for example, cancelTimeStr to cancel_time_str.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Data;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

/**
 * 排钟数据 (列表项)
 */
@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AppointOrderDto {
    private String id;
    private String batchId;
    private long userId;
    private long roomId;
    private String roomNumber;
    private String roomName;
    private int type;
    private long employeeTagId;
    private int employeeSex;
    private long employeeId;
    private String employeeNumber;
    private String employeeName;
    private int clockType;
    private String projectContent;
    private String remark;
    private long source;
    private long serviceTime;
    private int status;
    private long operator;
    private long sellEmployeeId;
    private long createdAt;
    private long updatedAt;
    private long employeeTime;
    private int createSource;
    private long cancelEmployeeId;
    private int cancelSource;
    private long cancelPosition;
    private int man;
    private int woman;
    private int sort;
    /**
     * Kept as BigInteger so sort keys wider than a long are not truncated.
     */
    private BigInteger appointSort;
    private long version;

    private String cancelTimeStr;
    private String cancelEmployeeStr;
    private String cancelPlatform;
    private String tagName;
    private long expectEmployeeId;
    private String expectEmployeeNumber;
    /**
     * Unlike the long timestamps, this end time is held as text.
     */
    private String employeeEndTime;
    /**
     * 10 已有技师, 20 未有技师
     */
    private int hasEmployee;
    private String sexStr;
    private String clockTypeStr;
    private String roomStr;
    /**
     * Project details arrive as loose key-value maps, not typed objects.
     */
    private List<Map<String, Object>> projectList;
    private long serviceBegin;
    private int statusOrigin;
    private String beginRoomStr;
    private String operatorName;
}
