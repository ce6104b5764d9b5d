/*
 * Unchecked, so GlobalExceptionHandler returns its message as a success=false reply.
 */
package cn.ku52.taishan.common.exception;

/**
 * 数据不存在
 */
public class DataNotExistException extends RuntimeException {
    public DataNotExistException(String message) {
        super(message);
    }
}
