/*
 * Turns exceptions from controllers into JsonResult bodies with success false. The HTTP status
 * stays 200, so clients read the failure from the body.
 */
package cn.ku52.taishan.common.exception;

import cn.ku52.taishan.common.api.JsonResult;

import lombok.extern.slf4j.Slf4j;

import org.springframework.validation.BindException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 接口抛出的异常(校验不通过、数据不存在、业务检查失败)以 success=false 和异常信息返回
 */
@Slf4j
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(BindException.class)
    public JsonResult<Object> bindException(BindException e) {
        // Only the first validation error's default message is returned, so two invalid fields
        // give one message. With no errors listed, the exception's own message is used.
        String message = e.getAllErrors().isEmpty() ? e.getMessage() : e.getAllErrors().get(0).getDefaultMessage();
        return new JsonResult<>(false, message);
    }

    @ExceptionHandler(MissingServletRequestParameterException.class)
    public JsonResult<Object> missingParameter(MissingServletRequestParameterException e) {
        return new JsonResult<>(false, "参数不允许为空[" + e.getParameterName() + "]");
    }

    /**
     * Catches every other RuntimeException, including DataNotExistException and LockException, and
     * logs the stack trace at warn level.
     */
    @ExceptionHandler(RuntimeException.class)
    public JsonResult<Object> runtimeException(RuntimeException e) {
        log.warn("请求处理失败: {}", e.getMessage(), e);
        return new JsonResult<>(false, e.getMessage());
    }
}
