package cn.ku52.taishan.basic.client;

import cn.ku52.taishan.basic.dto.DictionaryDto;
import cn.ku52.taishan.basic.dto.EmployeeDto;
import cn.ku52.taishan.basic.dto.EmployeeForAssignDto;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.EmployeeInfoListDto;
import cn.ku52.taishan.basic.dto.EmployeeInfoWithShiftDto;
import cn.ku52.taishan.basic.dto.EmployeeInnerDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.basic.dto.ShiftDto;
import cn.ku52.taishan.common.api.JsonResult;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * basic模块(员工、房间、项目、班次、字典)内部接口
 */
@FeignClient(name = "basic", url = "${basic.url}")
public interface BasicClient {

    /**
     * 门店id列表(定时任务逐店执行)
     */
    @GetMapping("/app.php/interior-api/user/find-ids")
    JsonResult<List<Long>> userFindIds();

    /**
     * 字典: 按id查一条(任意状态)
     */
    @GetMapping("/app.php/interior-api/dictionary/find-by-id")
    JsonResult<DictionaryDto> dictionaryFindById(@RequestParam("user_id") long userId, @RequestParam("id") long id);

    /**
     * 字典: 门店某一配置类型的值
     */
    @GetMapping("/app.php/interior-api/dictionary/find-by-type-id-and-user-id")
    JsonResult<String> dictionaryFindByTypeIdAndUserId(@RequestParam("user_id") long userId, @RequestParam("type_id") long typeId);

    /**
     * 字典: id => 值(仅正常状态)
     */
    @GetMapping("/app.php/interior-api/dictionary/find-normal-values-by-ids")
    JsonResult<Map<Long, String>> dictionaryFindNormalValuesByIds(@RequestParam("user_id") long userId, @RequestParam("ids") List<Long> ids);

    /**
     * 字典: id => 值(任意状态)
     */
    @GetMapping("/app.php/interior-api/dictionary/find-values-by-ids")
    JsonResult<Map<Long, String>> dictionaryFindValuesByIds(@RequestParam("user_id") long userId, @RequestParam("ids") List<Long> ids);

    /**
     * 员工账号列表
     */
    @GetMapping("/app.php/interior-api/employee/find-list-by-ids")
    JsonResult<List<EmployeeInnerDto>> employeeFindListByIds(@RequestParam("user_id") long userId, @RequestParam("employee_ids") List<Long> employeeIds);

    /**
     * 员工手机号
     */
    @GetMapping("/app.php/interior-api/employee/get-mobile-by-employee-id")
    JsonResult<String> getMobileByEmployeeId(@RequestParam("user_id") long userId, @RequestParam("employee_id") long employeeId);

    /**
     * 门店技师列表(电视端)
     */
    @GetMapping("/app.php/interior-api/employee/list")
    JsonResult<List<EmployeeDto>> listEmployee(@RequestParam("user_id") long userId);

    /**
     * 技师标签(服务端待接单分组)
     */
    @GetMapping("/app.php/interior-api/employee/pad-tag")
    JsonResult<List<Map<String, Object>>> employeePadTag();

    /**
     * 跟牌排钟: 可分配的技师
     */
    @GetMapping("/app.php/interior-api/employee/find-with-tag-clock")
    JsonResult<List<EmployeeForAssignDto>> findEmployeeWithTagClock(@RequestParam("user_id") long userId,
                                                                  @RequestParam("tag_id") long tagId,
                                                                  @RequestParam("employee_ids") List<Long> employeeIds,
                                                                  @RequestParam("sex") int sex,
                                                                  @RequestParam(value = "shift_ids", required = false) List<Long> shiftIds,
                                                                  @RequestParam("now_shift") long nowShift);

    /**
     * 钟序排钟: 可分配的技师
     */
    @GetMapping("/app.php/interior-api/employee/find-with-no-tag-clock")
    JsonResult<List<EmployeeForAssignDto>> findEmployeeWithNoTagClock(@RequestParam("user_id") long userId,
                                                                    @RequestParam("tag_id") long tagId,
                                                                    @RequestParam("employee_ids") List<Long> employeeIds,
                                                                    @RequestParam("sex") int sex,
                                                                    @RequestParam(value = "shift_ids", required = false) List<Long> shiftIds,
                                                                    @RequestParam("now_shift") long nowShift);

    /**
     * 技师信息(按员工id)
     */
    @GetMapping("/app.php/interior-api/employee-info/find-list-by-employee-ids-and-user-id")
    JsonResult<List<EmployeeInfoDto>> employeeInfoFindListByEmployeeIdsAndUserId(@RequestParam("user_id") long userId, @RequestParam("employee_ids") List<Long> employeeIds);

