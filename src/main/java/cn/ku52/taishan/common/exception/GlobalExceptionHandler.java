package cn.ku52.taishan.common.exception;

import cn.ku52.taishan.common.api.JsonResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 控制器未捕获的业务异常 (校验失败、数据不存在、无权限等) 以 JsonResult(false, message) 返回
 */
@RestControllerAdvice
public class GlobalExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(RuntimeException.class)
    public JsonResult<Object> handle(RuntimeException e) {
        log.warn("request failed: {}", e.toString());
        return new JsonResult<>(false, e.getMessage());
    }
}
