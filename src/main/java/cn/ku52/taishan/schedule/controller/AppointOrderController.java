/*
 * Exposes the front-desk scheduling endpoints: list queries, hint queries, and write actions that
 * create, reassign, reorder, move and cancel appoint orders. Every handler reads the current
 * operator from AuthContext and hands the real work to AppointOrderService. Write handlers share
 * one pattern: build a per-user lock key, acquire it through LockService, check a gate permission
 * task where required, call the service, and release the lock in finally. After create-by-room and
 * auto-create, AssignService.run is called for the same user, and its failures are ignored.
 */
package cn.ku52.taishan.schedule.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.schedule.dto.AppointOrderHandEmployeeDto;
import cn.ku52.taishan.schedule.dto.AppointOrderList;
import cn.ku52.taishan.schedule.dto.AppointOrderListFromFrontDto;
import cn.ku52.taishan.schedule.dto.AppointOrderListFromFrontSearch;
import cn.ku52.taishan.schedule.dto.AppointOrderSearch;
import cn.ku52.taishan.schedule.dto.OrderInfoForCreateByRoomDto;
import cn.ku52.taishan.schedule.model.AppointOrder;
import cn.ku52.taishan.schedule.service.AppointOrderService;
import cn.ku52.taishan.schedule.service.AssignService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.validation.Valid;
import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * All locked handlers build their key with AppointOrderService.lockKey from the same user id, so
 * write requests from one user contend for a single lock.
 */
@Api(tags = "排钟模块")
@RestController
@RequestMapping("/app.php/front-api/appoint-order")
public class AppointOrderController {

    @Autowired
    AppointOrderService appointOrderService;

    @Autowired
    AssignService assignService;

    @Autowired
    GateService gateService;

    /**
     * Each locked handler acquires a lock id here and releases it in its finally block.
     */
    @Resource
    LockService lockService;

    @ApiOperation("收银获取待处理的安排数据")
    @Authorize({"gateway", "operator"})
    @GetMapping("/list-from-front")
    public JsonResult<List<AppointOrderListFromFrontDto>> appointOrderListFromFront(@SpringQueryMap @Valid AppointOrderListFromFrontSearch request) {
        // Overwrites any user_id sent in the query with the operator's own, so the listing is
        // scoped to the authenticated user.
        request.setUser_id(AuthContext.getOperator().getUserId());
        return new JsonResult<>(appointOrderService.listFromFront(request));
    }

    @GetMapping("")
    @ApiOperation("获取排钟数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<AppointOrderList> appointOrderList(@SpringQueryMap @Valid AppointOrderSearch request) {
        // The search object receives the operator before pageList runs, so the query carries the
        // operator's context.
        request.initParams(AuthContext.getOperator());
        return new JsonResult<>(appointOrderService.pageList(request));
    }

