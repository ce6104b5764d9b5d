/*
 * Carries a full appoint order row over the internal interface: the room, tag, sex and technician
 * asked for, clock type, project text, service time and status. It also records who created and
 * cancelled the order and from where, the customer counts, and two ordering keys.
 */
package cn.ku52.taishan.schedule.dto.inner;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Data;

import java.math.BigInteger;

/**
 * 内部接口: 排钟数据
 */
@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AppointOrderInnerDto {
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
     * BigInteger, so this ordering key is not limited to the range of long; the sort above is a
     * plain int.
     */
    private BigInteger appointSort;
    private long version;
}
