package cn.ku52.taishan.schedule.dto;

import lombok.Data;

/**
 * 智客 房间排钟请求
 */
@Data
public class AppointOrderPadInfoForCreateByRoomRequest {
    /**
     * 项目数据 JSON 数组, 每项同 AppointOrderCreateByRoomItemRequest
     */
    private String projectInfo;
    /**
     * 技师标签ID
     */
    private long employeeTag;
    /**
     * 房间ID (排钟提示)
     */
    private Long room_id;
    /**
     * 房间ID (新增排钟)
     */
    private Long roomId;
    /**
     * 客人来源 (字典ID)
     */
    private long source;
    /**
     * remark defaults to an empty string rather than null.
     */
    private String remark = "";
    /**
     * Customer counts default to 0 when absent.
     */
    private int customerManQuantity;
    private int customerWomanQuantity;
}
