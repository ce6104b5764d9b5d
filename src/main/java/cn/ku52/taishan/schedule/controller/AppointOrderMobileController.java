/*
 * Registers a REST controller at the mobile-app appoint-order path under the same Swagger tag; it
 * declares no handler methods.
 */
package cn.ku52.taishan.schedule.controller;

import io.swagger.annotations.Api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "排钟模块")
@RestController
@RequestMapping("/app.php/mobile-app/appoint-order")
public class AppointOrderMobileController {


}
