package cn.ku52.taishan.common.auth;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口访问要求: 列出的角色须全部满足
 * gateway: 经网关调用; any-service: 由任一服务调用; operator: 带门店ID与员工ID
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Authorize {
    // Names must match the cases in AuthInterceptor.check exactly; any other name always fails.
    String[] value();
}
