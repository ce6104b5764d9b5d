/*
 * Serves one GET endpoint that returns a list of key-value maps from EmployeeService.tvList for
 * the signed-in operator's user id, wrapped in a JsonResult.
 */
package cn.ku52.taishan.schedule.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.schedule.service.EmployeeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "收银模块-技师房")
@RestController
@RequestMapping("/app.php/tv/employee")
public class EmployeeTvController {

    @Autowired
    EmployeeService employeeService;

    @GetMapping("")
    @ApiOperation(value = "技师信息")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<Map<String, Object>>> employeeTv() {

        // No request parameters are read, so the caller's identity alone decides what list is
        // returned.
        return new JsonResult<>(employeeService.tvList(AuthContext.getOperator().getUserId()));
    }
}
