/*
 * Lombok generates getters, setters, equals/hashCode/toString, a builder and no-arg and all-args
 * constructors for this arrangement record, and Jackson reads and writes its fields under
 * snake_case names, so userId travels as user_id. Type codes step by 10 from 10 to 90,
 * TYPE_NAME_ALIAS gives each of the nine a display label, and the status codes are 10, 20 and 90.
 */
package cn.ku52.taishan.schedule.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.Map;

/**
 * 排钟记录
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ArrangeRecord {
    /**
     * 轮钟(轮钟类型：初始)
     */
    public static final int TYPE_INIT = 10;
    /**
     * 轮钟(轮钟类型：正常排钟轮过的次数)
     */
    public static final int TYPE_NORMAL = 20;
    /**
     * 轮钟(轮钟类型：手动加轮数)
     */
    public static final int TYPE_MANUAL_ADD = 30;
    /**
     * 轮钟(轮钟类型：手动减轮数)
     */
    public static final int TYPE_MANUAL_MINUS = 40;
    /**
     * 轮钟(轮钟类型：跳牌)
     */
    public static final int TYPE_JUMP = 50;
    /**
     * 轮钟(轮钟类型：点钟)
     */
    public static final int TYPE_CALL = 60;
    /**
     * 轮钟(轮钟类型：加钟)
     */
    public static final int TYPE_ADD = 70;
    /**
     * 轮钟(轮钟类型：加班)
     */
    public static final int TYPE_OVERTIME = 80;
    /**
     * 轮钟(轮钟类型：不轮过)
     */
    public static final int TYPE_NO = 90;
    /**
     * 轮钟(轮钟类型 别名)
     */
    public static final Map<Integer, String> TYPE_NAME_ALIAS = new HashMap<Integer, String>() {{
        // The double-brace initializer fills an anonymous HashMap subclass once at class load, and
        // get returns null for any code not put here.
        put(TYPE_INIT, "初始");
        put(TYPE_NORMAL, "正常轮钟(轮钟类型：正常排钟轮过的次数)");
        put(TYPE_MANUAL_ADD, "手动加轮数");
        put(TYPE_MANUAL_MINUS, "手动减轮数");
        put(TYPE_JUMP, "跳牌");
        put(TYPE_CALL, "点钟");
        put(TYPE_ADD, "加钟");
        put(TYPE_OVERTIME, "加班");
        put(TYPE_NO, "不轮过");
    }};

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

    private long id;
    /**
     * Serialized as user_id; the other camelCase fields follow the same rule, e.g. employee_id and
     * tag_id.
     */
    private long userId;
    private long employeeId;
    private String date;
    private long tagId;
    /**
     * Pairs with the TYPE_* codes above; TYPE_NAME_ALIAS.get(type) gives its label, e.g. 50 gives
     * 跳牌.
     */
    private int type;
    private int num;
    /**
     * A String, so it stays null on a built or deserialized record when no order is set.
     */
    private String appointOrderId;
    private int status;
    /**
     * Both timestamps are primitive longs and default to 0 when absent from JSON or the builder.
     */
    private long createdAt;
    private long updatedAt;
}
