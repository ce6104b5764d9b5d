/*
 * Changes a technician's status row (attendance, clock, booking and operation status) under
 * optimistic locking and builds sync records that describe each change. Every mutating path loads
 * the row by store and employee, checks the current state, and issues a version-checked update
 * that must touch a row. It then serialises the unchanged row as conditionData, applies the new
 * values, an incremented version and the timestamp to the same object, and serialises the full row
 * and the changed columns. Public transactional methods hand these records to
 * TransferCommonService under a business type, while the Inner and NotInsertTransfer variants
 * return them for the caller to store.
 */
package cn.ku52.taishan.schedule.service;

import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInfoWithShiftDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.dto.TransferDto;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.client.FinanceClient;
import cn.ku52.taishan.schedule.dto.EmployeeStatusDto;
import cn.ku52.taishan.schedule.mapper.AppointOrderMapper;
import cn.ku52.taishan.schedule.mapper.EmployeeStatusMapper;
import cn.ku52.taishan.schedule.model.AppointOrder;
import cn.ku52.taishan.schedule.model.EmployeeStatus;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class EmployeeStatusService {

    private static final Logger log = LoggerFactory.getLogger(EmployeeStatusService.class);

    /**
     * Used only when a technician becomes free, to stamp the employee time on a waiting appoint
     * order.
     */
    @Resource
    AppointOrderMapper appointOrderMapper;

    @Resource
    EmployeeStatusMapper employeeStatusMapper;

    @Autowired
    TransferCommonService transferCommonService;

    /**
     * Supplies the store's business date and its zero time, which onWorkInner uses to place the
     * shift start.
     */
    @Autowired
    CommonService commonService;

    @Autowired
    ModelMapper modelMapper;

    /**
     * Called only when a busy technician is set free through updateOperationStatus; its returned
     * records are stored with the status change.
     */
    @Autowired
    FinanceClient financeClient;

    /**
     * Source of the technician's shift; onWorkInner refuses to clock in without it.
     */
    @Autowired
    BasicClient basicClient;

    /**
     * Permission check used only by updateBookingStatus.
     */
    @Autowired
    GateService gateService;


    /**
     * 技师状态更新为上班
     *
     * @param userId     门店ID
     * @param employeeId 技师ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void onWork(long userId, long employeeId) {
        // The single record is wrapped in a list because insertListByDto takes a list; if
        // onWorkInner throws, nothing is inserted and the transaction rolls back.
        List<TransferDto> tempTransferList = new ArrayList<>();
        tempTransferList.add(onWorkInner(userId, employeeId));
        transferCommonService.insertListByDto(tempTransferList, "employee_status:on_work");

    }

    /**
     * Persists the status change but not its sync record: the returned TransferDto must be
     * inserted by the caller, as onWork does. Called from onWork it runs inside that method's
     * transaction.
     */
    public TransferDto onWorkInner(long userId, long employeeId) {
        EmployeeStatus employeeStatus = employeeStatusMapper.findOneByEmployeeId(userId, employeeId);
        if (employeeStatus == null) {
            throw new DataNotExistException("技师状态不存在 ID: " + employeeId);
        }

        //判断当前状态
        if (employeeStatus.getAttendanceStatus() != EmployeeStatus.ATTENDANCE_STATUS_REST) {
            // Only a resting technician can clock in; work and overtime both count as already on
            // duty.
            throw new RuntimeException("技师还没有下班，不可再次操作上班");
        }
        JsonResult<EmployeeInfoWithShiftDto> shiftRes = basicClient.employeeInfoFindWithShiftByEmployeeId(userId, employeeId);
        if (!shiftRes.isSuccess()) {
            // A failed remote call aborts before any write, so the status row stays unchanged.
            throw new RuntimeException("basic模块接口错误: " + shiftRes.getMessage());
        }

        // A shift or begin value of 0 is treated the same as missing data, so a shift whose begin
        // offset is exactly 0 is also refused.
        if (shiftRes.getData() == null || 0 == shiftRes.getData().getShift() || 0 == shiftRes.getData().getBegin()) {
            throw new RuntimeException("该员工暂无班次信息,不可操作上班");

        }

        //当前营业日期
        String businessDate = commonService.getBusinessDate(userId);
        long businessZeroTime = commonService.zeroTimeForDate(businessDate);

        int begin = shiftRes.getData().getBegin();
        long now = Instant.now().getEpochSecond();
        // begin is added as seconds after the business date's zero time and compared with now in
        // epoch seconds. Example: zero time 1,700,000,000 and begin 36,000 give a shift start of
        // 1,700,036,000; clocking in at 1,700,030,000 is before it, so the status becomes
        // overtime, while clocking in at or after the start gives work.
        long shiftBeginTime = businessZeroTime + begin;
        int attendanceStatus = EmployeeStatus.ATTENDANCE_STATUS_WORK;
        if (shiftBeginTime > now) {
            attendanceStatus = EmployeeStatus.ATTENDANCE_STATUS_OVERTIME;
        }

        // Passing the version that was read makes this a compare-and-set; 0 rows means the row no
        // longer matched, for example after a concurrent change, and the exception rolls back the
        // transaction.
        int res = employeeStatusMapper.updateAttendanceStatusById(userId, employeeStatus.getId(), attendanceStatus, employeeStatus.getVersion(), now);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }

        //封装同步数据的transfer
        TransferDto transferDto = TransferDto.builder().userId(userId)
                .type("employee_status:update")
                .conditionData(JsonUtil.objToStr(employeeStatus))
                .build();

        // These setters must run after conditionData was serialised, so conditionData keeps the
        // old state and old version while data holds the new one.
        employeeStatus.setAttendanceStatus(attendanceStatus);
        employeeStatus.setVersion(employeeStatus.getVersion() + 1);
        employeeStatus.setUpdatedAt(now);

        transferDto.setData(JsonUtil.objToStr(employeeStatus));

        // Keys are column names and list only the columns this change touched, together with
        // version and updated_at.
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("attendance_status", employeeStatus.getAttendanceStatus());
            put("version", employeeStatus.getVersion());
            put("updated_at", employeeStatus.getUpdatedAt());
        }};
        transferDto.setModifyData(JsonUtil.objToStr(modifyData));
        return transferDto;
    }

    /**
     * 技师状态更新为下班
     *
     * @param userId     门店ID
     * @param employeeId 技师ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void offWork(long userId, long employeeId) {
        // Same flow as onWork, but recorded under the off-work business type.
        List<TransferDto> tempTransferList = new ArrayList<>();
        tempTransferList.add(offWorkInner(userId, employeeId));
        transferCommonService.insertListByDto(tempTransferList, "employee_status:off_work");
    }

    /**
     * Like onWorkInner, it returns the record without storing it; callers outside offWork must
     * insert it themselves.
     */
    public TransferDto offWorkInner(long userId, long employeeId) {
        EmployeeStatus employeeStatus = employeeStatusMapper.findOneByEmployeeId(userId, employeeId);
        if (employeeStatus == null) {
            throw new DataNotExistException("技师状态不存在 ID: " + employeeId);
        }

        //判断当前状态
        if (employeeStatus.getAttendanceStatus() == EmployeeStatus.ATTENDANCE_STATUS_REST) {
            // Any non-rest status, work or overtime, can be clocked out, and no shift check
            // applies here.
            throw new RuntimeException("技师还没有上班，不可操作下班");
        }

        long now = Instant.now().getEpochSecond();
        // The status is always set to rest, whatever the previous on-duty status was.
        int res = employeeStatusMapper.updateAttendanceStatusById(userId, employeeStatus.getId(), EmployeeStatus.ATTENDANCE_STATUS_REST, employeeStatus.getVersion(), now);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }

        //封装同步数据的transfer
        TransferDto transferDto = TransferDto.builder().userId(userId)
                .type("employee_status:update")
                .conditionData(JsonUtil.objToStr(employeeStatus))
                .build();

        // Mirrors the update in memory after conditionData captured the old row.
        employeeStatus.setAttendanceStatus(EmployeeStatus.ATTENDANCE_STATUS_REST);
        employeeStatus.setVersion(employeeStatus.getVersion() + 1);
        employeeStatus.setUpdatedAt(now);

        transferDto.setData(JsonUtil.objToStr(employeeStatus));

        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("attendance_status", employeeStatus.getAttendanceStatus());
            put("version", employeeStatus.getVersion());
            put("updated_at", employeeStatus.getUpdatedAt());
        }};
        transferDto.setModifyData(JsonUtil.objToStr(modifyData));

        return transferDto;
    }


    /**
     * 查询技师状态列表
     *
     * @param userId      门店ID
     * @param employeeIds 技师ID列表
     * @return Dto
     */
    public List<EmployeeStatusDto> findListByEmployeeIds(long userId, List<Long> employeeIds) {
        // No argument checks are made here; each row is mapped to a DTO in the order the mapper
        // returns them.
        return employeeStatusMapper.findListByEmployeeIds(userId, employeeIds).stream().map(item -> modelMapper.map(item, EmployeeStatusDto.class)).collect(Collectors.toList());
    }

    /**
     * 查询忙碌状态列表
     *
     * @param userId 门店ID
     * @return 忙碌列表
     */
    public List<EmployeeStatusDto> findOperationStatusBusyList(long userId) {
        // Rejects a non-positive store ID before any query runs.
        if (userId <= 0) {
            throw new ValidationException("门店ID不合法");
        }

        return employeeStatusMapper.findListByUserIdAndOperationStatus(userId, EmployeeStatus.OPERATION_STATUS_BUSY)
                .stream()
                .map(item -> modelMapper.map(item, EmployeeStatusDto.class))
                .collect(Collectors.toList());
    }


    /**
     * 改变技师的钟的状态（优先排钟、普通）
     *
     * @param operator    操作人
     * @param employeeId  技师ID
     * @param clockStatus 钟状态：20优先排钟，其他为普通
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateClockStatus(Operator operator, long employeeId, int clockStatus) {
        // The store scope comes from the operator, so a technician of another store is not found
        // and raises DataNotExistException.
        EmployeeStatus employeeStatus = employeeStatusMapper.findOneByEmployeeId(operator.getUserId(), employeeId);
        if (employeeStatus == null) {
            throw new DataNotExistException("技师状态不存在 ID: " + employeeId);
        }

        if (employeeStatus.getClockStatus() == clockStatus) {
            // Setting the current value again is refused; any value other than CLOCK_STATUS_PRIOR
            // gets the "already cancelled" message.
            throw new RuntimeException(EmployeeStatus.CLOCK_STATUS_PRIOR == clockStatus ? "该技师已经是优先排钟状态" : "该技师已经是取消优先排钟状态");
        }

        long now = Instant.now().getEpochSecond();

        // Version-checked update; 0 rows aborts and rolls back.
        int res = employeeStatusMapper.updateClockStatusById(operator.getUserId(), employeeStatus.getId(), clockStatus, employeeStatus.getVersion(), now);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }

        //封装同步数据的transfer
        Map<String, Object> transfer = new HashMap<>();

        // Built as a plain map with the same keys the TransferDto builder fills elsewhere, since
        // insertList takes maps.
        transfer.put("userId", operator.getUserId());
        transfer.put("type", "employee_status:update");
        transfer.put("conditionData", JsonUtil.objToStr(employeeStatus));

        // Runs after conditionData was captured, so old and new states stay distinct.
        employeeStatus.setClockStatus(clockStatus);
        employeeStatus.setVersion(employeeStatus.getVersion() + 1);
        employeeStatus.setUpdatedAt(now);

        transfer.put("data", JsonUtil.objToStr(employeeStatus));

        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("clock_status", employeeStatus.getClockStatus());
            put("version", employeeStatus.getVersion());
            put("updated_at", employeeStatus.getUpdatedAt());
        }};
        transfer.put("modifyData", JsonUtil.objToStr(modifyData));

        List<Map<String, Object>> tempTransferList = new ArrayList<>();
        tempTransferList.add(transfer);

        // The business type is chosen by the target status: prior, or normal for any other value.
        if (EmployeeStatus.CLOCK_STATUS_PRIOR == clockStatus) {
            transferCommonService.insertList(tempTransferList, "employee_status:clock_prior");
        } else {
            transferCommonService.insertList(tempTransferList, "employee_status:clock_normal");

        }
    }

    /**
     * Clears the booking flag and returns its sync record without storing it; it is not
     * transactional on its own. Only employeeId is validated, and userId is only used to scope the
     * lookup.
     */
    public Map<String, Object> updateBookingStatusNoBuEmployeeId(long userId, long employeeId) {
        if (employeeId <= 0) {
            throw new ValidationException("技师ID不合法");
        }

        Map<String, Object> transfer = new HashMap<>(16);

        EmployeeStatus employeeStatus = employeeStatusMapper.findOneByEmployeeId(userId, employeeId);
        if (employeeStatus == null) {
            throw new DataNotExistException("技师状态不存在 ID: " + employeeId);
        }

        if (employeeStatus.getBookingStatus() == EmployeeStatus.BOOKING_STATUS_NO) {
            // Already not booked: nothing is written and an empty map is returned, so callers must
            // accept an empty record.
            return transfer;
        }

        long now = Instant.now().getEpochSecond();
        // Version-checked update; a stale version gives 0 rows and an exception.
        int res = employeeStatusMapper.updateBookingStatusById(userId, employeeStatus.getId(), EmployeeStatus.BOOKING_STATUS_NO, employeeStatus.getVersion(), now);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
        transfer.put("userId", userId);
        transfer.put("type", "employee_status:update");
        transfer.put("conditionData", JsonUtil.objToStr(employeeStatus));

        // Applied after conditionData captured the pre-change row.
        employeeStatus.setBookingStatus(EmployeeStatus.BOOKING_STATUS_NO);
        employeeStatus.setVersion(employeeStatus.getVersion() + 1);
        employeeStatus.setUpdatedAt(now);

        transfer.put("data", JsonUtil.objToStr(employeeStatus));

        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("booking_status", employeeStatus.getBookingStatus());
            put("version", employeeStatus.getVersion());
            put("updated_at", employeeStatus.getUpdatedAt());
        }};
        transfer.put("modifyData", JsonUtil.objToStr(modifyData));

        return transfer;
    }

    /**
     * 改变技师的预约状态
     *
     * @param operator      操作人
     * @param employeeId    技师ID
     * @param bookingStatus 预约状态：20预约，其他为取消预约
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateBookingStatus(Operator operator, long employeeId, int bookingStatus) {
        // Permission is checked for the currently authenticated operator from AuthContext against
        // a fixed task ID; the operator parameter only supplies the store ID.
        boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 144002L);
        if (!task) {
            throw new RuntimeException("您没有技师状态操作类操作技师状态的权限");
        }

        EmployeeStatus employeeStatus = employeeStatusMapper.findOneByEmployeeId(operator.getUserId(), employeeId);
        if (employeeStatus == null) {
            throw new DataNotExistException("数据不存在 ID: " + employeeId);
        }

        if (employeeStatus.getBookingStatus() == bookingStatus) {
            // Setting the current value again is refused; any value other than BOOKING_STATUS_YES
            // gets the "already cancelled" message.
            throw new RuntimeException(bookingStatus == EmployeeStatus.BOOKING_STATUS_YES ? "该技师已经是预约状态" : "该技师已经是取消预约状态");
        }

        long now = Instant.now().getEpochSecond();

        // Version-checked update; 0 rows aborts and rolls back.
        int res = employeeStatusMapper.updateBookingStatusById(operator.getUserId(), employeeStatus.getId(), bookingStatus, employeeStatus.getVersion(), now);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
        List<Map<String, Object>> tempTransferList = new ArrayList<>();
        //封装同步数据的transfer
        Map<String, Object> transfer = new HashMap<>();

        transfer.put("userId", operator.getUserId());
        transfer.put("type", "employee_status:update");
        transfer.put("conditionData", JsonUtil.objToStr(employeeStatus));

        // Applied after conditionData was serialised, which keeps the old booking state in it.
        employeeStatus.setBookingStatus(bookingStatus);
        employeeStatus.setVersion(employeeStatus.getVersion() + 1);
        employeeStatus.setUpdatedAt(now);

        transfer.put("data", JsonUtil.objToStr(employeeStatus));

        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("booking_status", employeeStatus.getBookingStatus());
            put("version", employeeStatus.getVersion());
            put("updated_at", employeeStatus.getUpdatedAt());
        }};
        transfer.put("modifyData", JsonUtil.objToStr(modifyData));

        tempTransferList.add(transfer);

        // Any value other than BOOKING_STATUS_YES is recorded under the booking-cancelled business
        // type.
        if (bookingStatus == EmployeeStatus.BOOKING_STATUS_YES) {
            transferCommonService.insertList(tempTransferList, "employee_status:booking_status_yes");
        } else {
            transferCommonService.insertList(tempTransferList, "employee_status:booking_status_no");
        }
    }

    /**
     * 技师的业务状态改变为忙碌
     *
     * @param userId     门店号
     * @param employeeId 技师ID
     */
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> updateOperationStatusBusy(long userId, long employeeId) {
        EmployeeStatus employeeStatus = employeeStatusMapper.findOneByEmployeeId(userId, employeeId);
        if (employeeStatus == null) {
            throw new DataNotExistException("技师状态不存在 ID: " + employeeId);
        }

        //如果之前就是忙碌的话就直接返回了
        if (employeeStatus.getOperationStatus() == EmployeeStatus.OPERATION_STATUS_BUSY) {
            // Already busy: no write happens and an empty map is returned instead of a record.
            return new HashMap<>();
        }
        List<Map<String, Object>> transferList = new ArrayList<>();

        // Busy keeps the existing clock type, and since only the free path appends an appoint
        // order record, the list holds exactly one entry.
        updateOperationStatusInner(employeeStatus, EmployeeStatus.OPERATION_STATUS_BUSY, employeeStatus.getClockType(), transferList);
        // The record is returned, not inserted; the caller is responsible for storing it.
        return transferList.get(0);
    }

    /**
     * 技师的业务状态
     *
     * @param operator        操作人
     * @param employeeId      技师ID
     * @param operationStatus 状态  10为空闲  30为暂停
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateOperationStatus(Operator operator, long employeeId, int operationStatus) {
        EmployeeStatus employeeStatus = employeeStatusMapper.findOneByEmployeeId(operator.getUserId(), employeeId);
        if (employeeStatus == null) {
            throw new DataNotExistException("技师状态不存在 ID: " + employeeId);
        }
        // Captured before the free branch may reset it to 0.
        int clockType = employeeStatus.getClockType();

        if (employeeStatus.getOperationStatus() == operationStatus) {
            // Setting the current status again is refused; any value other than suspend gets the
            // "already free" message.
            throw new RuntimeException(operationStatus == EmployeeStatus.OPERATION_STATUS_SUSPEND ? "该技师已经是暂停状态" : "该技师已经是空闲状态");
        }

        List<Map<String, Object>> transferList = new ArrayList<>();
        if (operationStatus == EmployeeStatus.OPERATION_STATUS_FREE) {
            if (employeeStatus.getOperationStatus() == EmployeeStatus.OPERATION_STATUS_BUSY) {
                // Freeing a busy technician first asks finance to finish the technician's
                // consumption; its records go into the list ahead of the status record and are
                // stored in the same insert.
                JsonResult<List<Map<String, Object>>> jsonResult = financeClient.consumeFinishByEmployeeId(operator.getUserId(), employeeId);
                if (!jsonResult.isSuccess()) {
                    throw new RuntimeException("finance模块接口错误: " + jsonResult.getMessage());
                }
                transferList.addAll(jsonResult.getData());
            }

            // Free clears the clock type; updateOperationStatusInner also forces this.
            clockType = 0;
        }

        updateOperationStatusInner(employeeStatus, operationStatus, clockType, transferList);

        // Any status other than suspend is recorded under the free business type.
        if (operationStatus == EmployeeStatus.OPERATION_STATUS_SUSPEND) {
            transferCommonService.insertList(transferList, "employee_status:suspend");
        } else {
            transferCommonService.insertList(transferList, "employee_status:free");
        }
    }

    /**
     * Shared core of every operation-status change: it writes the row, then appends its record,
     * and for free possibly an appoint order record, to the caller's list without storing
     * anything. Callers provide the transaction and the insert.
     */
    public void updateOperationStatusInner(EmployeeStatus employeeStatus, int operationStatus, int clockType, List<Map<String, Object>> transferList) {
        if (operationStatus == EmployeeStatus.OPERATION_STATUS_FREE) {
            // Free always clears the clock type, whatever value the caller passed.
            clockType = 0;
        }
        long now = Instant.now().getEpochSecond();
        // The store ID comes from the loaded row, so callers need not pass it separately.
        int res = employeeStatusMapper.updateOperationStatusById(employeeStatus.getUserId(), employeeStatus.getId(), operationStatus, clockType, employeeStatus.getVersion(), now);
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }

        //封装同步数据的transfer
        Map<String, Object> transfer = new HashMap<>();

        transfer.put("userId", employeeStatus.getUserId());
        transfer.put("type", "employee_status:update");
        // Serialised before the setters below so it keeps the pre-change row.
        transfer.put("conditionData", JsonUtil.objToStr(employeeStatus));

        employeeStatus.setOperationStatus(operationStatus);
        employeeStatus.setClockType(clockType);
        employeeStatus.setVersion(employeeStatus.getVersion() + 1);
        employeeStatus.setUpdatedAt(now);

        transfer.put("data", JsonUtil.objToStr(employeeStatus));

        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("operation_status", employeeStatus.getOperationStatus());
            put("clock_type", employeeStatus.getClockType());
            put("version", employeeStatus.getVersion());
            put("updated_at", employeeStatus.getUpdatedAt());
        }};
        transfer.put("modifyData", JsonUtil.objToStr(modifyData));
        // The status record is always appended before any appoint order record.
        transferList.add(transfer);

        // 如果技师是空闲,把相应的排钟列表中的技师安排时间更新了
        if (EmployeeStatus.OPERATION_STATUS_FREE == operationStatus) {
            // Only one appoint order is looked up for this technician, and it is stamped only when
            // its employee time is still 0; otherwise nothing more is written.
            AppointOrder appointOrder = appointOrderMapper.findOneByEmployeeIdAndOrderBy(employeeStatus.getUserId(), employeeStatus.getEmployeeId());
            if (appointOrder != null && appointOrder.getEmployeeTime() == 0) {
                // 更新排钟的技师安排时间
                int appointOrderRes = appointOrderMapper.updateEmployeeTimeById(appointOrder.getId(), now, appointOrder.getVersion(), now);
                if (appointOrderRes == 0) {
                    throw new RuntimeException("技师空闲更新排钟的技师安排时间失败");
                }
                //封装同步数据的transfer
                Map<String, Object> appointOrderTransfer = new HashMap<>();
                appointOrderTransfer.put("userId", employeeStatus.getUserId());
                appointOrderTransfer.put("type", "appoint_order:update");
                // Captured before the appoint order is changed in memory, matching the status
                // record's old/new pattern.
                appointOrderTransfer.put("conditionData", JsonUtil.objToStr(appointOrder));

                appointOrder.setEmployeeTime(now);
                appointOrder.setVersion(appointOrder.getVersion() + 1);
                appointOrder.setUpdatedAt(now);

                appointOrderTransfer.put("data", JsonUtil.objToStr(appointOrder));
                Map<String, Object> modifyData2 = new HashMap<String, Object>() {{
                    put("employee_time", appointOrder.getEmployeeTime());
                    put("version", appointOrder.getVersion());
                    put("updated_at", appointOrder.getUpdatedAt());
                }};
                appointOrderTransfer.put("modifyData", JsonUtil.objToStr(modifyData2));

                transferList.add(appointOrderTransfer);
            }
        }
    }


    /**
     * 把正在服务中的技师状态改为空闲
     *
     * @param userId       门店ID
     * @param employeeId   技师ID
     * @param businessType 业务操作类型
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean updateFreeByEmployeeId(long userId, long employeeId, String businessType) {
        // The business type becomes the insert's business type, so an empty one is refused before
        // any lookup.
        if (StringUtils.isEmpty(businessType)) {
            throw new RuntimeException("业务操作类型不允许为空");
        }
        EmployeeStatus employeeStatus = employeeStatusMapper.findOneByEmployeeId(userId, employeeId);
        if (employeeStatus == null) {
            throw new DataNotExistException("技师状态不存在 ID: " + employeeId);
        }
        // Only a busy technician can be freed here; free or suspended ones are refused.
        if (EmployeeStatus.OPERATION_STATUS_BUSY != employeeStatus.getOperationStatus()) {
            throw new RuntimeException("当前技师不是忙碌的状态,不允许置为空闲");
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        // Passes clock type 0, matching the reset that free forces anyway.
        updateOperationStatusInner(employeeStatus, EmployeeStatus.OPERATION_STATUS_FREE, 0, transferList);
        transferCommonService.insertList(transferList, businessType);
        return true;
    }

    /**
     * 把正在服务中的技师状态改为空闲
     *
     * @param userId       门店ID
     * @param employeeId   技师ID
     */
    public List<Map<String, Object>> updateFreeByEmployeeIdNotInsertTransfer(long userId, long employeeId) {
        // Same checks and writes as updateFreeByEmployeeId, but it is not transactional itself and
        // returns the records for the caller to store.
        EmployeeStatus employeeStatus = employeeStatusMapper.findOneByEmployeeId(userId, employeeId);
        if (employeeStatus == null) {
            throw new DataNotExistException("技师状态不存在 ID: " + employeeId);
        }
        if (EmployeeStatus.OPERATION_STATUS_BUSY != employeeStatus.getOperationStatus()) {
            throw new RuntimeException("当前技师不是忙碌的状态,不允许置为空闲");
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        updateOperationStatusInner(employeeStatus, EmployeeStatus.OPERATION_STATUS_FREE, 0, transferList);
        return transferList;
    }
}
