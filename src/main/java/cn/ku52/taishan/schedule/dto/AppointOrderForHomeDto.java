/*
 * One schedule entry for a room on the device home page: the stored columns, then tag, sex and
 * clock-type labels, a chosen time, the project list, the queue position and a mode flag. Keys are
 * snake_case, so waitPerson is sent as wait_person.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Data;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

/**
 * 上钟器首页 房间内的排钟数据
 */
@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AppointOrderForHomeDto {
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
    private int man;
    private int woman;
    private int sort;
    /**
     * BigInteger, so sort values beyond the long range keep full precision.
     */
    private BigInteger appointSort;
    private long version;

    private String tagStr;
    private String sexStr;
    private String clockTypeStr;
    /**
     * 排钟时间: 已安排技师时为安排时间, 否则为创建时间
     */
    private long time;
    private List<Map<String, Object>> projectList;
    /**
     * 同技师排在前面的人数
     */
    private long waitPerson;
    /**
     * 1 智能排钟, 2 手动指定
     */
    private int checkAuto;
    /**
     * Unlike the other list item types, there is no expectEmployeeId field here, only this map of
     * details.
     */
    private Map<String, Object> expectEmployeeInfo;
}
