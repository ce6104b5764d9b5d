/*
 * Describes one pending schedule entry for a room device. Stored columns such as room, technician,
 * clock type and project come first, then display strings, a project list and wait estimates. JSON
 * keys are snake_case, so estimateEmployeeTime travels as estimate_employee_time.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Data;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

/**
 * 上钟器 房间内待处理的安排数据
 */
@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AppointOrderDeviceDto {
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
     * BigInteger holds sort values beyond the long range without loss.
     */
    private BigInteger appointSort;
    private long version;

    private List<Map<String, Object>> projectList;
    private String projectShowStr;
    private String operatorString;
    private String employeeTagString;
    private String employeeSexString;
    private String clockTypeString;
    /**
     * 技师预计可服务的时间 (秒级时间戳)
     */
    private long estimateEmployeeTime;
    /**
     * 技师需等待的时间 (秒)
     */
    private long otherTime;
    /**
     * Stays zero when the key is absent, the long default; expectEmployeeInfo carries the matching
     * details as a loose map.
     */
    private long expectEmployeeId;
    private Map<String, Object> expectEmployeeInfo;
}
