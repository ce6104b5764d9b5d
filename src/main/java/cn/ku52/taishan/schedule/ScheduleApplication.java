/*
 * Boots the scheduling service as a Spring Boot application with scheduled tasks enabled. It scans
 * MyBatis mappers and components from both the shared common packages and this module, and Feign
 * clients from the basic and finance packages. It also serves a small /version endpoint.
 */
package cn.ku52.taishan.schedule;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@EnableScheduling
@SpringBootApplication
@MapperScan({
        "cn.ku52.taishan.common.mapper",
        "cn.ku52.taishan.schedule.mapper"
})
@ComponentScan(basePackages = {
        "cn.ku52.taishan.common",
        "cn.ku52.taishan.schedule"
})
@EnableFeignClients({
        "cn.ku52.taishan.basic",
        "cn.ku52.taishan.finance"
})
@RestController
public class ScheduleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ScheduleApplication.class, args);
    }

    @GetMapping("/version")
    public Map<String, String> version() {
        // LinkedHashMap keeps insertion order, so the JSON reply lists name, version and hostname
        // in that order.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("name", "schedule");
        map.put("version", "1.0.0");
        // Reads HOSTNAME from the process environment; if the variable is unset, the value is
        // null.
        map.put("hostname", System.getenv("HOSTNAME"));
        return map;
    }

}
