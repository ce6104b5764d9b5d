/*
 * Keeps one queue row per employee, business date and clock type, holding num, sort, totalNum and
 * the prev values that allow one step of undo, and logs changes as ClockRecord rows. Every change
 * is written through the mappers and also appended to a transfer list as an entry holding the row
 * as JSON before the change (conditionData), after it (data), and the changed columns
 * (modifyData). The transactional methods back, updateSort and updateNum first check the store's
 * dictionary setting, build their own list and flush it with TransferCommonService.insertList.
 * clock, clockNoChangeSort and autoBack instead append to a list the caller passes and leave
 * flushing to the caller. back, updateSortInner, clockNoChangeSort and autoBack call
 * updateEqualSort for the sort they set, which moves other rows holding that sort to sort + 1.
 */
package cn.ku52.taishan.schedule.service;

import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.common.util.SnowUtil;
import cn.ku52.taishan.schedule.mapper.ClockRecordMapper;
import cn.ku52.taishan.schedule.mapper.EmployeeNormalClockMapper;
import cn.ku52.taishan.schedule.model.AppointOrder;
import cn.ku52.taishan.schedule.model.ArrangeRecord;
import cn.ku52.taishan.schedule.model.ClockRecord;
import cn.ku52.taishan.schedule.model.EmployeeNormalClock;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EmployeeNormalClockService {

    /**
     * Remote client, used only by updateNum to confirm that the employee id resolves to exactly
     * one employee.
     */
    @Autowired
    BasicClient basicClient;

    @Resource
    ClockRecordMapper clockRecordMapper;

    @Resource
    EmployeeNormalClockMapper employeeNormalClockMapper;

    /**
     * Supplies the dictionary value, the store's business date and the object-to-long conversion
     * used by autoBack.
     */
    @Autowired
    CommonService commonService;

    /**
     * Only back, updateSort and updateNum call insertList here; the other public methods only
     * append to the caller's list.
     */
    @Autowired
    TransferCommonService transferCommonService;

    /**
     * Used only by autoBack, both to pick the record to release and to invalidate it.
     */
    @Autowired
    ClockRecordService clockRecordService;

    /**
     * Used by back to invalidate arrange data for an order, and by updateNum to log the add or
     * minus.
     */
    @Autowired
    ArrangeRecordService arrangeRecordService;

    /**
     * 打回上一次
     * @param userId 门店ID
     * @param employeeId 技师ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void back(long userId, long employeeId) {
        // 数据验证
        if (employeeId <= 0) {
            // Zero is rejected along with negatives; userId is not checked here.
            throw new ValidationException("技师ID不允许为空[employeeId]");
        }
        // The store's dictionary value for type 2590 is parsed as an int and only 2 or 3 pass; a
        // null or non-numeric value fails in Integer.parseInt with NumberFormatException before
        // the check.
        String employeeClockString = commonService.dictionaryFindByTypeId(userId, 2590L);
        if (Integer.parseInt(employeeClockString) != 2 && Integer.parseInt(employeeClockString) != 3) {
            throw new ValidationException("当前门店的排钟方式不是轮次排钟,不允许操作");
        }
        // Only the clock type 0 queue is reverted, the same value updateSort and updateNum use.
        int clockType = 0; // 排钟类型
        String businessDate = commonService.getBusinessDate(userId);

        // 验证业务数据
        EmployeeNormalClock employeeNormalClock = employeeNormalClockMapper.findOneByEmployeeId(userId, businessDate, clockType, employeeId);
        // The row is keyed by store, business date, clock type 0 and employee; without it there is
        // nothing to revert.
        if (employeeNormalClock == null) {
            throw new DataNotExistException("操作数据不存在");
        }
        // findDataForCheckWork must return at least two ids for the same store, clock type,
        // employee and date (last argument 0L); with zero or one the call fails.
        List<Long> clockRecordIds = clockRecordMapper.findDataForCheckWork(userId, clockType,
                employeeId, businessDate, 0L);
        if (clockRecordIds.size() < 2) {
            throw new RuntimeException("技师当前营业日暂无操作记录");
        }

        // The record to invalidate is the one findOneNotDeleteByEmployeeId returns, and it must
        // exist, must not be TYPE_PERSON and must still be STATUS_NORMAL; updateSortInner and
        // updateNum write TYPE_PERSON records, so back is refused when one of those is returned.
        ClockRecord clockRecord = clockRecordMapper.findOneNotDeleteByEmployeeId(userId, clockType, employeeId, businessDate, 0L);
        if (clockRecord == null) {
            throw new RuntimeException("无上一次状态");
        } else if (clockRecord.getType() == ClockRecord.TYPE_PERSON) {
            throw new RuntimeException("上一次状态为人工拖动，不可返回");
        } else if (clockRecord.getStatus() != ClockRecord.STATUS_NORMAL) {
            // 通过有效的 技师排钟流水 查询最近记录, 如果状态不是有效
            throw new RuntimeException("技师已被打回上一次，不可重复操作");
        }
        // One epoch-second timestamp is shared by every row and record touched in this call, so
        // they all carry the same updated_at.
        long now = Instant.now().getEpochSecond();

        // 最后变换操作类
        List<Map<String, Object>> transferList = new ArrayList<>();

        // 打回上一次: 技师状态采取上一次的号码
        int newNum = employeeNormalClock.getPrevNum();
        int newSort = employeeNormalClock.getPrevSort();
        // employeeNormalClock数据处理
        int prevSort = employeeNormalClock.getSort();
        int prevNum = employeeNormalClock.getNum();
        int totalNum = employeeNormalClock.getTotalNum();
        // Worked example: num 5, sort 2, prevNum 4, prevSort 7 and totalNum 10 give newNum 4,
        // newSort 7 and totalNum 10 + 4 - 5 = 9.
        totalNum = totalNum + newNum - prevNum;
        // num, sort and totalNum are written in one update; zero rows affected throws, and
        // rollbackFor = Exception rolls back every write already made in this call.
        int employeeNormalClockRes = employeeNormalClockMapper.updateNumAndSortAndTotalNumById(userId, employeeNormalClock.getId(), newNum, newSort, totalNum, now);
        if (employeeNormalClockRes == 0) {
            throw new RuntimeException("操作失败");
        }
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "employee_normal_clock:update");
        // conditionData is serialized before the setters below run, so it holds the row before the
        // update and data holds it after; moving the setters above this line would make both
        // snapshots identical.
        transferMap.put("conditionData", JsonUtil.objToStr(employeeNormalClock));
        // In the worked example the prev fields become prevSort 2 and prevNum 5, the values just
        // replaced.
        employeeNormalClock.setPrevSort(prevSort);
        employeeNormalClock.setSort(newSort);
        employeeNormalClock.setPrevNum(prevNum);
        employeeNormalClock.setNum(newNum);
        employeeNormalClock.setTotalNum(totalNum);
        employeeNormalClock.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(employeeNormalClock));
        // modifyData lists only the columns the update touched, keyed by column name.
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("prev_sort", employeeNormalClock.getPrevSort());
            put("sort", employeeNormalClock.getSort());
            put("prev_num", employeeNormalClock.getPrevNum());
            put("num", employeeNormalClock.getNum());
            put("total_num", employeeNormalClock.getTotalNum());
            put("updated_at", employeeNormalClock.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);

        // 处理上次clock_record
        int clockRecordRes = clockRecordMapper.invalidById(userId, clockRecord.getId(), now);
        if (clockRecordRes == 0) {
            throw new RuntimeException("操作失败");
        }
        // Inside this initializer conditionData is serialized before setStatus runs, so it again
        // captures the record as it was; the in-memory record is changed only to build data and
        // modifyData.
        transferList.add(new HashMap<String, Object>() {{
            put("userId", userId);
            put("type", "clock_record:update");
            put("conditionData", JsonUtil.objToStr(clockRecord));
            clockRecord.setStatus(ClockRecord.STATUS_INVALID);
            clockRecord.setUpdatedAt(now);
            put("data", JsonUtil.objToStr(clockRecord));
            put("modifyData", JsonUtil.objToStr(new HashMap<String, Object>(){{
                put("status", clockRecord.getStatus());
                put("updated_at", clockRecord.getUpdatedAt());
            }}));
        }});

        // 废除安排数据
        if (!StringUtils.isEmpty(clockRecord.getAppointOrderId())) {
            arrangeRecordService.invalid(userId, clockRecord.getAppointOrderId(), transferList);
        }

        // 更新sort
        if (!this.updateEqualSort(userId, clockType, businessDate, employeeNormalClock.getId(), newSort, transferList)) {
            throw new RuntimeException("排序值操作失败");
        }

        // transfer_common 数据
        transferCommonService.insertList(transferList, "employee_normal_clock:back");
    }

    /**
     * 更改排序值
     * @param operator 操作人
     * @param employeeId 技师ID
     * @param sort 排序值
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateSort(Operator operator, long employeeId, int sort) {
        // 数据验证
        if (employeeId <= 0) {
            throw new ValidationException("技师ID不合法");
        }
        // Zero is allowed; only negative sort values are rejected.
        if (sort < 0) {
            throw new ValidationException("排序值不能小于0[sort]");
        }
        long userId = operator.getUserId();
        // Same dictionary check as back: the parsed value must be 2 or 3.
        String employeeClockString = commonService.dictionaryFindByTypeId(userId, 2590L);
        if (Integer.parseInt(employeeClockString) != 2 && Integer.parseInt(employeeClockString) != 3) {
            throw new ValidationException("只有排钟为轮次排钟时可操作");
        }
        // Looks up the clock type 0 row for the business date; without it the call fails before
        // anything is written.
        String date = commonService.getBusinessDate(operator.getUserId());
        int projectClockType = 0; // 项目排钟
        EmployeeNormalClock employeeNormalClock = employeeNormalClockMapper.findOneByEmployeeId(userId, date, projectClockType, employeeId);
        if (employeeNormalClock == null) {
            throw new DataNotExistException("技师未到上班时间");
        }

        // 最后变换操作类
        List<Map<String, Object>> transferList = new ArrayList<>();

        // 更改序号
        this.updateSortInner(userId, employeeNormalClock, sort, transferList);

        // 存入transfer
        transferCommonService.insertList(transferList, "employee_normal_clock:update_sort");
    }

    // 更改序号
    private void updateSortInner(long userId, EmployeeNormalClock employeeNormalClock,
                                 int newSort, List<Map<String, Object>> transferList) {
        // The row's own date and clock type are used, so the shift of other rows targets the same
        // queue as this row.
        String date = employeeNormalClock.getDate();

        // 先找有没有相同的, 有相同的就把所有加1的
        boolean result = this.updateEqualSort(userId, employeeNormalClock.getClockType(), date,
                employeeNormalClock.getId(), newSort, transferList);
        // updateEqualSort runs before this row's own update, so rows that already hold newSort
        // move to newSort + 1 first and this row is then the only one at newSort.
        if (BooleanUtils.isFalse(result)) {
            throw new RuntimeException("更新失败[有重复]");
        }

        long now = Instant.now().getEpochSecond();

        // 更改操作
        int res = employeeNormalClockMapper.updateNumAndSortAndTotalNumById(employeeNormalClock.getUserId(), employeeNormalClock.getId(),
                employeeNormalClock.getNum(), newSort, employeeNormalClock.getTotalNum(), now);
        // num and totalNum are written back unchanged; only sort and updated_at change.
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }

        // 构造 ClockRecord
        ClockRecord clockRecord = ClockRecord.builder()
                .id(SnowUtil.snowId())
                .userId(userId)
                .clockType(employeeNormalClock.getClockType())
                .employeeId(employeeNormalClock.getEmployeeId())
                .date(employeeNormalClock.getDate())
                .type(ClockRecord.TYPE_PERSON)
                .tagId(0L)
                .num(employeeNormalClock.getNum())
                .sort(newSort)
                .appointOrderId("")
                .status(ClockRecord.STATUS_NORMAL)
                .createdAt(now)
                .updatedAt(now)
                .build();
        // A TYPE_PERSON record is logged with the current num and the new sort; back refuses to
        // revert when the record it finds is of this type.
        int clockRecordRes = clockRecordMapper.insert(clockRecord);
        if (clockRecordRes == 0) {
            throw new RuntimeException("技师排钟记录新增失败");
        }
        // For creates conditionData is empty, and data and modifyData both hold the full new
        // record.
        transferList.add(new HashMap<String, Object>(){{
            put("userId", userId);
            put("type", "clock_record:create");
            put("data", JsonUtil.objToStr(clockRecord));
            put("modifyData", JsonUtil.objToStr(clockRecord));
            put("conditionData", "");
        }});

        // 构造 EmployeeNormalClock
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "employee_normal_clock:update");
        transferMap.put("conditionData", JsonUtil.objToStr(employeeNormalClock));
        // The prev fields take the values from before the change; num does not change, so prevNum
        // ends equal to num.
        employeeNormalClock.setPrevNum(employeeNormalClock.getNum());
        employeeNormalClock.setNum(employeeNormalClock.getNum());
        employeeNormalClock.setPrevSort(employeeNormalClock.getSort());
        employeeNormalClock.setSort(newSort);
        employeeNormalClock.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(employeeNormalClock));
        // total_num is left out of modifyData because this method does not change totalNum.
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("prev_sort", employeeNormalClock.getPrevSort());
            put("sort", employeeNormalClock.getSort());
            put("prev_num", employeeNormalClock.getPrevNum());
            put("num", employeeNormalClock.getNum());
            put("updated_at", employeeNormalClock.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
    }

    /**
     * 更改号数[加钟、扣钟]
     * @param operator 操作人
     * @param employeeId 技师ID
     * @param num 号数
     * @param type 操作类型
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateNum(Operator operator, long employeeId, int num, int type) {
        // The sign of num allows only one type: a negative num needs TYPE_MANUAL_MINUS, and zero
        // or a positive num needs TYPE_MANUAL_ADD.
        if (num < 0) {
            // 校验type, 减轮数
            if (type != ArrangeRecord.TYPE_MANUAL_MINUS) {
                throw new RuntimeException("处理有误，减轮数类型");
            }
        } else {
            // 校验type, 加轮数
            if (type != ArrangeRecord.TYPE_MANUAL_ADD) {
                throw new RuntimeException("处理有误，加轮数类型");
            }
        }

        // Same dictionary check as back and updateSort, done after the type check and before any
        // remote call.
        String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 2590L);
        int employeeClockRule = Integer.parseInt(dictionaryRes);
        if (employeeClockRule != 2 && employeeClockRule != 3) {
            throw new ValidationException("当前门店的排钟方式不是轮次排钟,不允许操作");
        }

        // 校验技师ID时候存在, 这部分需要调用其它模块, 调用basic模块接口
        AuthContext.setUserId(String.valueOf(operator.getUserId()));
        AuthContext.setEmployeeId("0");
        JsonResult<List<EmployeeInfoDto>> employeeRes = basicClient.employeeInfoFindListByEmployeeIdsAndUserId(operator.getUserId(), new ArrayList<Long>(){{
            add(employeeId);
        }});
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        // A failed result throws with the remote message; a successful one must hold exactly one
        // employee, so any other count fails.
        if (!employeeRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + employeeRes.getMessage());
        }
        if (employeeRes.getData().size() != 1) {
            throw new ValidationException("技师ID不合法[employeeId]");
        }

        // 今日日期, 时间戳
        String date = commonService.getBusinessDate(operator.getUserId());
        long now = Instant.now().getEpochSecond();
        int projectClockType = 0; // 项目排钟
        EmployeeNormalClock employeeNormalClock = employeeNormalClockMapper.findOneByEmployeeId(operator.getUserId(), date, projectClockType, employeeId);
        if (employeeNormalClock == null) {
            throw new DataNotExistException("技师暂无排钟数据 EMPLOYEE: " + employeeId);
        }
        // Worked example: num -1 with current num 3 and totalNum 10 gives endNum 2 and totalNum 9;
        // num 2 with the same row gives 5 and 12. Sort is kept as is.
        int endNum = num + employeeNormalClock.getNum();
        int totalNum = employeeNormalClock.getTotalNum() + num;

        // 处理排钟号数据
        int updateRes = employeeNormalClockMapper.updateNumAndSortAndTotalNumById(operator.getUserId(), employeeNormalClock.getId(),
                endNum,
                employeeNormalClock.getSort(), totalNum, now);
        // Zero rows affected throws, and the transaction rolls back the update.
        if (updateRes == 0) {
            throw new RuntimeException("操作失败");
        }

        // 构造 ClockRecord 然后保存
        ClockRecord clockRecord = ClockRecord.builder()
                .id(SnowUtil.snowId())
                .userId(employeeNormalClock.getUserId())
                .clockType(employeeNormalClock.getClockType())
                .employeeId(employeeNormalClock.getEmployeeId())
                .date(employeeNormalClock.getDate())
                .type(ClockRecord.TYPE_PERSON)
                .tagId(0L)
                .num(endNum)
                .sort(employeeNormalClock.getSort())
                .appointOrderId("")
                .status(ClockRecord.STATUS_NORMAL)
                .createdAt(now)
                .updatedAt(now)
                .build();
        // The ClockRecord is inserted before the arrange record, but in transferList the entries
        // from arrangeRecordService.create come first, because the list is passed to it before the
        // clock_record entry is appended.
        int clockRecordRes = clockRecordMapper.insert(clockRecord);
        if (clockRecordRes == 0) {
            throw new RuntimeException("技师排钟记录新增失败");
        }

        // 保存ArrangeRecord
        List<Map<String, Object>> transferList = new ArrayList<>();
        // The arrange record stores the signed num and the caller's type, with tag 0 and an empty
        // order id; create receives transferList.
        boolean result = arrangeRecordService.create(employeeNormalClock.getUserId(),
                employeeNormalClock.getClockType(), employeeNormalClock.getEmployeeId(),
                date, 0L, type, num, "", transferList);
        if (BooleanUtils.isFalse(result)) {
            throw new RuntimeException("技师安排记录新增失败");
        }
        transferList.add(new HashMap<String, Object>(){{
            put("userId", operator.getUserId());
            put("type", "clock_record:create");
            put("data", JsonUtil.objToStr(clockRecord));
            put("modifyData", JsonUtil.objToStr(clockRecord));
            put("conditionData", "");
        }});
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", operator.getUserId());
        transferMap.put("type", "employee_normal_clock:update");
        // Serialized before the setters below, so conditionData is the row before the change.
        transferMap.put("conditionData", JsonUtil.objToStr(employeeNormalClock));
        // Sort is kept, so prevSort and sort end up equal, while prevNum becomes the old num and
        // num becomes endNum.
        employeeNormalClock.setPrevSort(employeeNormalClock.getSort());
        employeeNormalClock.setSort(employeeNormalClock.getSort());
        employeeNormalClock.setPrevNum(employeeNormalClock.getNum());
        employeeNormalClock.setNum(endNum);
        employeeNormalClock.setTotalNum(totalNum);
        employeeNormalClock.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(employeeNormalClock));
        Map<String, Object> modifyData = new HashMap<String, Object>(){{
            put("prev_sort", employeeNormalClock.getPrevSort());
            put("sort", employeeNormalClock.getSort());
            put("prev_num", employeeNormalClock.getPrevNum());
            put("total_num", employeeNormalClock.getTotalNum());
            put("num", employeeNormalClock.getNum());
            put("updated_at", employeeNormalClock.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);

        // The transfer tag follows type, which the check at the top already tied to the sign of
        // num.
        if (type == ArrangeRecord.TYPE_MANUAL_MINUS) {
            transferCommonService.insertList(transferList, "employee_normal_clock:minus");
        } else {
            transferCommonService.insertList(transferList, "employee_normal_clock:add");
        }
    }

    /**
     * 技师加1排钟
     * @param userId 门店ID
     * @param date 业务日期
     * @param projectClockType 排钟类型 0:项目  1:房间
     * @param employeeId 技师ID
     * @param appointOrder 订单数据
     * @param transferList 转换数据列表
     */
    public boolean clock(long userId, String date, long projectClockType,
                         long employeeId, AppointOrder appointOrder,
                         List<Map<String, Object>> transferList) {
        // Unlike back, updateSort and updateNum, no @Transactional is declared here and nothing is
        // flushed, so undoing these writes after a later failure depends on the caller.
        EmployeeNormalClock employeeNormalClock = employeeNormalClockMapper.findOneByEmployeeId(userId, date, projectClockType, employeeId);
        if (employeeNormalClock == null) {
            throw new RuntimeException("技师上班数据不存在");
        }
        int num = employeeNormalClock.getNum();
        int newNum = num + 1;
        // findMaxSortOne is given the new num; with no result the employee takes sort 1, otherwise
        // one past that row's sort. Example: num 2 becomes 3, and if the returned row has sort 4
        // the new sort is 5.
        EmployeeNormalClock maxSortEmployeeNormalClock = employeeNormalClockMapper.findMaxSortOne(userId, projectClockType, date, newNum);
        int newSort;
        if (maxSortEmployeeNormalClock == null) {
            newSort = 1;
        } else {
            newSort = maxSortEmployeeNormalClock.getSort() + 1;
        }
        // totalNum rises by one along with num.
        int totalNum = employeeNormalClock.getTotalNum() + 1;
        long now = Instant.now().getEpochSecond();
        int employeeNormalClockRes = employeeNormalClockMapper.updateNumAndSortAndTotalNumById(userId, employeeNormalClock.getId(), newNum, newSort, totalNum, now);
        if (employeeNormalClockRes == 0) {
            throw new RuntimeException("操作失败");
        }

        // 构造 ClockRecord
        ClockRecord clockRecord = ClockRecord.builder()
                .id(SnowUtil.snowId())
                .userId(employeeNormalClock.getUserId())
                .clockType(employeeNormalClock.getClockType())
                .employeeId(employeeNormalClock.getEmployeeId())
                .date(employeeNormalClock.getDate())
                .type(ClockRecord.TYPE_SYSTEM)
                .tagId(0L)
                .num(newNum)
                .sort(newSort)
                .appointOrderId(appointOrder.getId())
                .status(ClockRecord.STATUS_NORMAL)
                .createdAt(now)
                .updatedAt(now)
                .build();
        // The record is TYPE_SYSTEM and carries the order id, so back does not reject it on type
        // and would invalidate that order's arrange data.
        int clockRecordRes = clockRecordMapper.insert(clockRecord);
        if (clockRecordRes == 0) {
            throw new RuntimeException("技师排钟记录新增失败");
        }

        // 构造 EmployeeNormalClock
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "employee_normal_clock:update");
        // Serialized before the setters, so conditionData keeps the pre-update row and the prev
        // fields can take the old sort and num.
        transferMap.put("conditionData", JsonUtil.objToStr(employeeNormalClock));
        employeeNormalClock.setPrevSort(employeeNormalClock.getSort());
        employeeNormalClock.setPrevNum(employeeNormalClock.getNum());
        employeeNormalClock.setTotalNum(totalNum);
        employeeNormalClock.setNum(newNum);
        employeeNormalClock.setSort(newSort);
        employeeNormalClock.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(employeeNormalClock));
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("prev_sort", employeeNormalClock.getPrevSort());
            put("sort", employeeNormalClock.getSort());
            put("prev_num", employeeNormalClock.getPrevNum());
            put("total_num", employeeNormalClock.getTotalNum());
            put("num", employeeNormalClock.getNum());
            put("updated_at", employeeNormalClock.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        // Here the employee update entry is appended before the clock_record create entry, the
        // reverse of the order in updateSortInner.
        transferList.add(transferMap);

        // 构造 ClockRecord
        transferList.add(new HashMap<String, Object>(){{
            put("userId", userId);
            put("type", "clock_record:create");
            put("data", JsonUtil.objToStr(clockRecord));
            put("modifyData", JsonUtil.objToStr(clockRecord));
            put("conditionData", "");
        }});

        // Returns true on success; every failure throws rather than returning false.
        return true;
    }

    /**
     * 技师加1排钟[不修改排序]
     * @param userId 门店ID
     * @param date 业务日期
     * @param projectClockType 排钟类型 0:项目  1:房间
     * @param employeeId 技师ID
     * @param appointOrder 订单数据
     * @param transferList 转换数据列表
     */
    public boolean clockNoChangeSort(long userId, String date, long projectClockType,
                         long employeeId, AppointOrder appointOrder,
                         List<Map<String, Object>> transferList) {
        // 更新技师排钟信息
        EmployeeNormalClock employeeNormalClock = employeeNormalClockMapper.findOneByEmployeeId(userId, date, projectClockType, employeeId);
        // A missing row throws here, while autoBack treats the same case as nothing to do.
        if (employeeNormalClock == null) {
            throw new RuntimeException("技师上班数据不存在");
        }

        int num = employeeNormalClock.getNum();
        int newNum = num + 1;
        // Sort is kept and only num and totalNum go up by one. Example: num 2, sort 4 and totalNum
        // 7 become num 3, sort 4 and totalNum 8.
        int newSort = employeeNormalClock.getSort();
        int totalNum = employeeNormalClock.getTotalNum() + 1;
        long now = Instant.now().getEpochSecond();

        // 操作技师排钟流水
        int employeeNormalClockRes = employeeNormalClockMapper.updateNumAndSortAndTotalNumById(userId, employeeNormalClock.getId(), newNum, newSort, totalNum, now);
        if (employeeNormalClockRes == 0) {
            throw new RuntimeException("操作失败");
        }

        // Other rows holding this sort move to sort + 1, so afterwards this row is the only one at
        // that sort.
        if (!this.updateEqualSort(employeeNormalClock.getUserId(), employeeNormalClock.getClockType(), date, employeeNormalClock.getId(), newSort, transferList)) {
            throw new RuntimeException("更新失败[sort]");
        }

        // 构造 ClockRecord
        ClockRecord clockRecord = ClockRecord.builder()
                .id(SnowUtil.snowId())
                .userId(employeeNormalClock.getUserId())
                .clockType(employeeNormalClock.getClockType())
                .employeeId(employeeNormalClock.getEmployeeId())
                .date(employeeNormalClock.getDate())
                .type(ClockRecord.TYPE_SYSTEM)
                .tagId(0L)
                .num(newNum)
                .sort(newSort)
                .appointOrderId(appointOrder.getId())
                .status(ClockRecord.STATUS_NORMAL)
                .createdAt(now)
                .updatedAt(now)
                .build();
        // A TYPE_SYSTEM record carrying the order id, the same shape that clock writes.
        int clockRecordRes = clockRecordMapper.insert(clockRecord);
        if (clockRecordRes == 0) {
            throw new RuntimeException("技师排钟记录新增失败");
        }

        // 构造 EmployeeNormalClock
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "employee_normal_clock:update");
        transferMap.put("conditionData", JsonUtil.objToStr(employeeNormalClock));
        // Sort is unchanged, so prevSort and sort end up equal.
        employeeNormalClock.setPrevSort(employeeNormalClock.getSort());
        employeeNormalClock.setPrevNum(employeeNormalClock.getNum());
        employeeNormalClock.setTotalNum(totalNum);
        employeeNormalClock.setNum(newNum);
        employeeNormalClock.setSort(newSort);
        employeeNormalClock.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(employeeNormalClock));
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("prev_sort", employeeNormalClock.getPrevSort());
            put("sort", employeeNormalClock.getSort());
            put("prev_num", employeeNormalClock.getPrevNum());
            put("total_num", employeeNormalClock.getTotalNum());
            put("num", employeeNormalClock.getNum());
            put("updated_at", employeeNormalClock.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);

        // 构造 ClockRecord
        transferList.add(new HashMap<String, Object>(){{
            put("userId", userId);
            put("type", "clock_record:create");
            put("data", JsonUtil.objToStr(clockRecord));
            put("modifyData", JsonUtil.objToStr(clockRecord));
            put("conditionData", "");
        }});

        return true;
    }

    // 释放技师上一次号数
    public boolean autoBack(long userId, String appointOrderId, long projectClockType,
                         long employeeId, String date,
                         List<Map<String, Object>> transferList) {
        EmployeeNormalClock employeeNormalClock = employeeNormalClockMapper.findOneByEmployeeId(userId, date, projectClockType, employeeId);
        if (employeeNormalClock == null) {
            // No row for this employee, date and clock type means nothing to release, and the call
            // succeeds without writing.
            return true;
        }

        // clockRecordService.checkAndGetForAutoBack decides whether a release applies; an action
        // value of "no" ends the call, otherwise its clockRecordId entry names the record to
        // invalidate.
        Map<String, Object> lastClockRecordResult = clockRecordService.checkAndGetForAutoBack(userId, appointOrderId, projectClockType, employeeId, date, 0L);

        // 完全无关数据直接返回
        if ("no".equals(lastClockRecordResult.get("action"))) {
            return true;
        }

        // The id arrives as an Object and is converted by commonService.objectToLong; if no record
        // exists for it the call throws.
        long clockRecordId = commonService.objectToLong(lastClockRecordResult.get("clockRecordId"));
        ClockRecord lastClockRecord = clockRecordMapper.findOneById(userId, clockRecordId);
        if (lastClockRecord == null) {
            throw new DataNotExistException("排钟数据不存在");
        }

        int prevSort = employeeNormalClock.getSort();
        int prevNum = employeeNormalClock.getNum();
        // 技师状态采取上一次的号码
        int newNum = employeeNormalClock.getPrevNum();
        int newSort = employeeNormalClock.getPrevSort();
        int totalNum = employeeNormalClock.getTotalNum();
        // Same revert as back: num and sort come from prevNum and prevSort, and totalNum shifts by
        // the difference, so num 3, prevNum 2 and totalNum 6 give totalNum 5. Unlike back, this
        // path checks neither the record's type nor its status and does not touch arrange records.
        totalNum = totalNum + newNum - prevNum;
        long now = Instant.now().getEpochSecond();

        // 操作技师排钟流水
        int employeeNormalClockRes = employeeNormalClockMapper.updateNumAndSortAndTotalNumById(userId, employeeNormalClock.getId(), newNum, newSort, totalNum, now);
        // Zero rows affected throws; nothing here undoes the write unless the caller runs inside a
        // transaction.
        if (employeeNormalClockRes == 0) {
            throw new RuntimeException("操作失败");
        }

        // 构造 EmployeeNormalClock
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "employee_normal_clock:update");
        // Serialized before the setters, so conditionData is the row before the revert and the
        // replaced values go into prevNum and prevSort.
        transferMap.put("conditionData", JsonUtil.objToStr(employeeNormalClock));
        employeeNormalClock.setTotalNum(totalNum);
        employeeNormalClock.setPrevNum(prevNum);
        employeeNormalClock.setPrevSort(prevSort);
        employeeNormalClock.setSort(newSort);
        employeeNormalClock.setNum(newNum);
        employeeNormalClock.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(employeeNormalClock));
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("prev_sort", employeeNormalClock.getPrevSort());
            put("sort", employeeNormalClock.getSort());
            put("prev_num", employeeNormalClock.getPrevNum());
            put("total_num", employeeNormalClock.getTotalNum());
            put("num", employeeNormalClock.getNum());
            put("updated_at", employeeNormalClock.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);

        // 作废上一次排钟记录
        if (!clockRecordService.invalidById(userId, lastClockRecord.getId(), transferList)) {
            throw new RuntimeException("排钟记录作废失败[上一次]");
        }

        // Runs after the row already holds newSort, moving any other row at that sort to sort + 1.
        if (!this.updateEqualSort(userId, projectClockType, date, employeeNormalClock.getId(), newSort, transferList)) {
            throw new RuntimeException("排序值操作失败");
        }
        // Nothing is flushed here; the caller owns transferList.
        return true;
    }

    // 如果有其它排序值相同的, 就把它们的排序值都+1
    private boolean updateEqualSort(long userId, long projectClockType, String date, long id, int sort,
                                    List<Map<String, Object>> transferList) {
        // The first query fetches only ids and drops this row's own id; if no other row holds the
        // sort, it returns before loading full rows.
        List<Long> employeeClockIds = employeeNormalClockMapper.findIdsBySort(userId, date, projectClockType, sort)
                .stream().filter(item -> item != id).collect(Collectors.toList());
        if (employeeClockIds.size() == 0) {
            return true;
        }
        // The second query loads the rows at that sort, again without this row; an empty result
        // also returns true.
        List<EmployeeNormalClock> employeeNormalClockList = employeeNormalClockMapper.findListBySort(userId, date, projectClockType, sort)
                .stream().filter(item -> item.getId() != id).collect(Collectors.toList());
        if (employeeNormalClockList.size() == 0) {
            return true;
        }

        // 更新目标需要调整的序号
        long now = Instant.now().getEpochSecond();
        // Each other row moves by exactly one, with num and totalNum written back unchanged.
        // Example: target sort 3 with rows A and B also at 3 puts both at 4, while rows at other
        // sorts are not touched.
        for (EmployeeNormalClock employeeNormalClock : employeeNormalClockList) {
            int newSort = employeeNormalClock.getSort() + 1;
            int res = employeeNormalClockMapper.updateNumAndSortAndTotalNumById(userId,
                    employeeNormalClock.getId(), employeeNormalClock.getNum(), newSort, employeeNormalClock.getTotalNum(), now);
            if (res == 0) {
                throw new RuntimeException("操作失败");
            }

            // 更新其余需要+1的
            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", userId);
            transferMap.put("type", "employee_normal_clock:update");
            // Serialized before the setters, so conditionData is the row before the shift; the
            // prev fields take the old values, so prevNum ends equal to num.
            transferMap.put("conditionData", JsonUtil.objToStr(employeeNormalClock));
            employeeNormalClock.setTotalNum(employeeNormalClock.getTotalNum());
            employeeNormalClock.setPrevNum(employeeNormalClock.getNum());
            employeeNormalClock.setNum(employeeNormalClock.getNum());
            employeeNormalClock.setPrevSort(employeeNormalClock.getSort());
            employeeNormalClock.setSort(newSort);
            employeeNormalClock.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(employeeNormalClock));
            Map<String, Object> modifyData = new HashMap<String, Object>(){{
                put("prev_sort", employeeNormalClock.getPrevSort());
                put("sort", employeeNormalClock.getSort());
                put("prev_num", employeeNormalClock.getPrevNum());
                put("total_num", employeeNormalClock.getTotalNum());
                put("num", employeeNormalClock.getNum());
                put("updated_at", employeeNormalClock.getUpdatedAt());
            }};
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            transferList.add(transferMap);
        }

        // Returns true whenever it does not throw; any failed update throws and stops the loop
        // partway through.
        return true;
    }
}
