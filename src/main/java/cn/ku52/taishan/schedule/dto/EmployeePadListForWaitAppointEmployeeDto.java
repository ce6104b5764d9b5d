/*
 * Describes one technician in the pad's waiting-to-be-arranged list: identity, sex, star, shift,
 * ID photo and card fields, tag ids, booking flag, status, service end time, and a clock count and
 * sort place.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Set;

/**
 * 智客 待排钟技师
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeePadListForWaitAppointEmployeeDto {
    private long employeeId;
    private String number;
    private String name;
    private int sex;
    private long starLevel;
    private int workStatus;
    private long shift;
    private String shiftString;
    private String code;
    private String idPhoto;
    private String idPhotoUrl;
    private String idCard;
    /**
     * A Set<Long> despite the name, so order is not kept and duplicate tag ids collapse.
     */
    private Set<Long> tagList;
    private int isBooking;
    private int status;
    private long serviceEnd;
    /**
     * Integer rather than int, so num and sort stay null, and serialize as null, when not set.
     */
    private Integer num;
    private Integer sort;
}
