/*
 * Runs before each Spring MVC handler. It copies the gateway headers into AuthContext, looks up
 * @Authorize on the handler method or else on its class, and checks each listed role in order. The
 * first failing role stops the request and writes a success=false JsonResult as JSON; later roles
 * are not checked. afterCompletion clears AuthContext so that no thread-local value reaches the
 * next request.
 */
package cn.ku52.taishan.common.auth;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.util.JsonUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 从网关转发的请求头填充 AuthContext, 并校验 @Authorize
 */
@Component
public class AuthInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Filled before the HandlerMethod check, so every request, including one for a
        // non-controller handler, sees the header values.
        AuthContext.fromRequest(request.getHeader("X-Caller"), request.getHeader("X-User-Id"),
                request.getHeader("X-Employee-Id"), request.getHeader("X-Room-Id"));
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }
        Authorize authorize = ((HandlerMethod) handler).getMethodAnnotation(Authorize.class);
        // A method-level annotation wins outright; class-level roles are not merged in.
        if (authorize == null) {
            authorize = ((HandlerMethod) handler).getBeanType().getAnnotation(Authorize.class);
        }
        if (authorize == null) {
            return true;
        }
        // Example: @Authorize({"gateway", "operator"}) with X-Caller "gateway" but no
        // X-Employee-Id passes gateway, then fails on operator.
        for (String role : authorize.value()) {
            String reason = check(role);
            if (reason != null) {
                response.setContentType(MediaType.APPLICATION_JSON_VALUE);
                response.setCharacterEncoding("UTF-8");
                response.getWriter().write(JsonUtil.objToStr(new JsonResult<>(false, reason)));
                return false;
            }
        }
        return true;
    }

    private String check(String role) {
        String caller = AuthContext.getCaller();
        switch (role) {
            case "gateway":
                return "gateway".equals(caller) ? null : "只允许经网关访问";
            case "any-service":
                return caller != null && !caller.isEmpty() ? null : "只允许服务间访问";
            case "operator":
                try {
                    return AuthContext.getOperator() != null ? null : "缺少门店或员工信息";
                } catch (NumberFormatException e) {
                    return "门店或员工信息错误";
                }
            // An unknown role string rejects the request; it is not ignored.
            default:
                return "未知的访问角色: " + role;
        }
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        AuthContext.clear();
    }
}
