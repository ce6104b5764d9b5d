package cn.ku52.taishan.finance.client;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.finance.dto.ConsumeDto;
import cn.ku52.taishan.finance.dto.ConsumeNoEndDto;
import cn.ku52.taishan.finance.dto.EmployeeRemindInnerDto;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * finance模块(消费单、技师提醒、房间占用)内部接口
 */
@FeignClient(name = "finance", url = "${finance.url}")
public interface FinanceClient {

    /**
     * 消费单列表(按id)
     */
    @GetMapping("/app.php/interior-api/consume/find-list-by-ids")
    JsonResult<List<ConsumeDto>> consumeFindListByIds(@RequestParam("user_id") long userId, @RequestParam("ids") List<String> ids);

    /**
     * 技师未落钟的消费单
     */
    @GetMapping("/app.php/interior-api/consume/list-no-end-by-employee-id")
    JsonResult<List<ConsumeDto>> listNoEndByEmployeeId(@RequestParam("user_id") long userId, @RequestParam("employee_id") long employeeId);

    /**
     * 技师未落钟且服务未到时的消费单
     */
    @GetMapping("/app.php/interior-api/consume/list-no-end-by-employee-id-and-time")
    JsonResult<List<ConsumeDto>> listNoEndByEmployeeIdAndTime(@RequestParam("user_id") long userId, @RequestParam("employee_id") long employeeId);

    /**
     * 技师未落钟的消费明细(服务端工作详情)
     */
    @GetMapping("/app.php/interior-api/consume/list-no-end-consume-by-employee-id")
    JsonResult<List<ConsumeNoEndDto>> listNoEndConsumeByEmployeeId(@RequestParam("user_id") long userId, @RequestParam("employee_id") long employeeId);

    /**
     * 技师是否有未落钟的消费: 员工id => 是否有, 门店取请求头
     */
    @GetMapping("/app.php/interior-api/consume/list-no-end-consume-by-employee-ids")
    JsonResult<Map<Long, Boolean>> listNoEndConsumeByEmployeeIds(@RequestParam("employee_ids") List<Long> employeeIds);

    /**
     * 技师是否有未完成的消费
     */
    @GetMapping("/app.php/interior-api/consume/no-finish-by-employee-id")
    JsonResult<Boolean> noFinishConsumeByEmployeeId(@RequestParam("user_id") long userId, @RequestParam("employee_id") long employeeId);

    /**
     * 技师的消费落钟, 返回异动记录
     */
    @PostMapping("/app.php/interior-api/consume/finish-by-employee-id")
    JsonResult<List<Map<String, Object>>> consumeFinishByEmployeeId(@RequestParam("user_id") long userId, @RequestParam("employee_id") long employeeId);

    /**
     * 门店未完成的技师提醒
     */
    @GetMapping("/app.php/interior-api/employee-remind/find-not-finish-list-by-user-id")
    JsonResult<List<EmployeeRemindInnerDto>> employeeRemindFindNotFinishListByUserId(@RequestParam("user_id") long userId);

    /**
     * 取消房间占用, 返回异动记录
     */
    @PostMapping("/app.php/interior-api/room-occupy/cancel-by-room-ids")
    JsonResult<List<Map<String, Object>>> roomOccupyCancelByRoomIds(@RequestParam("user_id") long userId, @RequestParam("room_ids") List<Long> roomIds);
}
