/*
 * Gives the room-arrangement hint for one line of requested technicians. Apart from the match
 * flag, every field is a ready-made display string, including clock type, project, sex and tag.
 */
package cn.ku52.taishan.schedule.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 房间排钟提示技师数据
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class OrderInfoForCreateByRoomDto {
    /**
     * 1 有匹配技师, 2 无匹配技师
     */
    private int show;
    private String employee;
    private String desc;
    private String clockType;
    private String project;
    private String sexStr;
    private String tagStr;
}
