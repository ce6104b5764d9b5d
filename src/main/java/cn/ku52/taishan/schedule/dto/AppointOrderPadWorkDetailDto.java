/*
 * Schedule entry shown in a technician's work detail on the pad: room, technician, clock type,
 * service times and status, with projects as maps. Keys are snake_case.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * 智客 技师工作详情中的排钟
 */
@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AppointOrderPadWorkDetailDto {
    private String id;
    private long roomId;
    private String roomNumber;
    private String roomName;
    private int type;
    private long employeeId;
    private String employeeNumber;
    private String employeeName;
    private int clockType;
    private String projectContent;
    private String remark;
    private long serviceTime;
    private int status;
    private long createdAt;
    private long employeeTime;
    /**
     * Values are typed as strings, unlike the Object-valued project lists in the other schedule
     * types.
     */
    private List<Map<String, String>> projectList;
}
