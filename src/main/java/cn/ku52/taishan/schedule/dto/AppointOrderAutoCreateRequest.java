/*
 * Holds an automatic scheduling request. It has no naming annotation, so JSON keys match the field
 * names directly, and the nested lists keep their values unconverted.
 */
package cn.ku52.taishan.schedule.dto;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * 智能排钟请求 (data JSON)
 */
@Data
public class AppointOrderAutoCreateRequest {
    private String roomId;
    private String customerManQuantity;
    private String customerWomanQuantity;
    /**
     * [{"project_id": "1", "quantity": "1.0"}]
     */
    private List<Map<String, String>> projectInfoList;
    /**
     * [{"tag_id": "1", "sex": 1, "quantity": "1"}]
     */
    private List<Map<String, Object>> arrangeEmployeeList;
}
