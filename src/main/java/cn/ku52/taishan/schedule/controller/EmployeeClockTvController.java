/*
 * Serves the technician-room TV screen the employee clock data for the authenticated operator's
 * user id, read-only and without taking a lock.
 */
package cn.ku52.taishan.schedule.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.schedule.dto.EmployeeClockTvEmployeeDto;
import cn.ku52.taishan.schedule.service.EmployeeClockService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api("技师房")
@RestController
@RequestMapping("/app.php/tv/employee-clock")
public class EmployeeClockTvController {

    @Autowired
    EmployeeClockService employeeClockService;


    @ApiOperation("技师数据")
    @Authorize({"gateway", "operator"})
    @GetMapping("/employee")
    public JsonResult<List<EmployeeClockTvEmployeeDto>> employeeClockTvEmployee() {
        // The operator's user id is the only input passed to tvEmployee; the GET takes no request
        // parameters.
        return new JsonResult<>(employeeClockService.tvEmployee(AuthContext.getOperator().getUserId()));
    }
}
