/*
 * Holds a manual scheduling request that names technicians directly. Keys follow the field names,
 * and the nested maps are typed to hold only string values.
 */
package cn.ku52.taishan.schedule.dto;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * 手动指定技师排钟请求 (data JSON)
 */
@Data
public class AppointOrderCreateRequest {
    private String roomId;
    private String customerManQuantity;
    private String customerWomanQuantity;
    /**
     * [{"project_id": "1", "quantity": "1.0"}]
     */
    private List<Map<String, String>> projectInfoList;
    /**
     * [{"tag_id": "1", "employee_id": "1", "clock_type": "10"}]
     */
    private List<Map<String, String>> employeeInfoList;
}
