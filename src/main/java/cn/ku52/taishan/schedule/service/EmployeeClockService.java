/*
 * Keeps each employee's place in the store's daily queue (sort) and their round counts (num,
 * totalNum, with prevSort/prevNum kept for one step of undo) in EmployeeClock rows, and logs every
 * change as a ClockRecord. The public flows step an employee back one position, reorder them by
 * hand, add or subtract rounds, place them after an appointment is assigned, and undo that
 * placement automatically; tvEmployee builds the big-screen employee list. Each write goes through
 * a mapper and also appends a change map to a shared transferList, with the keys userId, type,
 * conditionData (the row before the change), data (the row after) and modifyData (the changed
 * columns). TransferCommonService.insertList sends that list as one batch at the end of a public
 * flow. Methods that receive a transferList from their caller only append to it and leave the
 * sending to that caller. The integer in dictionary type 2590 picks the mode: 1 and 4 use the
 * tag-based logic here, 2 and 3 go to EmployeeNormalClockService.
 */
package cn.ku52.taishan.schedule.service;

import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.EmployeeInfoListDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.common.util.SnowUtil;
import cn.ku52.taishan.schedule.dto.EmployeeClockTvEmployeeDto;
import cn.ku52.taishan.schedule.dto.EmployeeTrendsDto;
import cn.ku52.taishan.schedule.mapper.ClockRecordMapper;
import cn.ku52.taishan.schedule.mapper.EmployeeClockMapper;
import cn.ku52.taishan.schedule.mapper.EmployeeStatusMapper;
import cn.ku52.taishan.schedule.model.AppointOrder;
import cn.ku52.taishan.schedule.model.ArrangeRecord;
import cn.ku52.taishan.schedule.model.ClockRecord;
import cn.ku52.taishan.schedule.model.EmployeeClock;
import cn.ku52.taishan.schedule.model.EmployeeStatus;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton whose fields are only injected collaborators, so all queue state lives in the
 * database rows that the mappers read and write.
 */
@Service
public class EmployeeClockService {

    @Autowired
    BasicClient basicClient;

    @Resource
    ClockRecordMapper clockRecordMapper;

    @Resource
    EmployeeClockMapper employeeClockMapper;

    @Autowired
    EmployeeService employeeService;

    @Autowired
    CommonService commonService;

    @Autowired
    TransferCommonService transferCommonService;

    @Resource
    EmployeeStatusMapper employeeStatusMapper;

    @Autowired
    ArrangeRecordService arrangeRecordService;

    @Autowired
    AppointRecordService appointRecordService;

    @Autowired
    EmployeeNormalClockService employeeNormalClockService;

    @Autowired
    ClockRecordService clockRecordService;

    @Autowired
    EmployeeClockService employeeClockService;

    @Autowired
    GateService gateService;

