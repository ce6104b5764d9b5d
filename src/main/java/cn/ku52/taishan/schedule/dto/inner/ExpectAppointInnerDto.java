/*
 * Holds one stored pre-arranged technician row on the internal interface: the appoint order it
 * belongs to, the technician, an end time and timestamps.
 */
package cn.ku52.taishan.schedule.dto.inner;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Data;

/**
 * 预排技师
 */
@Data
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ExpectAppointInnerDto {
    private long id;
    private long userId;
    private String appointOrderId;
    private long employeeId;
    private long endTime;
    private long createdAt;
    private long updatedAt;
}
