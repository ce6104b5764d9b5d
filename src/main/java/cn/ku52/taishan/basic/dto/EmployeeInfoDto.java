/*
 * Technician profile filled from snake_case JSON by several employee-info calls in BasicClient.
 */
package cn.ku52.taishan.basic.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashSet;
import java.util.Set;

/**
 * 技师信息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeeInfoDto {
    private long employeeId;
    private String number;
    private String name;
    private int sex;
    private int type;
    private int sell;
    private int workStatus;
    private long shift;
    private long starLevel;
    private String code;
    private String idCard;
    private String idPhoto;
    private String idPhotoUrl;
    /**
     * Starts as an empty HashSet, so a response without tag_ids still gives a non-null set. A
     * tag_ids array replaces it through the setter, and duplicate ids collapse.
     */
    private Set<Long> tagIds = new HashSet<>();
}