    /**
     * 返回上一位
     * @param userId
     * @param employeeId
     * @param tagId
     */
    @Transactional(rollbackFor = Exception.class)
    public void back(long userId, long employeeId, Long tagId) {
        // employeeId is a primitive, so only zero or negative values can be rejected here. tagId
        // is boxed and is checked for null before the comparison unboxes it.
        if (employeeId <= 0) {
            throw new ValidationException("技师ID不允许为空[employeeId]");
        }
        if (tagId == null || tagId <= 0) {
            throw new ValidationException("标签ID不允许为空[tagId]");
        }
        // The mode value is parsed with Integer.parseInt, so a non-numeric dictionary value ends
        // in NumberFormatException. Only modes 1 and 4 may step back by tag here.
        String employeeClockString = commonService.dictionaryFindByTypeId(userId, 2590L);
        if (Integer.parseInt(employeeClockString) != 1 && Integer.parseInt(employeeClockString) != 4) {
            throw new ValidationException("当前门店的排钟方式不是标签排钟,不允许操作");
        }
        // Every later lookup is scoped to this business date and to clock type 0, so only today's
        // queue for that type is touched.
        String businessDate = commonService.getBusinessDate(userId);
        int clockType = 0;
        EmployeeClock employeeClock = employeeClockMapper.findOneByEmployeeId(userId, businessDate, clockType, employeeId, tagId);
        if (employeeClock == null) {
            throw new DataNotExistException("操作数据不存在");
        }
        // 查询当前营业日的钟列表最后一次有效技师上钟记录
        List<Long> clockRecordIds = clockRecordMapper.findDataForCheckWork(userId, clockType, employeeId, businessDate, tagId);
        // At least two clock records must exist for the employee and tag today. A single record
        // gives no earlier position to go back to.
        if (clockRecordIds.size() < 2) {
            throw new RuntimeException("技师当前营业日暂无操作记录");
        }
        // This is the latest record that is not deleted, the step being undone. The next two
        // checks allow the undo only if the step was system-made (not a manual drag) and is still
        // STATUS_NORMAL, so the same step cannot be undone twice.
        ClockRecord clockRecord = clockRecordMapper.findOneNotDeleteByEmployeeId(userId, clockType, employeeId, businessDate, tagId);
        if (clockRecord == null) {
            throw new RuntimeException("技师无上一次状态");
        }
        // 上一次是人工拖动时不可返回
        if (clockRecord.getType() == ClockRecord.TYPE_PERSON) {
            throw new RuntimeException("上一次状态为人工拖动，不可返回");
        }
        // 如果上一次操作是已经返回过，那么后续需要阻止
        if (clockRecord.getStatus() != ClockRecord.STATUS_NORMAL) {
            throw new RuntimeException("技师已被打回上一次，不可重复操作");
        }
        // One epoch-second timestamp is shared by every row updated in this call, so the queue row
        // and the invalidated record carry the same updated_at.
        long now = Instant.now().getEpochSecond();
        List<Map<String, Object>> transferList = new ArrayList<>();
        // 更新排钟表排序值
        int prevSort = employeeClock.getSort();
        int prevNum = employeeClock.getNum();
        // 将上次的排序值赋值给排钟表用于更新
        int newNum = employeeClock.getPrevNum();
        int newSort = employeeClock.getPrevSort();
        // Current and previous values swap. Example: sort 5, num 3, prevSort 2, prevNum 2,
        // totalNum 10 gives newSort 2, newNum 2 and newTotalNum 2 − 3 + 10 = 9; the setters below
        // then store prevSort 5 and prevNum 3.
        int newTotalNum = newNum - prevNum + employeeClock.getTotalNum();
        // The mapper reports the number of rows it changed; zero is treated as failure and throws,
        // which rolls back the whole transaction.
        int employeeClockRes = employeeClockMapper.updateSortAndNumById(employeeClock.getId(), newSort, newNum, newTotalNum, now);
        if (employeeClockRes == 0) {
            throw new RuntimeException("操作失败");
        }
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "employee_clock:update");
        // conditionData is serialized here, before the setters below change the object, so it
        // carries the pre-update row. Moving this line after the setters would send the new values
        // as the match condition.
        transferMap.put("conditionData", JsonUtil.objToStr(employeeClock)); // 注意这是更新排钟表的同步
        // 修改成新的值
        employeeClock.setPrevSort(prevSort);
        employeeClock.setSort(newSort);
        employeeClock.setPrevNum(prevNum);
        employeeClock.setNum(newNum);
        employeeClock.setTotalNum(newTotalNum);
        employeeClock.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(employeeClock));
        // Anonymous HashMap subclass whose snake_case keys name the columns that changed, for the
        // receiver of the transfer batch.
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("prev_sort", employeeClock.getPrevSort());
            put("sort", employeeClock.getSort());
            put("prev_num", employeeClock.getPrevNum());
            put("num", employeeClock.getNum());
            put("total_num", employeeClock.getTotalNum());
            put("updated_at", employeeClock.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
        // 将上一条钟列表表记录作废
        int clockRecordRes = clockRecordMapper.invalidById(userId, clockRecord.getId(), now);
        if (clockRecordRes == 0) {
            throw new RuntimeException("操作失败");
        }
        Map<String, Object> transferMap2 = new HashMap<>();
        transferMap2.put("userId", userId);
        transferMap2.put("type", "clock_record:update");
        // Same before/after order as for the queue row: the record is serialized first, then given
        // STATUS_INVALID and the new timestamp.
        transferMap2.put("conditionData", JsonUtil.objToStr(clockRecord));
        clockRecord.setStatus(ClockRecord.STATUS_INVALID);
        clockRecord.setUpdatedAt(now);
        transferMap2.put("data", JsonUtil.objToStr(clockRecord));
        Map<String, Object> modifyData2 = new HashMap<String, Object>() {{
            put("status", clockRecord.getStatus());
            put("updated_at", clockRecord.getUpdatedAt());
        }};
        transferMap2.put("modifyData", JsonUtil.objToStr(modifyData2));
        transferList.add(transferMap2);
        // 上一次操作如果有订单，作废安排记录
        if (!StringUtils.isEmpty(clockRecord.getAppointOrderId())) {
            arrangeRecordService.invalid(userId, clockRecord.getAppointOrderId(), transferList);
        }
        // 更新此次之后用于更新的序号
        if (!updateEqualSort(userId, clockType, businessDate, employeeClock.getId(), newSort, tagId, transferList)) {
            throw new RuntimeException("排序值操作失败");
        }
        // The batch is sent only after every write has succeeded. Any earlier exception leaves the
        // list unsent and the transaction rolled back.
        transferCommonService.insertList(transferList, "employee_clock:back");
    }

    /**
     * 变更排序
     * @param operator
     * @param employeeId
     * @param tagId
     * @param exchangeEmployeeId
     * @param exchangePos
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateEmployeeClockSort(Operator operator, long employeeId, long tagId, int exchangeEmployeeId, String exchangePos) {
        // The mode is checked before the arguments, so a store in modes 2 or 3 gets the mode error
        // even when the ids are also invalid.
        String employeeClockString = commonService.dictionaryFindByTypeId(operator.getUserId(), 2590L);
        if (Integer.parseInt(employeeClockString) != 1 && Integer.parseInt(employeeClockString) != 4) {
            throw new ValidationException("当前门店的排钟方式,不支持此操作");
        }
        if (employeeId <= 0) {
            throw new ValidationException("技师ID不合法");
        }
        if (tagId <= 0) {
            throw new ValidationException("标签ID不合法");
        }
        // exchangeEmployeeId is an int and is widened to long for this comparison.
        if (employeeId == exchangeEmployeeId) {
            throw new RuntimeException("参考技师和技师不允许是同一个人");
        }
        String date = commonService.getBusinessDate(operator.getUserId());
        int projectClockType = 0;
        long userId = operator.getUserId();
        EmployeeClock employeeClock = employeeClockMapper.findOneByEmployeeId(userId, date, projectClockType, employeeId, tagId);
        if (employeeClock == null) {
            throw new DataNotExistException("技师未到上班时间");
        }
        int newSort;
        // 不参考任何人, 直接移动位置
        if (exchangeEmployeeId == 0) {
            // 那么只能挪动位置放第一位
            if (!"prev".equals(exchangePos)) {
                throw new ValidationException("非法操作，移动位置有误");
            }
            newSort = 1;
        } else {
            EmployeeClock exchangeEmployeeClock = employeeClockMapper.findOneByEmployeeId(userId, date, projectClockType, exchangeEmployeeId, tagId);
            if (exchangeEmployeeClock == null) {
                throw new DataNotExistException("技师未到上班时间[交换]");
            }
            // The reference employee's sort is the base. Example: reference at 4 gives newSort 5
            // for "prev" and 4 for any other value. updateSort then shifts whoever already holds
            // that value down by one.
            newSort = exchangeEmployeeClock.getSort();
            if ("prev".equals(exchangePos)) {
                newSort ++;
            }
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        // 更新序号值
        boolean result = updateSort(userId, employeeClock, newSort, transferList);
        if (BooleanUtils.isFalse(result)) {
            throw new RuntimeException("更新位置失败");
        }
        // 插入一条排钟记录
        long now = Instant.now().getEpochSecond();
        // The move is logged as TYPE_PERSON, with the unchanged num and the new sort. back refuses
        // to undo that record type, so a manual move cannot be stepped back.
        ClockRecord clockRecord = ClockRecord.builder()
            .id(SnowUtil.snowId())
            .userId(userId)
            .clockType(employeeClock.getClockType())
            .employeeId(employeeClock.getEmployeeId())
            .date(employeeClock.getDate())
            .type(ClockRecord.TYPE_PERSON)
            .tagId(employeeClock.getTagId())
            .num(employeeClock.getNum())
            .sort(newSort)
            .appointOrderId("")
            .status(ClockRecord.STATUS_NORMAL)
            .createdAt(now)
            .updatedAt(now)
            .build();
        int clockRecordRes = clockRecordMapper.insert(clockRecord);
        if (clockRecordRes == 0) {
            throw new RuntimeException("技师排钟记录新增失败");
        }
        // For a create, conditionData is empty and both data and modifyData hold the full new
        // record.
        transferList.add(new HashMap<String, Object>() {{
            put("userId", userId);
            put("type", "clock_record:create");
            put("data", JsonUtil.objToStr(clockRecord));
            put("modifyData", JsonUtil.objToStr(clockRecord));
            put("conditionData", "");
        }});
        // 同步数据
        transferCommonService.insertList(transferList, "employee_clock:update_sort");
    }

    /**
     * 返回上一位 ~ 新版
     * @param operator 操作者信息
     * @param employeeId 技师ID
     * @param tagId 标签ID 可能会是0
     */
    public void backNew(Operator operator, long employeeId, Long tagId) {
        // 权限校验
        boolean task = gateService.task(operator.getEmployeeId(), 144003L);
        if (!task) {
            throw new RuntimeException("您没有技师状态操作类技师返回上一位置的权限");
        }
        // 先获取排钟方式判断工种
        String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 2590L);
        // 标签排钟
        if (Integer.parseInt(dictionaryRes) == 1 || Integer.parseInt(dictionaryRes) == 4) {
            employeeClockService.back(operator.getUserId(), employeeId, tagId);
        } else if (Integer.parseInt(dictionaryRes) == 2 || Integer.parseInt(dictionaryRes) == 3) {
            // 普通排钟
            employeeNormalClockService.back(operator.getUserId(), employeeId);
        } else {
            throw new RuntimeException("暂不支持此类型排钟");
        }
    }

    /**
     * 更新加轮数或减轮数 ~ 新版
     * @param operator 操作者信息
     * @param employeeId 技师ID
     * @param tagId 标签ID
     * @param num 加轮数
     * @param type 操作轮数的类型 30: 加轮数 40: 减轮数
     */
    public void updateNumNew(Operator operator, long employeeId, Long tagId, int num, int type) {
        // 权限校验
        boolean task = gateService.task(operator.getEmployeeId(),
                ArrangeRecord.TYPE_MANUAL_ADD == type ? 144004L : 144005L);
        if (!task) {
            throw new RuntimeException("您没有技师状态操作类技师加轮数的权限");
        }
        String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(),
                2590L);
        // Modes 1 and 4 make the same call in two separate branches. Modes 2 and 3 drop tagId
        // because the normal queue has no tags.
        if (Integer.parseInt(dictionaryRes) == 1) {
            employeeClockService.updateNum(operator, employeeId, tagId,
                    num, type);
        } else if (Integer.parseInt(dictionaryRes) == 2 ||
                Integer.parseInt(dictionaryRes) == 3) {
            employeeNormalClockService.updateNum(operator, employeeId,
                    num, type);
        } else if (Integer.parseInt(dictionaryRes) == 4) {
            // 对于轮牌排钟四, 也可以加减轮数
            employeeClockService.updateNum(operator, employeeId, tagId,
                    num, type);
        } else {
            throw new RuntimeException("暂不支持此类型排钟");
        }
    }

    /**
     * 更新加轮数
     * @param operator 操作者信息
     * @param employeeId 技师ID
     * @param tagId 标签ID
     * @param num 加轮数
     * @param type 操作轮数的类型 30: 加轮数 40: 减轮数
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateNum(Operator operator, long employeeId, Long tagId, int num, int type) {
        // Rejects a null, zero or negative tagId, so this tag-based path cannot serve a store that
        // runs with tag 0.
        if (employeeId <= 0) {
            throw new ValidationException("技师ID不允许为空");
        }
        if (tagId == null || tagId <= 0) {
            throw new ValidationException("标签ID不允许为空");
        }
        String employeeClockString = commonService.dictionaryFindByTypeId(operator.getUserId(),
                2590L);
        if (Integer.parseInt(employeeClockString) != 1 &&
                Integer.parseInt(employeeClockString) != 4) {
            throw new ValidationException("当前门店的排钟方式不是标签排钟,不允许操作");
        }
        // The basic-module client takes the store id and employee id "0" from AuthContext. Both
        // are cleared immediately after the call returns, before the response is checked.
        AuthContext.setUserId(String.valueOf(operator.getUserId()));
        AuthContext.setEmployeeId("0");
        JsonResult<List<EmployeeInfoDto>> employeeRes =
                basicClient.employeeInfoFindWithTagListByEmployeeIds(new ArrayList<Long>() {{
                    add(employeeId);
                }});
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!employeeRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + employeeRes.getMessage());
        }
        // 判断是否能查到数据 没有关联则是 非法操作
        if (employeeRes.getData().size() != 1) {
            throw new ValidationException("技师ID不合法[employeeId]");
        }
        // The employee's current tag set must contain tagId; otherwise the error names the
        // employee and the tag.
        if (!employeeRes.getData().get(0).getTagIds().contains(tagId)) {
            throw new RuntimeException(
                    "技师: " + employeeRes.getData().get(0).getName() +
                            " 与 标签ID: " + tagId + " 不匹配"
                    );
        }
        String date = commonService.getBusinessDate(operator.getUserId());
        List<Map<String, Object>> transferList = new ArrayList<>();
        // transferListAfter gathers the arrangement-record and clock-record entries so that they
        // are appended after the queue-row update entry in the final batch.
        List<Map<String, Object>> transferListAfter = new ArrayList<>();
        int projectClockType = 0;
        EmployeeClock employeeClock = employeeClockMapper.findOneByEmployeeId(operator.getUserId(),
                date, projectClockType, employeeId, tagId);
        if (employeeClock == null) {
            throw new DataNotExistException("技师暂无排钟数据 EMPLOYEE: " + employeeId);
        }
        /**
         * 排钟记录新增
         */
        long now = Instant.now().getEpochSecond();
        // 实际操作轮数
        int endNum = num + employeeClock.getNum();
        // The new record keeps the current sort and logs the resulting round count endNum, not the
        // delta.
        ClockRecord clockRecord = ClockRecord.builder()
                .id(SnowUtil.snowId())
                .userId(employeeClock.getUserId())
                .clockType(employeeClock.getClockType())
                .employeeId(employeeClock.getEmployeeId())
                .date(employeeClock.getDate())
                .type(ClockRecord.TYPE_PERSON)
                .tagId(employeeClock.getTagId())
                .num(endNum)
                .sort(employeeClock.getSort())
                .appointOrderId("")
                .status(ClockRecord.STATUS_NORMAL)
                .createdAt(now)
                .updatedAt(now)
                .build();
        int clockRecordRes = clockRecordMapper.insert(clockRecord);
        if (clockRecordRes == 0) {
            throw new RuntimeException("技师排钟记录新增失败");
        }
        /**
         * 添加安排记录
         */
        boolean result = arrangeRecordService.create(employeeClock.getUserId(), employeeClock.getClockType(), employeeClock.getEmployeeId(),
                date, employeeClock.getTagId(), type, num, "", transferListAfter);
        if (!result) {
            throw new RuntimeException("技师安排记录新增失败");
        }
        // 排钟表只需要加减轮数
        int newTotalNum = endNum - employeeClock.getNum() + employeeClock.getTotalNum();
        /**
         * 更新安排技师
         */
        int updateRes = employeeClockMapper.updateSortAndNumById(employeeClock.getId(), employeeClock.getSort(),
                endNum, newTotalNum, now);
        if (updateRes == 0) {
            throw new RuntimeException("操作失败");
        }
        transferListAfter.add(new HashMap<String, Object>(){{
            put("userId", operator.getUserId());
            put("type", "clock_record:create");
            put("data", JsonUtil.objToStr(clockRecord));
            put("modifyData", JsonUtil.objToStr(clockRecord));
            put("conditionData", "");
        }});
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", operator.getUserId());
        transferMap.put("type", "employee_clock:update");
        transferMap.put("conditionData", JsonUtil.objToStr(employeeClock));
        // 修改为新值
        employeeClock.setPrevNum(employeeClock.getNum());
        employeeClock.setNum(endNum);
        employeeClock.setPrevSort(employeeClock.getSort());
        employeeClock.setSort(employeeClock.getSort());
        employeeClock.setTotalNum(newTotalNum);
        employeeClock.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(employeeClock));
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("prev_sort", employeeClock.getPrevSort());
            put("sort", employeeClock.getSort());
            put("prev_num", employeeClock.getPrevNum());
            put("num", employeeClock.getNum());
            put("total_num", employeeClock.getTotalNum());
            put("updated_at", employeeClock.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
        // Final order is the queue-row update first, then the arrangement and clock-record
        // entries.
        transferList.addAll(transferListAfter);
        // The batch tag is minus for TYPE_MANUAL_MINUS and add for every other type.
        if (type == ArrangeRecord.TYPE_MANUAL_MINUS) {
            transferCommonService.insertList(transferList, "employee_clock:minus");
        } else {
            transferCommonService.insertList(transferList, "employee_clock:add");
        }
    }

    /**
     * 针对于有自动排钟轮牌等情况的排钟,用于排钟并安排人
     */
    public boolean autoSortForAppoint(AppointOrder appointOrder, Long projectClockType, long employeeId, long tagId,
        List<Map<String, Object>> transferList) {
        // Not transactional itself and does not send the batch. It writes through services and
        // mappers and appends to the caller's transferList, so the caller controls both the
        // transaction and the final insertList.
        if (projectClockType == null) {
            throw new RuntimeException("轮次类型不允许为空");
        }
        int clockType = appointOrder.getClockType();
        // The order's clock type must be a key of BasicConstant.CLOCK_TYPE_NAME_ALIAS, or the call
        // stops before any write.
        if (!BasicConstant.CLOCK_TYPE_NAME_ALIAS.containsKey(clockType)) {
            throw new ValidationException("钟类型不合法");
        }
        long userId = appointOrder.getUserId();
        // 如果项目中存在大轮次, 则走原有逻辑
        List<Map<String, Object>> projectInfoList = JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);
        List<ProjectDto> projectDtoList = commonService.findProjectDtoNormalListByIds(userId,
            projectInfoList.stream().map(item -> commonService.objectToLong(item.get("project_id")))
                .collect(Collectors.toList()), "项目ID不合法");
        boolean checkProjectRound = false;
        // checkProjectRound becomes true when at least one project on the order has round 10. Only
        // that case can move the employee in the queue.
        List<ProjectDto> projectDtos = projectDtoList.stream().filter(item -> item.getRound() == 10)
                .collect(Collectors.toList());
        if (projectDtos.size() > 0) {
            checkProjectRound = true;
        }
        String businessDate = commonService.getBusinessDate(userId);
        // With no such project, one TYPE_NO arrangement record with num 1 is written and the
        // method returns without changing any queue row.
        if (BooleanUtils.isFalse(checkProjectRound)) {
            boolean result = arrangeRecordService.create(userId, projectClockType, employeeId,
                businessDate, tagId, ArrangeRecord.TYPE_NO, 1, appointOrder.getId(), transferList);
            if (!result) {
                throw new RuntimeException("技师安排技师添加失败");
            }
            return true;
        } else {
            if (clockType == BasicConstant.CLOCK_TYPE_SELECT) {
                // 上班排钟
                String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2510L);
                int jumpClockType = Integer.parseInt(dictionaryRes);
                if (jumpClockType == 1) {
                    boolean result = arrangeRecordService.createForClockTypeWithoutRoundClockType(userId, projectClockType, clockType, employeeId,
                        businessDate, tagId, 1, appointOrder.getId(), transferList);
                    if (!result) {
                        throw new RuntimeException("技师安排技师添加失败");
                    }
                    return true;
                }
            } else if (clockType != BasicConstant.CLOCK_TYPE_ROUND) {
                boolean result = arrangeRecordService.createForClockTypeWithoutRoundClockType(userId, projectClockType, clockType, employeeId,
                    businessDate, tagId, 1, appointOrder.getId(), transferList);
                if (!result) {
                    throw new RuntimeException("技师安排技师添加失败");
                }
                return true;
            }
            EmployeeStatus employeeStatus = employeeStatusMapper.findOneByEmployeeId(userId, employeeId);
            // The status row must exist and belong to the same store as the order.
            if (employeeStatus == null || employeeStatus.getUserId() != userId) {
                throw new DataNotExistException("技师状态数据不存在 ID: " + employeeId);
            }
            if (clockType == BasicConstant.CLOCK_TYPE_ROUND) {
                // For ROUND orders, an employee in overtime attendance gets a TYPE_OVERTIME record
                // and everyone else a TYPE_NORMAL one; both count 1.
                if (employeeStatus.getAttendanceStatus() == EmployeeStatus.ATTENDANCE_STATUS_OVERTIME) {
                    // 下班添加普通
                    boolean result = arrangeRecordService.create(userId, projectClockType, employeeId,
                        businessDate, tagId, ArrangeRecord.TYPE_OVERTIME, 1, appointOrder.getId(), transferList);
                    if (!result) {
                        throw new RuntimeException("安排记录失败");
                    }
                } else {
                    // 安排记录表记录 排钟安排 +1 上钟
                    boolean result = arrangeRecordService.create(userId, projectClockType, employeeId,
                        businessDate, tagId, ArrangeRecord.TYPE_NORMAL, 1, appointOrder.getId(), transferList);
                    if (!result) {
                        throw new RuntimeException("安排记录失败");
                    }
                }
            } else {
                // 上班排钟
                // 服务次数计为+1
                boolean result = arrangeRecordService.createForClockTypeWithoutRoundClockType(userId, projectClockType, clockType, employeeId,
                    businessDate, tagId, 1, appointOrder.getId(), transferList);
                if (!result) {
                    throw new RuntimeException("安排记录失败");
                }
            }
            // 判断加班后是否上钟(大轮)
            String dictionary = commonService.dictionaryFindByTypeId(userId,
                2880L);
            // With the value from dictionary type 2880, an employee in overtime is placed in the
            // queue only when that value is 1. Otherwise the method returns after logging the
            // arrangement.
            int overTimeClockTypeRule = Integer.parseInt(dictionary);
            if (employeeStatus.getAttendanceStatus() == EmployeeStatus.ATTENDANCE_STATUS_OVERTIME && overTimeClockTypeRule != 1) {
                // 下班
                return true;
            }
            // 大轮加入上钟
            String dictionary1 = commonService.dictionaryFindByTypeId(userId, 2590L);
            // The mode is read again here. appointRecordService.create is given the raw mode
            // before the dispatch below, so it runs even when the mode is later rejected, and the
            // caller's transaction must roll it back.
            int employeeClockRule = Integer.parseInt(dictionary1);
            boolean result = appointRecordService.create(userId, appointOrder.getId(), employeeId,
                employeeClockRule, projectClockType, businessDate, transferList);
            if (BooleanUtils.isFalse(result)) {
                throw new RuntimeException("排钟记录失败");
            }
            // 上班上钟, 区分工种
            if (employeeClockRule == 1 || employeeClockRule == 4) {
                // 标签排钟
                return clock(userId, businessDate, projectClockType, employeeId, tagId, appointOrder, transferList, employeeClockRule);
            } else if (employeeClockRule == 2) {
                // 普通排钟
                return employeeNormalClockService.clock(userId, businessDate, projectClockType, employeeId, appointOrder, transferList);
            } else if (employeeClockRule == 3) {
                // 普通排钟不换钟
                return employeeNormalClockService.clockNoChangeSort(userId, businessDate, projectClockType, employeeId, appointOrder, transferList);
            } else {
                throw new RuntimeException("非法操作，门店排钟方式不支持");
            }
        }
    }

    /**
     * Moves one employee for an appointment: num rises by 1, and the sort depends on the mode. The
     * change is logged as a TYPE_SYSTEM record tied to the order, which is the kind of step back
     * and autoBack can later undo.
     */
    private boolean clock(long userId, String date, long roundClockType, long employeeId, long tagId, AppointOrder appointOrder, List<Map<String, Object>> transferList, int employeeClockRule) {
        // 标签多排钟之前需要校验是否失去了绑定
        if (!(employeeClockRule == 1 || employeeClockRule == 4)) {
            throw new RuntimeException("非大轮循环、轮次多标签，不可对技师标签数据进行排钟");
        }
        // A tag of 0 means the store uses a single tag. The method then reports success without
        // touching any queue row or record.
        if (tagId == 0) {
            // tagId === 0 则为单标签的门店
            return true;
        }
        // Same AuthContext pattern as updateNum: the context is set only for the duration of the
        // remote lookup.
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // 获取技师信息
        JsonResult<List<EmployeeInfoDto>> employeeRes =
                basicClient.employeeInfoFindWithTagListByEmployeeIds(new ArrayList<Long>() {{
                    add(employeeId);
                }});
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!employeeRes.isSuccess()) {
            throw new ValidationException("basic模块接口错误: " + employeeRes.getMessage());
        }
        // An empty result throws; otherwise only the first employee in the list is used.
        if (employeeRes.getData().size() == 0) {
            throw new RuntimeException("技师不存在");
        }
        Set<Long> tagIds = employeeRes.getData().get(0).getTagIds();
        // Rejects the placement if the employee lost the tag after the choice was made, so a stale
        // choice from automatic or manual arranging cannot land in a tag queue the employee no
        // longer has.
        if (!tagIds.contains(tagId)) {
            throw new RuntimeException("技师标签有变动，若您是智能排钟，请取消重新确定；若您是手动安排，请刷新页面重新选择技师");
        }
        // 获取技师排钟数据
        EmployeeClock employeeClock = employeeClockMapper.findOneByEmployeeId(userId, date, roundClockType, employeeId, tagId);
        if (employeeClock == null) {
            throw new RuntimeException("技师上班数据不存在");
        }
        int num = employeeClock.getNum();
        // 轮数加一
        num = num + 1;
        int newSort;
        // Mode 4 keeps the employee's place and only counts the round. Other modes move to the
        // back: max sort 7 for this date, clock type and tag gives 8, and if no row exists maxSort
        // is null and the value stays 1.
        if (employeeClockRule == 4) {
            // 保持队伍中的位置
            newSort = employeeClock.getSort();
        } else {
            newSort = 1;
            // 新的序列值为最大值
            Integer maxSort = employeeClockMapper.findMaxSortByUserId(userId, date, roundClockType, tagId);
            if (maxSort != null) {
                newSort = maxSort + 1;
            }
        }
        long now = Instant.now().getEpochSecond();
        // num − old num is always 1 here, so this adds one to totalNum. Example: totalNum 12
        // becomes 13.
        int newTotalNum = num - employeeClock.getNum() + employeeClock.getTotalNum();
        int employeeClockRes = employeeClockMapper.updateSortAndNumById(employeeClock.getId(), newSort, num, newTotalNum, now);
        if (employeeClockRes == 0) {
            throw new RuntimeException("操作失败");
        }
        // 添加钟列表记录
        ClockRecord clockRecord = ClockRecord.builder()
                .id(SnowUtil.snowId())
                .userId(userId)
                .clockType(roundClockType)
                .employeeId(employeeId)
                .date(employeeClock.getDate())
                .type(ClockRecord.TYPE_SYSTEM)
                .tagId(tagId)
                .num(num)
                .sort(newSort)
                .appointOrderId(appointOrder.getId())
                .status(ClockRecord.STATUS_NORMAL)
                .createdAt(now)
                .updatedAt(now)
                .build();
        int clockRecordRes = clockRecordMapper.insert(clockRecord);
        if (clockRecordRes == 0) {
            throw new RuntimeException("技师排钟记录新增失败");
        }
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "employee_clock:update");
        // conditionData is captured before the setters. setPrevSort and setPrevNum must run before
        // setSort and setNum, because they read the values those setters overwrite.
        transferMap.put("conditionData", JsonUtil.objToStr(employeeClock));
        employeeClock.setPrevSort(employeeClock.getSort());
        employeeClock.setPrevNum(employeeClock.getNum());
        employeeClock.setNum(num);
        employeeClock.setSort(newSort);
        employeeClock.setTotalNum(newTotalNum);
        employeeClock.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(employeeClock));
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("prev_sort", employeeClock.getPrevSort());
            put("sort", employeeClock.getSort());
            put("prev_num", employeeClock.getPrevNum());
            put("num", employeeClock.getNum());
            put("total_num", employeeClock.getTotalNum());
            put("updated_at", employeeClock.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
        transferList.add(new HashMap<String, Object>() {{
            put("userId", userId);
            put("type", "clock_record:create");
            put("data", JsonUtil.objToStr(clockRecord));
            put("modifyData", JsonUtil.objToStr(clockRecord));
            put("conditionData", "");
        }});
        return true;
    }

    /**
     * 技师列表用于大屏展示
     *
     * @param userId
     * @return
     */
    public List<EmployeeClockTvEmployeeDto> tvEmployee(long userId) {
        // Loads the store's employees from the basic module; a failure throws, and an empty list
        // returns an empty result with no further queries.
        JsonResult<List<EmployeeInfoListDto>> basicRes = basicClient.employeeInfoFindEmployeeListByUserId(userId);
        if (!basicRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + basicRes.getMessage());
        }
        List<EmployeeInfoListDto> employeeInfoListDtoList = basicRes.getData();
        if (employeeInfoListDtoList.size() == 0) {
            return new ArrayList<>();
        }
        // Star-level names are fetched in one batch, keyed by the star-level ids of all listed
        // employees.
        Map<Long, String> starLevelMap = commonService.dictionaryFindValuesByIds(userId,
                employeeInfoListDtoList.stream()
                        .map(EmployeeInfoListDto::getStarLevel).collect(Collectors.toList()), "获取技师星级数据失败");
        // Trend DTOs are created with only employee id and type. After trendsInner runs, the same
        // objects are read for clock info, status and arrangement data.
        List<EmployeeTrendsDto> employeeTrendsDtos = employeeInfoListDtoList.stream()
                .map(item -> EmployeeTrendsDto.builder()
                        .employeeId(item.getEmployeeId())
                        .type(item.getType())
                        .build()
                ).collect(Collectors.toList());
        String date = commonService.getBusinessDate(userId);
        employeeService.trendsInner(userId, employeeTrendsDtos, false);
        // Collectors.toMap throws IllegalStateException if two DTOs share an employee id, so ids
        // in the basic-module list must be unique.
        Map<Long, EmployeeTrendsDto> employeeTrendsDtoMap = employeeTrendsDtos.stream()
                .collect(Collectors.toMap(EmployeeTrendsDto::getEmployeeId, Function.identity()));
        String employeeClockString = commonService.dictionaryFindByTypeId(userId, 2590L);
        // The mode string is read once and parsed again inside the loop, and every employee in the
        // list is mapped to one screen DTO.
        return employeeInfoListDtoList.stream().map(item -> {
            EmployeeClockTvEmployeeDto dto = EmployeeClockTvEmployeeDto.builder()
                    .sexString(BasicConstant.EMPLOYEE_SEX_NAME_ALIAS.getOrDefault(item.getSex(), ""))
                    .employeeId(item.getEmployeeId())
                    .type(item.getType())
                    .sell(item.getSell())
                    .isCleaning(item.getIsCleaning())
                    .number(StringUtils.leftPad(item.getNumber(), 3, "0"))
                    .name(item.getName())
                    .sex(item.getSex())
                    .starLevel(item.getStarLevel())
                    .workStatus(item.getWorkStatus())
                    .shift(item.getShift()) // 这里使用的时候可能为空
                    .tagIds(item.getTagIds())
                    .tagIdsList(item.getTagIdsList())
                    .build();
            // 星级存在时设置星级名称
            if (starLevelMap.containsKey(item.getStarLevel())) {
                dto.setStarLevelString(starLevelMap.get(item.getStarLevel()));
            }
            List<Map<String, Object>> tagList = item.getEmployeeTagDtoList().stream().map(employeeTagDto -> {
                // 转成map, 保持大屏前端json风格
                Map<String, Object> map = JsonUtil.strToObj(JsonUtil.objToStr(employeeTagDto), HashMap.class);
                return map;
            }).collect(Collectors.toList());
            dto.setTagList(tagList);
            // 上下班状态可能为空
            if (item.getShiftInfo() != null) {
                dto.setShiftString(item.getShiftInfo().getName());
                dto.setShiftInfo(JsonUtil.strToObj(JsonUtil.objToStr(item.getShiftInfo()), HashMap.class));
            }
            if (employeeTrendsDtoMap.containsKey(item.getEmployeeId())) {
                EmployeeTrendsDto employeeTrendsDto = employeeTrendsDtoMap.get(item.getEmployeeId());
                // 排钟
                if (Integer.parseInt(employeeClockString) == 1 ||
                    Integer.parseInt(employeeClockString) == 4) {
                    dto.setTagSortClockList(employeeService.getTagSortClockList(new HashSet<>(dto.getTagIds()),
                            dto.getEmployeeId(), employeeTrendsDto.getEmployeeClockInfo(),
                            Integer.parseInt(employeeClockString) == 1));
                } else {
                    // 普通的排钟 - 简单
                    dto.setTagSortClockList(employeeService.getNoTagSortClockList(new HashSet<>(dto.getTagIds()),
                            employeeTrendsDto.getEmployeeNormalClockInfo()));
                }
                // 优化列表接口字段
                if (employeeTrendsDto.getStatusList() != null) {
                    Map<String, Object> employeeStatus = JsonUtil.strToObj(
                            JsonUtil.objToStr(employeeTrendsDto.getStatusList()),
                            HashMap.class
                    );
                    // The status map is sent with clock_type_string blanked.
                    employeeStatus.put("clock_type_string", "");
                    dto.setStatusList(employeeStatus);
                }
                // 添加原始数据字段
                dto.setClockInfo(employeeTrendsDto.getEmployeeClockInfo());
                // 排钟数据转成map
                List<Map<String, Object>> employeeClockInfoMapList = employeeTrendsDto.getEmployeeClockInfo().stream().map(
                        employeeClockDto -> {
                    Map<String, Object> map = JsonUtil.strToObj(
                            JsonUtil.objToStr(employeeClockDto), HashMap.class
                    );
                    if (Integer.parseInt(employeeClockString) == 1 ||
                            Integer.parseInt(employeeClockString) == 4) {
                        map.put("call_num", arrangeRecordService.findNumTotalByEmployeeId(userId,
                                employeeClockDto.getEmployeeId(), date, employeeClockDto.getTagId(), ArrangeRecord.TYPE_CALL));
                        map.put("add_num", arrangeRecordService.findNumTotalByEmployeeId(userId,
                                employeeClockDto.getEmployeeId(), date, employeeClockDto.getTagId(), ArrangeRecord.TYPE_ADD));
                        map.put("jump_num", arrangeRecordService.findNumTotalByEmployeeId(userId,
                                employeeClockDto.getEmployeeId(), date, employeeClockDto.getTagId(), ArrangeRecord.TYPE_JUMP));
                        map.put("round_num", arrangeRecordService.findNumTotalByEmployeeId(userId,
                                employeeClockDto.getEmployeeId(), date, employeeClockDto.getTagId(), ArrangeRecord.TYPE_NORMAL));
                    } else {
                        // 普通排钟不计算轮数
                        map.put("call_num", 0);
                        map.put("add_num", 0);
                        map.put("jump_num", 0);
                        map.put("round_num", 0);
                    }
                    return map;
                }).collect(Collectors.toList());
                dto.setEmployeeClockInfo(employeeClockInfoMapList);
                // 普通排钟数据转成map
                if (employeeTrendsDto.getEmployeeNormalClockInfo() != null) {
                    Map<String, Object> employeeNormalClockMap = JsonUtil.strToObj(
                            JsonUtil.objToStr(employeeTrendsDto.getEmployeeNormalClockInfo()), HashMap.class
                    );
                    employeeNormalClockMap.put("call_num", arrangeRecordService.findNumTotalByEmployeeId(userId,
                            employeeTrendsDto.getEmployeeId(), date, 0L, ArrangeRecord.TYPE_CALL));
                    employeeNormalClockMap.put("add_num", arrangeRecordService.findNumTotalByEmployeeId(userId,
                            employeeTrendsDto.getEmployeeId(), date, 0L, ArrangeRecord.TYPE_ADD));
                    employeeNormalClockMap.put("round_num", arrangeRecordService.findNumTotalByEmployeeId(userId,
                            employeeTrendsDto.getEmployeeId(), date, 0L, ArrangeRecord.TYPE_NORMAL));
                    employeeNormalClockMap.put("jump_num", arrangeRecordService.findNumTotalByEmployeeId(userId,
                            employeeTrendsDto.getEmployeeId(), date, 0L, ArrangeRecord.TYPE_JUMP));
                    dto.setEmployeeNormalClockInfo(employeeNormalClockMap);
                }
                // 添加技师原始安排字段数据
                dto.setOriginalArrangeInfo(employeeTrendsDto.getOriginalArrangeInfo());
            }
            return dto;
        }).sorted((o1, o2) -> {
            int n1 = commonService.parseNumber(o1.getNumber());
            int n2 = commonService.parseNumber(o2.getNumber());
            // 以number排序
            return commonService.sort(n1, n2, 1);
        }).collect(Collectors.toList());
    }

    /**
     * 自动打回上一位
     * @param userId
     * @param appointOrderId
     * @param projectClockType
     * @param employeeId
     * @param date
     * @param tagId
     * @param transferList
     * @return
     */
    public boolean autoBack(long userId, String appointOrderId, long projectClockType, long employeeId, long tagId, String date, List<Map<String, Object>> transferList) {
        // With no queue row for this date, clock type, employee and tag, there is nothing to undo
        // and the call counts as a success.
        EmployeeClock employeeClock = employeeClockMapper.findOneByEmployeeId(userId, date, projectClockType, employeeId, tagId);
        if (employeeClock == null) {
            return true;
        }
        // 检测当前安排的订单是否为钟列表中最后的一条,如果不是直接返回成功即可
        Map<String, Object> lastClockRecordResult = clockRecordService.checkAndGetForAutoBack(userId, appointOrderId, projectClockType, employeeId, date, tagId);
        if ("no".equals(lastClockRecordResult.get("action"))) {
            return true;
        }
        long clockRecordId = commonService.objectToLong(lastClockRecordResult.get("clockRecordId"));
        // 通过id去查数据
        ClockRecord lastClockRecord = clockRecordMapper.findOneById(userId, clockRecordId);
        if (lastClockRecord == null) {
            throw new DataNotExistException("排钟数据不存在");
        }
        // 更新排钟表排序值
        int prevSort = employeeClock.getSort();
        int prevNum = employeeClock.getNum();
        // 将上次的排序值赋值给排钟表用于更新
        int newNum = employeeClock.getPrevNum();
        int newSort = employeeClock.getPrevSort();
        long now = Instant.now().getEpochSecond();
        // Same swap as back. Example: sort 8, num 4, prevSort 3, prevNum 3, totalNum 15 become
        // sort 3, num 3 and totalNum 3 − 4 + 15 = 14. Unlike back, there is no mode check and no
        // arrangement cleanup, and the batch is not sent here.
        int newTotalNum = newNum - employeeClock.getNum() + employeeClock.getTotalNum();
        int employeeClockRes = employeeClockMapper.updateSortAndNumById(employeeClock.getId(), newSort, newNum, newTotalNum, now);
        if (employeeClockRes == 0) {
            throw new RuntimeException("操作失败");
        }
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "employee_clock:update");
        // Serialized before the setters so that the condition holds the pre-undo row.
        transferMap.put("conditionData", JsonUtil.objToStr(employeeClock)); // 注意这是更新排钟表的同步
        // 修改成新的值
        employeeClock.setPrevNum(prevNum);
        employeeClock.setPrevSort(prevSort);
        employeeClock.setSort(newSort);
        employeeClock.setNum(newNum);
        employeeClock.setTotalNum(newTotalNum);
        employeeClock.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(employeeClock));
        Map<String, Object> modifyData = new HashMap<String, Object>() {
            {
                put("prev_sort", employeeClock.getPrevSort());
                put("sort", employeeClock.getSort());
                put("prev_num", employeeClock.getPrevNum());
                put("num", employeeClock.getNum());
                put("total_num", employeeClock.getTotalNum());
                put("updated_at", employeeClock.getUpdatedAt());
            }
        };
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
        // 废掉钟列表最后一次记录
        if (!clockRecordService.invalidById(userId, lastClockRecord.getId(), transferList)) {
            throw new RuntimeException("排钟记录作废失败[上一次]");
        }
        // 更新此次之后用于更新的序号
        if (!updateEqualSort(userId, projectClockType, date, employeeClock.getId(), newSort, tagId, transferList)) {
            throw new RuntimeException("排序值操作失败");
        }
        return true;
    }

    /**
     * 更新相同的序号
     * @param userId 用户ID
     * @param projectClockType 项目钟类型
     * @param date 日期
     * @param id ID
     * @param sort sort
     * @param tagId 标签ID;如果当前门店排钟方式非标签排钟,此处传0
     * @param transferList 处理列表
     * @return boolean
     */
    private boolean updateEqualSort(long userId, long projectClockType, String date, long id, int sort, long tagId, List<Map<String, Object>> transferList) {
        // 获取相同序号的数加一
        List<Long> employeeIds = employeeClockMapper.findIdsBySort(userId, sort, date, projectClockType, tagId).stream()
                .filter(item -> item != id).collect(Collectors.toList());
        // Ids at the target sort are read first with the moving row's own id excluded, so the
        // method never shifts the row that is being placed. If none remain it returns early,
        // before loading full rows.
        if (employeeIds.size() == 0) {
            return true;
        }
        // The full rows are then loaded with the same filter. Only rows whose sort equals the
        // target exactly are shifted. Example: a target of 3 with two other rows at 3 moves both
        // to 4.
        List<EmployeeClock> employeeClockList = employeeClockMapper.findListBySort(userId, sort, date, projectClockType, tagId)
                .stream().filter(item -> item.getId() != id).collect(Collectors.toList());
        if (employeeClockList.size() == 0) {
            return true;
        }
        long now = Instant.now().getEpochSecond();
        for (EmployeeClock employeeClock : employeeClockList) {
            // Each row keeps its num and totalNum and only its sort rises by one; any row that is
            // not updated throws, so the caller's transaction rolls back.
            int res = employeeClockMapper.updateSortAndNumById(employeeClock.getId(), employeeClock.getSort() + 1,
                    employeeClock.getNum(), employeeClock.getTotalNum(), now);
            if (res == 0) {
                throw new RuntimeException("操作失败");
            }
            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", userId);
            transferMap.put("type", "employee_clock:update");
            transferMap.put("conditionData", JsonUtil.objToStr(employeeClock));
            // 把编号加1其他的都是原始值
            employeeClock.setPrevNum(employeeClock.getNum());
            employeeClock.setNum(employeeClock.getNum());
            employeeClock.setPrevSort(employeeClock.getSort());
            employeeClock.setSort(employeeClock.getSort() + 1);
            employeeClock.setTotalNum(employeeClock.getTotalNum());
            employeeClock.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(employeeClock));
            Map<String, Object> modifyData = new HashMap<String, Object>() {
                {
                    put("prev_sort", employeeClock.getPrevSort());
                    put("sort", employeeClock.getSort());
                    put("prev_num", employeeClock.getPrevNum());
                    put("num", employeeClock.getNum());
                    put("total_num", employeeClock.getTotalNum());
                    put("updated_at", employeeClock.getUpdatedAt());
                }
            };
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            transferList.add(transferMap);
        }
        return true;
    }

    /**
     * 更新排钟表排序值
     * @param userId 用户ID
     * @param employeeClock 排钟表数据对象
     * @param newSort 新排序值
     * @param transferList 同步数据列表
     * @return
     */
    private boolean updateSort(long userId, EmployeeClock employeeClock, int newSort, List<Map<String, Object>> transferList) {
        // Rows already holding newSort are shifted first, so their transfer entries come before
        // this employee's own entry in the batch.
        String date = employeeClock.getDate();
        // 先更新数据
        boolean result = updateEqualSort(userId, employeeClock.getClockType(), date, employeeClock.getId(), newSort, employeeClock.getTagId(), transferList);
        if (BooleanUtils.isFalse(result)) {
            throw new RuntimeException("更新失败[有重复]");
        }
        // 更新人数据
        long now = Instant.now().getEpochSecond();
        // num and totalNum are written unchanged; only sort moves.
        int res = employeeClockMapper.updateSortAndNumById(employeeClock.getId(), newSort, employeeClock.getNum(),
                employeeClock.getTotalNum(), now);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "employee_clock:update");
        transferMap.put("conditionData", JsonUtil.objToStr(employeeClock));
        // 更新排序值其他的都是原始值
        employeeClock.setPrevNum(employeeClock.getNum());
        employeeClock.setNum(employeeClock.getNum());
        employeeClock.setPrevSort(employeeClock.getSort());
        employeeClock.setSort(newSort);
        employeeClock.setTotalNum(employeeClock.getTotalNum());
        employeeClock.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(employeeClock));
        Map<String, Object> modifyData = new HashMap<String, Object>() {
            {
                put("prev_sort", employeeClock.getPrevSort());
                put("sort", employeeClock.getSort());
                put("prev_num", employeeClock.getPrevNum());
                put("num", employeeClock.getNum());
                put("total_num", employeeClock.getTotalNum());
                put("updated_at", employeeClock.getUpdatedAt());
            }
        };
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
        return true;
    }
}
