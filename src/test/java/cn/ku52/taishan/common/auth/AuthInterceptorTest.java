/*
 * Checks that @Authorize placed on a controller class governs that class's handler methods. A
 * request whose X-Caller header is finance is stopped with a body naming the gateway-only rule,
 * and one whose header is gateway passes.
 */
package cn.ku52.taishan.common.auth;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.method.HandlerMethod;

class AuthInterceptorTest {

    /** a controller that names its roles on the class, as @Authorize's target allows */
    @Authorize("gateway")
    static class GatewayOnlyController {
        public void handle() {
        }
    }

    /**
     * Runs after every test, so nothing left in AuthContext reaches the next one.
     */
    @AfterEach
    void clear() {
        AuthContext.clear();
    }

    @Test
    void rolesOnTheClassHoldForItsMethods() throws Exception {
        // HandlerMethod wraps the bean and its method the way Spring MVC hands a handler to an
        // interceptor; handle itself carries no @Authorize.
        HandlerMethod handler = new HandlerMethod(new GatewayOnlyController(), "handle");
        MockHttpServletRequest fromService = new MockHttpServletRequest();
        fromService.addHeader("X-Caller", "finance");
        MockHttpServletResponse refused = new MockHttpServletResponse();
        assertThat(new AuthInterceptor().preHandle(fromService, refused, handler)).isFalse();
        assertThat(refused.getContentAsString()).contains("只允许经网关访问");

        MockHttpServletRequest viaGateway = new MockHttpServletRequest();
        viaGateway.addHeader("X-Caller", "gateway");
        assertThat(new AuthInterceptor().preHandle(viaGateway, new MockHttpServletResponse(), handler)).isTrue();
    }
}
