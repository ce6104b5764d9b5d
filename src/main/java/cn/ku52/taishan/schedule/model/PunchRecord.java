/*
 * Records one staff punch, on-duty or off-duty as given by the TYPE constants, for a business date
 * string. Its timestamps are strings, unlike the long timestamps of the DTOs.
 */
package cn.ku52.taishan.schedule.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 员工打卡记录
 */
@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy.class)
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class PunchRecord {
    public final static int TYPE_ON_WORK = 10;
    public final static int TYPE_OFF_WORK = 20;

    private long id;
    private long userId;
    private long employeeId;
    /**
     * 10 上班打卡, 20 下班打卡
     */
    private int type;
    /**
     * 业务日期 yyyy-MM-dd
     */
    private String date;

    private String createdAt;
    private String updatedAt;
}
