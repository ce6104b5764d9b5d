/*
 * Reply envelope used for replies from other services and for this service's own error replies: a
 * success flag, a message and a payload.
 */
package cn.ku52.taishan.common.api;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 接口统一返回结构
 */
@Data
@NoArgsConstructor
public class JsonResult<T> {
    private boolean success;
    private String message;
    private T data;

    /**
     * Shortcut for a success: success true and an empty, non-null message.
     */
    public JsonResult(T data) {
        this(true, "", data);
    }

    /**
     * Leaves data null, as the error replies here do.
     */
    public JsonResult(boolean success, String message) {
        this(success, message, null);
    }

    public JsonResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }
}
