/*
 * Integer codes for clock types and technician sex, each paired with a read-only map from code to
 * display label. Each map is a LinkedHashMap in an unmodifiable view, so iteration follows
 * insertion order (10, 20, 30, 40 and 1, 2, 3), and any put or remove on it throws
 * UnsupportedOperationException.
 */
package cn.ku52.taishan.basic;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * basic模块的公共常量
 */
public class BasicConstant {
    /**
     * 钟类型: 轮钟
     */
    public static final int CLOCK_TYPE_ROUND = 10;
    /**
     * 钟类型: 选钟
     */
    public static final int CLOCK_TYPE_SELECT = 20;
    /**
     * 钟类型: 加钟
     */
    public static final int CLOCK_TYPE_ADD = 30;
    /**
     * 钟类型: 点钟
     */
    public static final int CLOCK_TYPE_CALL = 40;
    /**
     * 钟类型 别名
     */
    public static final Map<Integer, String> CLOCK_TYPE_NAME_ALIAS = Collections.unmodifiableMap(new LinkedHashMap<Integer, String>() {{
        // The insertion order here is the order callers get when they iterate the map.
        put(CLOCK_TYPE_ROUND, "轮钟");
        put(CLOCK_TYPE_SELECT, "选钟");
        put(CLOCK_TYPE_ADD, "加钟");
        put(CLOCK_TYPE_CALL, "点钟");
    }});

    /**
     * 技师性别: 男
     */
    public static final int EMPLOYEE_SEX_MAN = 1;
    /**
     * 技师性别: 女
     */
    public static final int EMPLOYEE_SEX_WOMAN = 2;
    /**
     * 技师性别: 不限
     */
    public static final int EMPLOYEE_SEX_ALL = 3;
    /**
     * 技师性别 别名
     */
    public static final Map<Integer, String> EMPLOYEE_SEX_NAME_ALIAS = Collections.unmodifiableMap(new LinkedHashMap<Integer, String>() {{
        put(EMPLOYEE_SEX_MAN, "男");
        put(EMPLOYEE_SEX_WOMAN, "女");
        put(EMPLOYEE_SEX_ALL, "不限");
    }});

    /**
     * The private constructor leaves only the static members usable.
     */
    private BasicConstant() {
    }
}
