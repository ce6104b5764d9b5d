/*
 * Technician row for the TV-side staff list, read from snake_case JSON keys such as employee_id,
 * sex_string and id_photo_url. It carries both the numeric sex and a ready-made sex text.
 */
package cn.ku52.taishan.basic.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 技师(电视端列表)
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeeDto {
    private long employeeId;
    private String number;
    private String name;
    private int sex;
    private String sexString;
    private String starLevelString;
    private String idPhotoUrl;
}