    /**
     * 按房间排钟，根据房间、技师，添加助教或者第三技师
     *
     * @param room_id 房间ID
     * @param data    是个json数组，数组结构如下
     *                room_id            int    房间ID
     *                technician_id    int    技师小组ID
     *                workcode            int            代表技师小组中的clock_id
     *                hours                int            安排的钟数
     *                source            int            技师分配的来源。1：我的安排；2：推荐技师
     *                assistant_info    array       这是个数组，可以为空，包含多个助教信息
     *                    - id    int    技师ID
     *                third_info        object  可以为空，如果无第三技师，就为{}
     *                    technician_id            int    技师ID
     *                    workcode                    string        小号
     *                    sp_id                        int            技师项目套餐ID
     *                    hours                        decimal(12, 3)    钟数
     *                is_third_change_service_pawn    int    是否安排第三技师换项目，默认0，不换项目。1：安排第三技 师换项目服务（自动将技师设置到标牌管理中——少消牌）
     */
    @PostMapping("/create-by-room")
    @ApiOperation("房间安排")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> appointOrderCreateByRoom(@RequestParam int room_id, @RequestParam String data) {
        // Starts at 0 so the finally block has a value to pass to release even when acquire throws
        // before assigning it.
        long lockId = 0;
        // This runs outside the try, so a user id that does not parse as a long throws
        // NumberFormatException without reaching the catch blocks or the finally.
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            // A LockException thrown here is answered by the catch below with the 'too frequent'
            // message instead of an error.
            lockId = lockService.acquire(key, 30, 5000);
            // Validation happens only after the lock is taken; room_id 0 or negative is refused
            // with a failed result.
            if (room_id <= 0) {
                return new JsonResult<>(false, "房间ID不合法", null);
            }
            if (StringUtils.isEmpty(data)) {
                return new JsonResult<>(false, "data不允许为空", null);
            }
            // The operator's employee must hold gate task 121019, the same task checked by create
            // and auto-create.
            boolean task = this.gateService.task(AuthContext.getOperator().getEmployeeId(), 121019L);
            if (!task) {
                throw new RuntimeException("您没有排钟的权限");
            }
            appointOrderService.createByRoom(AuthContext.getOperator(), room_id, data);
            // Automatic assignment runs after the room order has been saved; its failure is only
            // printed, so the request still reports success.
            try {
                assignService.run(AuthContext.getOperator().getUserId());
            } catch (Exception e) {
                System.out.println("自动安排技师报错:" + e.getMessage());
            }
            return new JsonResult<>(true, "", "操作成功");

        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } catch (Exception e) {
            e.printStackTrace();
            return new JsonResult<>(false, e.getMessage(), null);
        } finally {
            // Runs on every exit path, including the early validation returns.
            lockService.release(lockId);
        }
    }

    /**
     * Unlike create-by-room, this handler takes no lock and has no catch. Exceptions from the
     * permission check or the service therefore leave the method.
     */
    @PostMapping("/info-for-create-by-room")
    @ApiOperation("房间排钟提示技师数据")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<OrderInfoForCreateByRoomDto>> appointOrderInfoForCreateByRoom(@RequestParam int room_id, @RequestParam String data) {

        if (StringUtils.isEmpty(room_id)) {
            return new JsonResult<>(false, "房间ID不允许为空", null);
        }
        if (StringUtils.isEmpty(data)) {
            return new JsonResult<>(false, "data不允许为空", null);
        }

        // The same gate task as the room create is checked before the service builds the hint
        // list.
        boolean task = this.gateService.task(AuthContext.getOperator().getEmployeeId(), 121019L);
        if (!task) {
            throw new RuntimeException("您没有排钟的权限");
        }

        return new JsonResult<List<OrderInfoForCreateByRoomDto>>(appointOrderService.infoForCreateByRoom(AuthContext.getOperator(), room_id, data));
    }


    @PostMapping("/change-employee")
    @ApiOperation("更换技师")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> appointOrderChangeEmployee(@RequestParam String id) {
        long lockId = 0;
        // The lock key comes from the same user id as the other write endpoints.
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Service errors are returned as a failed result from inside the try, and the finally
            // still releases the lock.
            try {
                appointOrderService.changeEmployee(AuthContext.getOperator(), id, "appoint_order:change_employee_pc");
            } catch (Exception e) {
                return new JsonResult<>(false, e.getMessage(), null);
            }

            return new JsonResult<String>(true, "", "更换技师成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * @param data 是个json数组，数组结构如下
     *             [{
     *             "room_id":1,		房间ID
     *             "clock_no":3,	小号
     *             "technician_id":"fd60ed7c-a096-4bf0-4d51-b93784b89998",	技师ID
     *             "hours":"1",		钟数
     *             "remark":"备注",	排钟备注
     *             "date":"2019-12-10 16:00:00",	日期
     *             "source":1,		技师分配的来源。1：我的安排；2：推荐技师
     *             }
     *             ]
     */
    @PostMapping("/create")
    @ApiOperation("创建 手动安排技师")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> appointOrderCreate(@RequestParam String data) {
        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // An empty data string throws ValidationException. This method catches only
            // LockException, so that exception and the permission refusal below propagate out of
            // the handler, while the lock is still released in finally.
            if (StringUtils.isEmpty(data)) {
                throw new ValidationException("data不允许为空");
            }
            boolean task = this.gateService.task(AuthContext.getOperator().getEmployeeId(), 121019L);
            if (!task) {
                throw new RuntimeException("您没有排钟的权限");
            }
            String result;
            // Only failures from the service call are converted here into a failed JsonResult with
            // the exception message.
            try {
                result = appointOrderService.create(AuthContext.getOperator(), data);
            } catch (Exception e) {
                return new JsonResult<String>(false, e.getMessage(), null);
            }

            // On success, the string returned by the service is sent as the data, with 保存成功 as the
            // message.
            return new JsonResult<String>(true, "保存成功", result);
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * @param data 是个json数组，数组结构如下
     *             [{
     *             "room_id":1,		房间ID
     *             "clock_no":3,	小号
     *             "technician_id":"fd60ed7c-a096-4bf0-4d51-b93784b89998",	技师ID
     *             "hours":"1",		钟数
     *             "remark":"备注",	排钟备注
     *             "date":"2019-12-10 16:00:00",	日期
     *             "source":1,		技师分配的来源。1：我的安排；2：推荐技师
     *             }
     *             ]
     */

    @PostMapping("/auto-create")
    @ApiOperation("创建 程序自动安排技师")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> appointOrderAutoCreate(@RequestParam String data) {
        long lockId = 0;
        String key = appointOrderService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // The data string goes to autoCreate after only the permission check; no emptiness
            // test is made here.
            boolean task = this.gateService.task(AuthContext.getOperator().getEmployeeId(), 121019L);
            if (!task) {
                throw new RuntimeException("您没有排钟的权限");
            }
            String result;
            try {
                result = appointOrderService.autoCreate(AuthContext.getOperator(), data);
            } catch (Exception e) {
                return new JsonResult<String>(false, e.getMessage(), null);
            }
            // As with create-by-room, assignment errors are printed and swallowed, so the
            // auto-created result is still returned.
            try {
                assignService.run(AuthContext.getOperator().getUserId());
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("自动安排技师报错:" + e.getMessage());
            }
            // Uses the single-argument JsonResult constructor, with the service's result string as
            // the data.
            return new JsonResult<String>(result);
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    /**
     * 排钟技师列表手动指定
     *
     * @param data 是个json数组，数组结构如下
     *             dateRange    string                开始结束时间，例如：18:00-18:59 必填参数
     *             is_match_gear    int                是否按档期匹配（1-是 0-否）,默认1
     *             room_type_id    int                房间类型ID，默认1
     *             room_id            int            房间ID，配合room_type_id：当id为-1时 自动安排技师不匹配 .  room_id可以不填，不要填-1
     *             project_id        int                选择项目套餐ID，不选时可为0或不填
     *             technician_id    string/array    技师ID，可填指定id，为0或者数组时为备选技师
     *             slot_type        int                钟种，0-轻 1-钟 2-烟，排钟为1
     *             hours            string/array    钟时，可填指定钟时数值，为0或者数组为备选项
     *             linedate        string            排钟日期。例如：2019-06-06
     *             exclude_here    int                是否需要排除技师已在此钟。1：是，默认0：否
     *             exclude        string/array    技师黑名单
     *             contain        string/array    技师白名单，为0时为技师组中排除此项
     *             filter            int                过滤选项，默认0，查询所有，空牌少牌可 根据工牌类型判断，
     *                 1. 1：显示空牌技师
     *                 2. 2：显示少牌技师
     *                 3. 3：显示新旧工牌
     *                 4. 4：显示新牌
     *                 5. 5：显示旧牌
     *             is_third_change_service_pawn    int            是否安排第三技师换项目，默认0，不换项目。1：安排第三技 师换项目服务（自动将技师设置到标牌管理中——少消牌）
     *             hot_clock_num    int                技师指定钟钟线，大于此钟钟线的技师替换此时的紧锁状态，0：为忽略不过滤
     */
    @PostMapping("/handle-employee")
    @ApiOperation("安排提示技师")
    @Authorize({"gateway", "operator"})
    public JsonResult<List<AppointOrderHandEmployeeDto>> appointOrderHandEmployee(@RequestParam String data) {
        // This is the only check the controller makes on data; the JSON fields described above are
        // parsed by the service. The handler takes no lock and checks no gate permission.
        if (StringUtils.isEmpty(data)) {
            return new JsonResult<>(false, "data不允许为空", null);
        }
        return new JsonResult<>(appointOrderService.handEmployee(AuthContext.getOperator(), data));
    }


    @PostMapping("/top-by-room")
    @ApiOperation("房间置顶")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> appointOrderTopByRoom(@RequestParam Long roomId) {

        // Same lock pattern as the other write endpoints: 0 until acquire succeeds, released in
        // finally.
        long lockId = 0;
        /**
         * 防止重复点击
         */
        String key = appointOrderService.lockKey(
                Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            try {
                // No gate task is checked before the service call; service exceptions become
                // failed results with their message.
                appointOrderService.topByRoom(AuthContext.getOperator(), roomId);
            } catch (Exception e) {
                return new JsonResult<>(false, e.getMessage(), null);
            }
            return new JsonResult<>(true, "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/forward-by-id")
    @ApiOperation("优先排钟")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> appointOrderForwardById(@RequestParam String id) {
        long lockId = 0;
        /**
         * 防止重复点击
         */
        String key = appointOrderService.lockKey(
                Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Both lock and service failures are caught in this method, so every error becomes a
            // failed JsonResult.
            appointOrderService.forwardById(AuthContext.getOperator(), id);

        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } catch (Exception e) {
            return new JsonResult<>(false, e.getMessage(), null);
        } finally {
            lockService.release(lockId);
        }
        // Reached only when forwardById returned normally, because both catch blocks return; by
        // then the finally has already released the lock.
        return new JsonResult<>(true, "", "操作成功");
    }

    @PostMapping("/backward-by-id")
    @ApiOperation("向后挪一个 延迟排钟")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> appointOrderBackwardById(@RequestParam String id) {
        long lockId = 0;
        /**
         * 防止重复点击
         */
        String key = appointOrderService.lockKey(
                Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Error handling mirrors forward-by-id: lock failures give the 'too frequent' reply,
            // and other exceptions return their message.
            appointOrderService.backwardById(AuthContext.getOperator(), id);
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } catch (Exception e) {
            return new JsonResult<>(false, e.getMessage(), null);
        } finally {
            lockService.release(lockId);
        }
        // Reached only after backwardById completed without throwing.
        return new JsonResult<>(true, "", "操作成功");
    }


    @PostMapping("/change-room")
    @ApiOperation("更换房间")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> appointOrderChangeRoom(@RequestParam String id, @RequestParam Long roomId) {
        long lockId = 0;
        /**
         * 防止重复点击
         */
        String key = appointOrderService.lockKey(
                Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // Room changes need their own gate task, 121021. The refusal is thrown outside the
            // inner try, and only LockException is caught here, so it propagates out of the
            // handler.
            boolean task = this.gateService.task(AuthContext.getOperator().getEmployeeId(), 121021L);
            if (!task) {
                throw new RuntimeException("您没有更换房间的权限");
            }
            try {
                // Only exceptions from changeRoom itself are turned into a failed JsonResult.
                appointOrderService.changeRoom(AuthContext.getOperator(), id, roomId);
            } catch (Exception e) {
                return new JsonResult<>(false, e.getMessage(), null);
            }
            return new JsonResult<>(true, "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }

    @PostMapping("/cancel-one-from-front")
    @ApiOperation("取消排钟")
    @Authorize({"gateway", "operator"})
    public JsonResult<String> appointOrderCancelOneFromFront(@RequestParam String id, @RequestParam int employeeBack) {

        long lockId = 0;
        /**
         * 防止重复点击
         */
        String key = appointOrderService.lockKey(
                Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key, 30, 5000);
            // employeeBack must be a key of AppointOrder.EMPLOYEE_BACK_NAME_ALIAS; any other value
            // is rejected before the permission check.
            if (!AppointOrder.EMPLOYEE_BACK_NAME_ALIAS.containsKey(employeeBack)) {
                return new JsonResult<>(false, "employeeBack不合法", null);
            }
            // Cancellation needs gate task 121020. As in change-room, the refusal propagates
            // instead of becoming a JsonResult.
            boolean task = this.gateService.task(AuthContext.getOperator().getEmployeeId(), 121020L);
            if (!task) {
                throw new RuntimeException("您没有取消排钟的权限");
            }
            try {
                // Only id and employeeBack come from the request; the two nulls and
                // CANCEL_SOURCE_PC are fixed for this front-desk endpoint.
                appointOrderService.cancelOneFromFront(AuthContext.getOperator(), id, null, employeeBack, null, AppointOrder.CANCEL_SOURCE_PC);
            } catch (Exception e) {
                return new JsonResult<>(false, e.getMessage(), null);
            }
            return new JsonResult<>(true, "", "操作成功");
        } catch (LockException e) {
            e.printStackTrace();
            return new JsonResult<>(false, "当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }

    }


}
