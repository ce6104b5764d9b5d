/*
 * Service project from the project lookups in BasicClient, with snake_case keys such as
 * service_time, is_normal_goods and total_person mapped onto the fields below.
 */
package cn.ku52.taishan.basic.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 项目
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ProjectDto {
    private long id;
    private String number;
    private String name;
    private int serviceTime;
    private int round;
    private int isNormalGoods;
    private int totalPerson;
}
