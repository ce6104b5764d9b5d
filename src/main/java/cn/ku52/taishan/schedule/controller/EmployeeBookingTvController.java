/*
 * Serves the technician-room TV screen a read-only list of current bookings for the authenticated
 * operator's user id, without taking a lock.
 */
package cn.ku52.taishan.schedule.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.schedule.dto.EmployeeBookingTvNowDto;
import cn.ku52.taishan.schedule.service.EmployeeBookingService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api("预约")
@RestController
@RequestMapping("/app.php/tv/booking")
public class EmployeeBookingTvController {

    @Autowired
    EmployeeBookingService employeeBookingService;


    @ApiOperation("技师房的 预约数据")
    @Authorize({"gateway", "operator"})
    @GetMapping("/now")
    public JsonResult<List<EmployeeBookingTvNowDto>> employeeBookingTvNow() {
        // The operator's user id is the only input; the GET request carries no parameters.
        return new JsonResult<>(employeeBookingService.tvNow(AuthContext.getOperator().getUserId()));
    }
}
