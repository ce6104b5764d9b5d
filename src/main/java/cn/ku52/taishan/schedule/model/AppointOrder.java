/*
 * Lombok-generated data class for an appointment order, holding room, employee, timing, status,
 * cancellation and ordering fields, alongside integer code constants and maps that pair some of
 * those codes with display labels. Jackson reads and writes its properties in snake_case. It can
 * be built through the builder, the all-args constructor or the no-args constructor.
 */
package cn.ku52.taishan.schedule.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AppointOrder {

    /**
     * Codes step by ten and are the keys of STATUS_NAME_ALIAS.
     */
    public static final int STATUS_PENDING = 10;
    public static final int STATUS_CONFIRM = 20;
    public static final int STATUS_CANCEL = 30;
    public static final int STATUS_DELETE = 90;
    public static final int TYPE_SPECIFY_MANUALLY = 10;
    public static final int TYPE_ARRANGE_AUTO = 20;

    /**
     * An anonymous HashMap subclass filled by its instance initializer; looking up a code outside
     * the four keys returns null.
     */
    public static final Map<Integer, String> STATUS_NAME_ALIAS = new HashMap<Integer, String>() {
        {
            put(STATUS_PENDING, "待处理");
            put(STATUS_CONFIRM, "服务");
            put(STATUS_CANCEL, "取消");
            put(STATUS_DELETE, "删除");
        }
    };

    public static final int CANCEL_SOURCE_PC = 10;
    public static final int CANCEL_SOURCE_PAD = 20;
    public static final int CANCEL_SOURCE_DEVICE = 30;
    public static final int CANCEL_SOURCE_CHANGE_EMPLOYEE = 60;
    /**
     * Keyed by the four cancel source codes above; code 40 has no constant here.
     */
    public static final Map<Integer, String> CANCEL_SOURCE_ALIAS = new HashMap<Integer, String>() {
        {
            put(CANCEL_SOURCE_PC, "前台PC");
            put(CANCEL_SOURCE_PAD, "智客");
            put(CANCEL_SOURCE_DEVICE, "上钟器");
            put(CANCEL_SOURCE_CHANGE_EMPLOYEE, "更换技师");
        }
    };

    /**
     * Unlike status and cancel source, these creation codes have no label map.
     */
    public static final int CREATE_SOURCE_PC = 10;
    public static final int CREATE_SOURCE_SERVICE_PAD = 20;
    public static final int CREATE_SOURCE_DEVICE_SELL = 30;
    public static final int CREATE_SOURCE_DEVICE_EMPLOYEE = 40;

    /**
     * A 1/0 flag pair with labels in EMPLOYEE_BACK_NAME_ALIAS.
     */
    public static final int EMPLOYEE_BACK_YES = 1;
    public static final int EMPLOYEE_BACK_NO = 0;
    public static final Map<Integer, String> EMPLOYEE_BACK_NAME_ALIAS = new HashMap<Integer,String>() {
        {
            put(EMPLOYEE_BACK_YES, "打回原位");
            put(EMPLOYEE_BACK_NO, "不打回原位");
        }
    };

    private String id;
    private String batchId;
    /**
     * Primitive fields default to 0 when left unset by the builder or the no-args constructor, or
     * when absent from JSON.
     */
    private long userId;
    private long roomId;
    private String roomNumber;
    private String roomName;

    private int type;
    private long employeeTagId;
    private int employeeSex;
    private long employeeId;
    private String employeeNumber;
    private String employeeName;

    private int clockType;
    private String projectContent;

    private String remark;

    private long source;
    private long serviceTime;

    private int status;
    private long operator;
    private long sellEmployeeId;
    private long createdAt;
    private long updatedAt;

    private long employeeTime;
    private int createSource;
    private long cancelEmployeeId;
    private int cancelSource;
    private long cancelPosition;

    private int man;
    private int woman;

    private int sort;
    private BigInteger appointSort;
    private long version;
}
