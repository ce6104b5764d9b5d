package cn.ku52.taishan.common.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 接口未捕获的异常统一返回 JsonResult(false, 异常信息)
 */
@RestControllerAdvice
public class GlobalExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(Exception.class)
    public JsonResult<Object> handle(Exception e) {
        log.warn("request failed: {}", e.getMessage());
        return new JsonResult<>(false, e.getMessage());
    }
}
