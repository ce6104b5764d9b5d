/*
 * Preview row shown before a schedule is created, mixing ids with ready-made display text for
 * room, technician and project. It is built through Lombok's builder and written with snake_case
 * keys.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 上钟器 排钟前预览数据
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AppointOrderBeforeCreateV3Dto {
    private String clockType;
    private String desc;
    private long roomId;
    private String room;
    private long employeeId;
    private long expectEmployeeId;
    private String employee;
    private String project;
    private String quantity;
}
