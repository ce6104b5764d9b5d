/*
 * Records an employee's clock-in or clock-out and queues the resulting changes for transfer.
 * onWork and offWork each insert a punch record through createInner and then look up the employee.
 * For employees of type 20 they also collect the status change from employeeStatusService. Every
 * collected TransferDto is then passed to transferCommonService in one batch tagged with the
 * action.
 */
package cn.ku52.taishan.schedule.service;

import cn.hutool.core.date.DateUtil;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.common.dto.TransferDto;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.client.FinanceClient;
import cn.ku52.taishan.schedule.mapper.PunchRecordMapper;
import cn.ku52.taishan.schedule.model.PunchRecord;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PunchRecordService {
    @Autowired
    private EmployeeStatusService employeeStatusService;
    @Autowired
    private TransferCommonService transferCommonService;
    @Autowired
    private PunchRecordMapper punchRecordMapper;
    @Autowired
    private CommonService commonService;

    @Autowired
    FinanceClient financeClient;

    /**
     * The punch insert happens before the employee lookup; if the lookup or the status change
     * throws, the transaction rolls the insert back.
     */
    @Transactional(rollbackFor = Exception.class)
    public void onWork(long userId, long employeeId) {
        // 事务代码
        List<TransferDto> tempTransferList = new ArrayList<>();
        tempTransferList.add(createInner(userId, employeeId, PunchRecord.TYPE_ON_WORK));
        EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoDtoById(userId, employeeId, "员工不存在");
        if (employeeInfoDto.getType() == 20) {
            // 技师排班设置状态
            tempTransferList.add(employeeStatusService.onWorkInner(userId, employeeId));
        }
        // 添加到消息队列中
        transferCommonService.insertListByDto(tempTransferList, "employee_punch_record:on_work");
    }

    /**
     * Mirrors onWork with the off-work punch type, the off-work status change and its own batch
     * tag.
     */
    @Transactional(rollbackFor = Exception.class)
    public void offWork(long userId, long employeeId) {
        // 事务代码
        List<TransferDto> tempTransferList = new ArrayList<>();
        tempTransferList.add(createInner(userId, employeeId, PunchRecord.TYPE_OFF_WORK));
        EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoDtoById(userId, employeeId, "员工不存在");
        if (employeeInfoDto.getType() == 20) {
            // 技师排班设置状态
            tempTransferList.add(employeeStatusService.offWorkInner(userId, employeeId));
        }
        // 添加到消息队列中
        transferCommonService.insertListByDto(tempTransferList, "employee_punch_record:off_work");
    }

    /**
     * Has no transaction of its own; when called from onWork or offWork it runs inside their
     * transaction.
     */
    public TransferDto createInner(long userId, long employeeId, int type) {
        // The record's date comes from the tenant's business date, while createdAt and updatedAt
        // take Hutool's current-time string.
        PunchRecord punchRecord = PunchRecord.builder()
                .userId(userId)
                .employeeId(employeeId)
                .type(type)
                .date(commonService.getBusinessDate(userId))
                .createdAt(DateUtil.now())
                .updatedAt(DateUtil.now()).build();
        int res = punchRecordMapper.insert(punchRecord);
        // A zero insert count throws, so the caller's transaction rolls back instead of queuing a
        // record that was not stored.
        if (res == 0) {
            throw new RuntimeException("操作失败");
        }
        // Both data and modifyData carry the full serialized record.
        return TransferDto.builder()
                .userId(punchRecord.getUserId())
                .type("punch_record:create")
                .data(JsonUtil.objToStr(punchRecord))
                .modifyData(JsonUtil.objToStr(punchRecord))
                .conditionData("")
                .build();
    }
}
