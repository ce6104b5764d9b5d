/*
 * Thrown by LockService.acquire on timeout or on interruption while waiting.
 */
package cn.ku52.taishan.common.lock;

/**
 * 等待超时仍未取得锁
 */
public class LockException extends RuntimeException {
    public LockException(String message) {
        super(message);
    }
}