    /**
     * 门店全部技师信息
     */
    @GetMapping("/app.php/interior-api/employee-info/find-list-by-user-id")
    JsonResult<List<EmployeeInfoDto>> employeeInfoFindListByUserId(@RequestParam("user_id") long userId);

    /**
     * 门店全部技师信息(含标签、班次明细)
     */
    @GetMapping("/app.php/interior-api/employee-info/find-employee-list-by-user-id")
    JsonResult<List<EmployeeInfoListDto>> employeeInfoFindEmployeeListByUserId(@RequestParam("user_id") long userId);

    /**
     * 技师信息(按工号)
     */
    @GetMapping("/app.php/interior-api/employee-info/find-one-by-number")
    JsonResult<EmployeeInfoDto> employeeInfoFindOneByNumber(@RequestParam("user_id") long userId, @RequestParam("number") String number);

    /**
     * 技师信息及其班次时间
     */
    @GetMapping("/app.php/interior-api/employee-info/find-with-shift-by-employee-id")
    JsonResult<EmployeeInfoWithShiftDto> employeeInfoFindWithShiftByEmployeeId(@RequestParam("user_id") long userId, @RequestParam("employee_id") long employeeId);

    /**
     * 技师信息(含标签), 门店取请求头
     */
    @GetMapping("/app.php/interior-api/employee-info/find-with-tag-list-by-employee-ids")
    JsonResult<List<EmployeeInfoDto>> employeeInfoFindWithTagListByEmployeeIds(@RequestParam("employee_ids") List<Long> employeeIds);

    /**
     * 技师暂停, 返回异动记录
     */
    @PostMapping("/app.php/interior-api/employee-info/suspend-by-id")
    JsonResult<Map<String, Object>> employeeInfoSuspendById(@RequestParam("employee_id") long employeeId, @RequestParam("time") long time);

    /**
     * 技师恢复, 返回异动记录
     */
    @PostMapping("/app.php/interior-api/employee-info/recover-by-id")
    JsonResult<Map<String, Object>> employeeInfoRecoverById(@RequestParam("employee_id") long employeeId, @RequestParam("time") long time);

    /**
     * 项目列表(任意状态)
     */
    @GetMapping("/app.php/interior-api/project/find-list-by-ids")
    JsonResult<List<ProjectDto>> projectFindListByIds(@RequestParam("user_id") long userId, @RequestParam("project_ids") List<Long> projectIds);

    /**
     * 项目列表(仅正常状态)
     */
    @GetMapping("/app.php/interior-api/project/find-normal-list-by-ids-and-user-id")
    JsonResult<List<ProjectDto>> projectFindNormalListByIdsAndUserId(@RequestParam("user_id") long userId, @RequestParam("project_ids") List<Long> projectIds);

    /**
     * 项目的轮次(钟)类型
     */
    @GetMapping("/app.php/interior-api/project/clock-for-project-ids")
    JsonResult<Long> projectClockForProjectIds(@RequestParam("user_id") long userId, @RequestParam("project_ids") List<Long> projectIds);

    /**
     * 技师可服务的项目id
     */
    @GetMapping("/app.php/interior-api/project-employee/find-by-employee-id")
    JsonResult<List<Long>> projectEmployeeFindByEmployeeId(@RequestParam("user_id") long userId, @RequestParam("employee_id") long employeeId);

    /**
     * 房间列表(任意状态)
     */
    @GetMapping("/app.php/interior-api/room/find-list-by-ids")
    JsonResult<List<RoomInnerDto>> roomFindListByIds(@RequestParam("user_id") long userId, @RequestParam("room_ids") List<Long> roomIds);

    /**
     * 房间列表(仅正常状态)
     */
    @GetMapping("/app.php/interior-api/room/find-normal-list-by-ids-and-user-id")
    JsonResult<List<RoomInnerDto>> roomFindNormalListByIdsAndUserId(@RequestParam("user_id") long userId, @RequestParam("room_ids") List<Long> roomIds);

    /**
     * 一个正常状态的房间
     */
    @GetMapping("/app.php/interior-api/room/find-one-normal-by-id")
    JsonResult<RoomInnerDto> roomFindOneNormalById(@RequestParam("user_id") long userId, @RequestParam("room_id") long roomId);

    /**
     * 班次列表
     */
    @GetMapping("/app.php/interior-api/shift/find-list-by-ids")
    JsonResult<List<ShiftDto>> shiftFindListByIds(@RequestParam("user_id") long userId, @RequestParam("shift_ids") List<Long> shiftIds);

    /**
     * 此刻值班的正常班次
     */
    @GetMapping("/app.php/interior-api/shift/find-normal-list-by-time")
    JsonResult<List<ShiftDto>> shiftFindNormalListByTime(@RequestParam("user_id") long userId, @RequestParam("time") long time);
}
