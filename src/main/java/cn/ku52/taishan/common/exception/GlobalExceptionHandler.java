package cn.ku52.taishan.common.exception;

import cn.ku52.taishan.common.api.JsonResult;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.BindException;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 接口抛出的异常统一返回 JsonResult(false, 异常信息)
 */
@RestControllerAdvice
public class GlobalExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(BindException.class)
    public JsonResult<Object> bind(BindException e) {
        ObjectError error = e.getAllErrors().isEmpty() ? null : e.getAllErrors().get(0);
        return new JsonResult<>(false, error == null ? e.getMessage() : error.getDefaultMessage());
    }

    @ExceptionHandler(RuntimeException.class)
    public JsonResult<Object> runtime(RuntimeException e) {
        // the service's own checks throw these with their message; anything else is unexpected
        if (e.getClass() != RuntimeException.class && !(e instanceof ValidationException)
                && !(e instanceof DataNotExistException)) {
            log.warn(e.getMessage(), e);
        }
        return new JsonResult<>(false, e.getMessage());
    }
}
