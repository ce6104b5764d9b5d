/*
 * Lombok gives this clock record accessors, a builder and both constructors, and Jackson maps its
 * fields to snake_case names such as clock_type and appoint_order_id. It carries the same status
 * codes as the arrangement record, plus its own two type codes.
 */
package cn.ku52.taishan.schedule.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ClockRecord {
    /**
     * 有效
     */
    public static final int STATUS_NORMAL = 10;
    /**
     * 无效
     */
    public static final int STATUS_INVALID = 20;
    /**
     * 删除
     */
    public static final int STATUS_DELETE = 90;

    /**
     * 钟类型 10 系统
     */
    public static final int TYPE_SYSTEM = 10;
    /**
     * 钟类型 20 人工
     */
    public static final int TYPE_PERSON = 20;

    private long id;
    private long userId;
    /**
     * Declared long, so the int TYPE_SYSTEM or TYPE_PERSON codes widen when assigned or compared
     * here.
     */
    private long clockType;
    private long employeeId;
    private String date;
    private int type;
    private long tagId;
    private int num;
    /**
     * Primitive int, so a record without it has sort 0.
     */
    private int sort;
    private String appointOrderId;
    private int status;
    private long createdAt;
    private long updatedAt;
}
