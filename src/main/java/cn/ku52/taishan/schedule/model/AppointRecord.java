package cn.ku52.taishan.schedule.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 预约服务
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AppointRecord {
    /**
     * id
     */
    private long id;
    /**
     * 商家id
     */
    private long userId;
    /**
     * 预约账单id
     */
    private String appointOrderId;
    /**
     * 技师id
     */
    private long employeeId;
    /**
     * 技师信号编号
     */
    private int employeeClock;
    /**
     * 技师加钟编号
     */
    private long clockType;
    /**
     * 服务日期
     */
    private String date;
    /**
     * 创建时间
     */
    private long createdAt;
    /**
     * 更新时间
     */
    private long updatedAt;


}
