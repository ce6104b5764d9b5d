/*
 * Adds identity headers to each outgoing Feign request. X-Caller is always "schedule", while
 * X-User-Id and X-Employee-Id come from AuthContext, overrides first, and are left off when null.
 */
package cn.ku52.taishan.common.auth;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.stereotype.Component;

/**
 * 服务间调用时带上当前门店ID、员工ID与调用方名称
 */
@Component
public class FeignAuthInterceptor implements RequestInterceptor {

    @Override
    public void apply(RequestTemplate template) {
        template.header("X-Caller", "schedule");
        if (AuthContext.getUserId() != null) {
            template.header("X-User-Id", AuthContext.getUserId());
        }
        if (AuthContext.getEmployeeId() != null) {
            template.header("X-Employee-Id", AuthContext.getEmployeeId());
        }
    }
}
