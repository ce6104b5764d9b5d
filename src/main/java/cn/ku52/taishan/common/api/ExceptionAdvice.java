package cn.ku52.taishan.common.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 接口中抛出的业务异常(如无权限)以统一返回结构答复: success 为 false, message 为异常信息
 */
@RestControllerAdvice
public class ExceptionAdvice {
    private static final Logger log = LoggerFactory.getLogger(ExceptionAdvice.class);

    @ExceptionHandler(RuntimeException.class)
    public JsonResult<Object> runtimeException(RuntimeException e) {
        log.error(e.getMessage(), e);
        return new JsonResult<>(false, e.getMessage());
    }
}
