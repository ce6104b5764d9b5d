package cn.ku52.taishan.common.api;

import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 控制器未捕获的业务异常与参数校验失败: 以 JsonResult(false, 异常信息) 答复
 */
@RestControllerAdvice
public class JsonResultExceptionHandler {

    @ExceptionHandler(RuntimeException.class)
    public JsonResult<Object> runtimeException(RuntimeException e) {
        return new JsonResult<>(false, e.getMessage());
    }

    @ExceptionHandler(BindException.class)
    public JsonResult<Object> bindException(BindException e) {
        return new JsonResult<>(false, e.getAllErrors().get(0).getDefaultMessage());
    }
}
