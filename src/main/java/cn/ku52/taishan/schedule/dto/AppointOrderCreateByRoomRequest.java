/*
 * Groups per-project technician needs under one tag. The list starts empty, so input without it
 * yields no items rather than null.
 */
package cn.ku52.taishan.schedule.dto;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 房间排钟请求: 一个技师标签下的项目 (data JSON 数组的一项)
 */
@Data
public class AppointOrderCreateByRoomRequest {
    /**
     * 技师标签ID
     */
    private long tag;
    private List<AppointOrderCreateByRoomItemRequest> projectInfoList = new ArrayList<>();
}
