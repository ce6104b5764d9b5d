/*
 * Each value lives in a ThreadLocal, so only the thread handling the current request sees it, and
 * AuthInterceptor.afterCompletion must clear it before the pooled thread is reused. Header values
 * and code-set overrides sit in separate slots, so an override never loses the header value, and
 * getUserId/getEmployeeId read the override first and the header second. getOperator combines both
 * ids into an Operator for the permission checks.
 */
package cn.ku52.taishan.common.auth;

/**
 * 当前请求的身份信息(由网关转发的请求头填充, 请求结束后清除)
 * 代码在调用其他服务前 set 的门店ID、员工ID优先于请求头的值, remove 后恢复为请求头的值
 */
public class AuthContext {
    private static final ThreadLocal<String> CALLER = new ThreadLocal<>();
    private static final ThreadLocal<String> REQUEST_USER_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> REQUEST_EMPLOYEE_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> USER_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> EMPLOYEE_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> ROOM_ID = new ThreadLocal<>();

    /**
     * 由请求头填充
     */
    public static void fromRequest(String caller, String userId, String employeeId, String roomId) {
        CALLER.set(caller);
        REQUEST_USER_ID.set(userId);
        REQUEST_EMPLOYEE_ID.set(employeeId);
        ROOM_ID.set(roomId);
    }

    public static String getCaller() {
        return CALLER.get();
    }

    public static String getUserId() {
        return USER_ID.get() != null ? USER_ID.get() : REQUEST_USER_ID.get();
    }

    public static void setUserId(String userId) {
        USER_ID.set(userId);
    }

    /**
     * Drops only the override, so the next getUserId returns the header value again. Until then,
     * FeignAuthInterceptor sends the override on every outgoing call made from this thread.
     */
    public static void removeUserId() {
        USER_ID.remove();
    }

    public static String getEmployeeId() {
        return EMPLOYEE_ID.get() != null ? EMPLOYEE_ID.get() : REQUEST_EMPLOYEE_ID.get();
    }

    public static void setEmployeeId(String employeeId) {
        EMPLOYEE_ID.set(employeeId);
    }

    public static void removeEmployeeId() {
        EMPLOYEE_ID.remove();
    }

    public static String getRoomId() {
        return ROOM_ID.get();
    }

    /**
     * 操作人, 门店ID或员工ID缺失时为 null
     */
    public static Operator getOperator() {
        String userId = getUserId();
        String employeeId = getEmployeeId();
        // Empty strings count as missing: an X-User-Id header that is present but blank still
        // returns null here.
        if (userId == null || userId.isEmpty() || employeeId == null || employeeId.isEmpty()) {
            return null;
        }
        // Long.parseLong throws NumberFormatException for a non-numeric id such as "abc";
        // AuthInterceptor.check turns that into an error message.
        return new Operator(Long.parseLong(userId), Long.parseLong(employeeId));
    }

    public static void clear() {
        CALLER.remove();
        REQUEST_USER_ID.remove();
        REQUEST_EMPLOYEE_ID.remove();
        USER_ID.remove();
        EMPLOYEE_ID.remove();
        ROOM_ID.remove();
    }
}
