/*
 * Asks the gate service whether an employee holds a permission task. It uses a plain RestTemplate,
 * not Feign, so FeignAuthInterceptor adds none of its headers here.
 */
package cn.ku52.taishan.common.service;

import cn.ku52.taishan.common.api.JsonResult;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * 权限(gate)服务: 员工是否拥有某项权限
 */
@Service
public class GateService {
    @Value("${gate.url}")
    String gateUrl;

    private final RestTemplate restTemplate = new RestTemplate();

    public boolean task(long employeeId, long taskId) {
        JsonResult<Boolean> res = restTemplate.exchange(
                gateUrl + "/app.php/interior-api/task/check?employee_id={employeeId}&task_id={taskId}",
                HttpMethod.GET, null, new ParameterizedTypeReference<JsonResult<Boolean>>() {
                }, employeeId, taskId).getBody();
        // An unsuccessful reply, an empty body or null data all count as no permission. HTTP error
        // statuses still throw from exchange.
        return res != null && res.isSuccess() && Boolean.TRUE.equals(res.getData());
    }
}
