/*
 * Read-only endpoints for the technician-room TV display. Each one scopes its query to the
 * authenticated operator's user id, delegates to AppointOrderService or AppointOrderRemarkService,
 * and wraps the result in JsonResult. Unlike the pad controller, none of them takes a lock.
 */
package cn.ku52.taishan.schedule.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.schedule.dto.AppointOrderChangeRoomRemarkDto;
import cn.ku52.taishan.schedule.dto.AppointOrderListFromFrontDto;
import cn.ku52.taishan.schedule.dto.AppointOrderListFromFrontSearch;
import cn.ku52.taishan.schedule.service.AppointOrderRemarkService;
import cn.ku52.taishan.schedule.service.AppointOrderService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "技师房")
@RestController
@RequestMapping("/app.php/tv/appoint-order")
public class AppointOrderTvController {
    @Autowired
    AppointOrderRemarkService appointOrderRemarkService;

    @Autowired
    AppointOrderService appointOrderService;

    @ApiOperation("收银获取待处理的安排数据")
    @Authorize({"gateway","operator"})
    @GetMapping("")
    public JsonResult<List<AppointOrderListFromFrontDto>> appointOrderTvList()
    {
        // Only user_id, type and limit are set, with type and limit fixed at 1 and 50; every other
        // builder field keeps its default.
        AppointOrderListFromFrontSearch request = AppointOrderListFromFrontSearch.builder().user_id(AuthContext.getOperator().getUserId()).
                type(1).limit(50).build();
        return new JsonResult(appointOrderService.listFromFront(request));
    }

    @ApiOperation("安排取消列表数据")
    @Authorize({"gateway","operator"})
    @GetMapping("/cancel-list")
    public JsonResult<List<Map<String,Object>>> appointOrderTvCancelList()
    {
        // Returns raw maps, so the field names come from the service and are not fixed by a DTO
        // here.
        return new JsonResult(appointOrderService.tvCancelList(AuthContext.getOperator().getUserId()));
    }

    @ApiOperation("待起钟的安排数据")
    @Authorize({"gateway","operator"})
    @GetMapping("/list-for-room")
    public JsonResult<List<Map<String, Object>>> appointOrderTvListForRoom()
    {
        return new JsonResult(appointOrderService.tvListForRoom(AuthContext.getOperator().getUserId()));
    }

    @ApiOperation("安排换房记录")
    @Authorize({"gateway","operator"})
    @GetMapping("/change-room-remark")
    public JsonResult<List<AppointOrderChangeRoomRemarkDto>> appointOrderTvChangeRoomRemark(){
        // Change-room history comes from the remark service rather than the order service.
        return new JsonResult(appointOrderRemarkService.tvChangeRoomRemark(AuthContext.getOperator().getUserId()));
    }

}
