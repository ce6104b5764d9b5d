package cn.ku52.taishan.schedule.dto;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 房间排钟请求: 单个项目的技师需求
 */
@Data
public class AppointOrderCreateByRoomItemRequest {
    private long project_id;
    /**
     * 智能排钟: 男技师数量
     */
    private int man_quantity;
    /**
     * 智能排钟: 女技师数量
     */
    private int woman_quantity;
    /**
     * 智能排钟: 不限性别技师数量
     */
    private int all_quantity;
    /**
     * 手动指定技师: [{"employee_id": 1, "clock_type": 10}]
     */
    private List<Map<String, Object>> manually_list = new ArrayList<>();
}
