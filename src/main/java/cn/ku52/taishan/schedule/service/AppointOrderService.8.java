package cn.ku52.taishan.schedule.service;

import cn.hutool.core.bean.BeanUtil;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.schedule.dto.AppointOrderList;
import cn.ku52.taishan.schedule.dto.AppointOrderPadDto;
import cn.ku52.taishan.schedule.dto.AppointOrderPadList;
import cn.ku52.taishan.schedule.dto.AppointOrderPadSearch;
import cn.ku52.taishan.schedule.dto.AppointOrderSearch;
import cn.ku52.taishan.schedule.mapper.AppointOrderMapper;
import cn.ku52.taishan.schedule.model.AppointOrder;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class AppointOrderService {

    @Resource
    AppointOrderMapper appointOrderMapper;

    @Autowired
    BasicClient basicClient;

    @Autowired
    CommonService commonService;

    @Autowired
    TransferCommonService transferCommonService;

    @Transactional(rollbackFor = Exception.class)
    public void backwardById(Operator operator, String id) {
        if (StringUtils.isEmpty(id)) {
            throw new ValidationException("排钟ID不允许为空");
        }
        AppointOrder appointOrder = appointOrderMapper.findOneByIdAndUserId(operator.getUserId(), id);
        if (appointOrder == null) {
            throw new DataNotExistException("排钟数据不存在");
        }
        if (appointOrder.getStatus() != 10) {
            throw new ValidationException("排钟数据已处理，不可操作");
        }
        if (appointOrder.getType() != 20) {
            throw new ValidationException("排钟数据非智能排钟，不可操作");
        }
        if (appointOrder.getEmployeeId() > 0) {
            throw new ValidationException("排钟数据已安排技师，不可操作");
        }
        long now = Instant.now().getEpochSecond();
        AppointOrder appointOrderMax = appointOrderMapper.findBackwardById(operator.getUserId(), appointOrder.getAppointSort());
        if (appointOrderMax == null) {
            throw new RuntimeException("该排钟已是最后，不可移动");
        }
        BigInteger appointSortMax = appointOrderMax.getAppointSort();
        BigInteger appointSort = appointOrder.getAppointSort();
        int appointOrderRes = appointOrderMapper.updateAppointSortByIdForExchangeSort(appointOrder.getId(), appointOrder.getUserId(), appointOrder.getAppointSort(), appointSortMax, appointOrder.getVersion(), now);
        if (appointOrderRes == 0) {
            throw new RuntimeException("操作失败");
        }
        int appointOrderMinRes = appointOrderMapper.updateAppointSortByIdForExchangeSort(appointOrderMax.getId(), appointOrderMax.getUserId(), appointOrderMax.getAppointSort(), appointSort, appointOrderMax.getVersion(), now);
        if (appointOrderMinRes == 0) {
            throw new RuntimeException("操作失败");
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", operator.getUserId());
        transferMap.put("type", "appoint_order:update");
        transferMap.put("conditionData", JsonUtil.objToStr(appointOrder));
        appointOrder.setAppointSort(appointSortMax);
        appointOrder.setVersion(appointOrder.getVersion() + 1);
        appointOrder.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(appointOrder));
        Map<String, Object> modifyData = new HashMap<String, Object>() {
            {
                put("appoint_sort", appointOrder.getAppointSort());
                put("version", appointOrder.getVersion());
                put("updated_at", appointOrder.getUpdatedAt());
            }
        };
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
        Map<String, Object> transferMapMax = new HashMap<>();
        transferMapMax.put("userId", operator.getUserId());
        transferMapMax.put("type", "appoint_order:update");
        transferMapMax.put("conditionData", JsonUtil.objToStr(appointOrderMax));
        appointOrderMax.setAppointSort(appointSort);
        appointOrderMax.setVersion(appointOrderMax.getVersion() + 1);
        appointOrderMax.setUpdatedAt(now);
        transferMapMax.put("data", JsonUtil.objToStr(appointOrderMax));
        Map<String, Object> modifyDataMax = new HashMap<String, Object>() {
            {
                put("appoint_sort", appointOrderMax.getAppointSort());
                put("version", appointOrderMax.getVersion());
                put("updated_at", appointOrderMax.getUpdatedAt());
            }
        };
        transferMapMax.put("modifyData", JsonUtil.objToStr(modifyDataMax));
        transferList.add(transferMapMax);
        transferCommonService.insertList(transferList, "appoint_order:backward");
    }

    @Transactional(rollbackFor = Exception.class)
    public void forwardById(Operator operator, String id) {
        if (StringUtils.isEmpty(id)) {
            throw new ValidationException("排钟ID不允许为空");
        }
        AppointOrder appointOrder = appointOrderMapper.findOneByIdAndUserId(operator.getUserId(), id);
        if (appointOrder == null) {
            throw new DataNotExistException("排钟数据不存在");
        }
        if (appointOrder.getStatus() != 10) {
            throw new ValidationException("排钟数据已处理，不可操作");
        }
        if (appointOrder.getType() != 20) {
            throw new ValidationException("排钟数据非智能排钟，不可操作");
        }
        if (appointOrder.getEmployeeId() > 0) {
            throw new ValidationException("排钟数据已安排技师，不可操作");
        }
        long now = Instant.now().getEpochSecond();
        AppointOrder appointOrderMin = appointOrderMapper.findForwardById(operator.getUserId(), appointOrder.getAppointSort());
        if (appointOrderMin == null) {
            throw new RuntimeException("该排钟已是最优先，不可移动");
        }
        BigInteger appointSortMin = appointOrderMin.getAppointSort();
        BigInteger appointSort = appointOrder.getAppointSort();
        int appointOrderRes = appointOrderMapper.updateAppointSortByIdForExchangeSort(appointOrder.getId(), appointOrder.getUserId(), appointOrder.getAppointSort(), appointSortMin, appointOrder.getVersion(), now);
        if (appointOrderRes == 0) {
            throw new RuntimeException("操作失败");
        }
        int appointOrderMinRes = appointOrderMapper.updateAppointSortByIdForExchangeSort(appointOrderMin.getId(), appointOrderMin.getUserId(), appointOrderMin.getAppointSort(), appointSort, appointOrderMin.getVersion(), now);
        if (appointOrderMinRes == 0) {
            throw new RuntimeException("操作失败");
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", operator.getUserId());
        transferMap.put("type", "appoint_order:update");
        transferMap.put("conditionData", JsonUtil.objToStr(appointOrder));
        appointOrder.setAppointSort(appointSortMin);
        appointOrder.setVersion(appointOrder.getVersion() + 1);
        appointOrder.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(appointOrder));
        Map<String, Object> modifyData = new HashMap<String, Object>() {
            {
                put("appoint_sort", appointOrder.getAppointSort());
                put("version", appointOrder.getVersion());
                put("updated_at", appointOrder.getUpdatedAt());
            }
        };
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);
        Map<String, Object> transferMapMin = new HashMap<>();
        transferMapMin.put("userId", operator.getUserId());
        transferMapMin.put("type", "appoint_order:update");
        transferMapMin.put("conditionData", JsonUtil.objToStr(appointOrderMin));
        appointOrderMin.setAppointSort(appointSort);
        appointOrderMin.setVersion(appointOrderMin.getVersion() + 1);
        appointOrderMin.setUpdatedAt(now);
        transferMapMin.put("data", JsonUtil.objToStr(appointOrderMin));
        Map<String, Object> modifyDataMin = new HashMap<String, Object>() {
            {
                put("appoint_sort", appointOrderMin.getAppointSort());
                put("version", appointOrderMin.getVersion());
                put("updated_at", appointOrderMin.getUpdatedAt());
            }
        };
        transferMapMin.put("modifyData", JsonUtil.objToStr(modifyDataMin));
        transferList.add(transferMapMin);
        transferCommonService.insertList(transferList, "appoint_order:forward");
    }

    @Transactional(rollbackFor = Exception.class)
    public void topByRoom(Operator operator, Long roomId) {
        if (roomId == null || roomId <= 0) {
            throw new ValidationException("房间ID不允许为空");
        }
        List<AppointOrder> appointOrderList = appointOrderMapper.findListForTopByRoom(operator.getUserId(), roomId);
        if (appointOrderList.size() == 0) {
            throw new RuntimeException("该房间暂无可以置顶的排钟数据");
        }
        long now = Instant.now().getEpochSecond();
        Integer appointOrderSort = appointOrderMapper.findTopSortForTopByRoom(operator.getUserId());
        int sort = 0;
        if (appointOrderSort != null) {
            sort = appointOrderSort;
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        for (int i = 0; i < appointOrderList.size(); i++) {
            int sortEnd = sort + i + 1;
            AppointOrder appointOrder = appointOrderList.get(i);
            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", operator.getUserId());
            transferMap.put("type", "appoint_order:update");
            transferMap.put("conditionData", JsonUtil.objToStr(appointOrder));
            int updateRes = appointOrderMapper.updateSortById(appointOrder.getId(), sortEnd, appointOrder.getVersion(), now);
            if (updateRes == 0) {
                throw new RuntimeException("操作失败");
            }
            appointOrder.setSort(sortEnd);
            appointOrder.setVersion(appointOrder.getVersion() + 1);
            appointOrder.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(appointOrder));
            Map<String, Object> modifyData = new HashMap<String, Object>() {
                {
                    put("version", appointOrder.getVersion());
                    put("sort", appointOrder.getSort());
                    put("updated_at", appointOrder.getUpdatedAt());
                }
            };
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            transferList.add(transferMap);
        }
        transferCommonService.insertList(transferList, "appoint_order:top_by_room");
    }

    @Transactional(rollbackFor = Exception.class)
    public String create(Operator operator, String data) {
        List<AppointOrder> appointOrderList = createCheckData(operator, data);
        Set<Long> projectIds = new HashSet<>();
        for (AppointOrder appointOrder : appointOrderList) {
            List<Map<String, Object>> projectContentList = (List<Map<String, Object>>) JsonUtil.strToObj(appointOrder.getProjectContent(), ArrayList.class);
            projectIds.addAll(projectContentList.stream().map(item -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toSet()));
        }
        JsonResult<Long> projectClockTypeRes = basicClient.projectClockForProjectIds(operator.getUserId(), new ArrayList<>(projectIds));
        if (!projectClockTypeRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + projectClockTypeRes.getMessage());
        }
        Long projectClockType = projectClockTypeRes.getData();
        String batchId = appointOrderList.get(0).getId();
        long now = Instant.now().getEpochSecond();
        for (int i = 0; i < appointOrderList.size(); i++) {
            appointOrderList.get(i).setBatchId(batchId);
            appointOrderList.get(i).setCreateSource(10);
            appointOrderList.get(i).setAppointSort(commonService.combineIntToLong(now, i + 1));
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        appointOrderInsert(appointOrderList, transferList, projectClockType);
        transferCommonService.insertList(transferList, "appoint_order:create");
        return batchId;
    }


    private void checkEmployeeServeProject(long userId, int clockType, long employeeId, String projectContent) {
        List<Map<String, Object>> projectInfoList = (List<Map<String, Object>>) JsonUtil.strToObj(projectContent, ArrayList.class);
        if (projectInfoList.size() == 0) {
            throw new RuntimeException("项目内容不能为空");
        }
        if (checkEmployeeClockType(userId, clockType)) {
            return;
        }
        JsonResult<List<Long>> projectIdsRes = basicClient.projectEmployeeFindByEmployeeId(userId, employeeId);
        if (!projectIdsRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + projectIdsRes.getMessage());
        }
        List<Long> projectIds = projectInfoList.stream().map(item -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toList());
        if (projectIdsRes.getData().size() == 0) {
            throw new RuntimeException("技师不能服务项目 ID: " + projectIds.get(0));
        }
        List<Long> projectIdNotUseful = projectIds.stream().filter(item -> !projectIdsRes.getData().contains(item)).collect(Collectors.toList());
        if (projectIdNotUseful.size() > 0) {
            throw new RuntimeException("技师不能服务项目 ID: " + projectIdNotUseful.get(0));
        }
    }

    // A dictionary rule of 1 for the clock type skips the project check.
    private boolean checkEmployeeClockType(long userId, int clockType) {
        if (clockType == 10) {
            String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2830L);
            int rule = Integer.parseInt(dictionaryRes);
            return rule == 1;
        }
        if (clockType == 20) {
            String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2820L);
            int rule = Integer.parseInt(dictionaryRes);
            return rule == 1;
        }
        if (clockType == 40) {
            String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2810L);
            int rule = Integer.parseInt(dictionaryRes);
            return rule == 1;
        }
        return true;
    }

    public void pageListCheckRequest(AppointOrderSearch request) {
        if (request.getPage() <= 0) {
            throw new ValidationException("传入的页码必须大于0");
        }
        if (request.getPageSize() > 50) {
            throw new ValidationException("每页展示条数不能差超过50");
        }
        if (StringUtils.isEmpty(request.getStart_date()) || StringUtils.isEmpty(request.getEnd_date())) {
            request.setStart(commonService.getStartDate(request.getUser_id()));
            request.setEnd(commonService.getEndDate(request.getUser_id()));
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            int day = 0;
            try {
                long startDateTime = dateFormat.parse(request.getStart_date()).getTime() / 1000;
                long endDateTime = dateFormat.parse(request.getEnd_date()).getTime() / 1000;
                day = (int) ((endDateTime - startDateTime) * 100 / 86400);
                request.setStart((int) startDateTime);
                request.setEnd((int) endDateTime);
            } catch (Exception e) {
                throw new RuntimeException("开始日期/结束日期不合法");
            }
            if (day > 200) {
                throw new ValidationException("结束日期和开始日期相差不能超过2天");
            }
            if (day < 0) {
                throw new ValidationException("结束日期不能小于开始日期");
            }
        }
    }

    public AppointOrderPadList pageListPad(long userId, AppointOrderPadSearch request) {
        AppointOrderSearch appointOrderSearch = AppointOrderSearch.builder()
                .page(request.getPage())
                .pageSize(request.getPageSize())
                .user_id(userId)
                .employee_number(request.getEmployee_number())
                .room_number(request.getRoom_number())
                .status(request.getType())
                .build();
        if (!StringUtils.isEmpty(request.getDate())) {
            appointOrderSearch.setStart_date(request.getDate() + " 00:00:00");
            appointOrderSearch.setEnd_date(request.getDate() + " 23:59:59");
        }
        AppointOrderList appointOrderList = pageList(appointOrderSearch);
        List<AppointOrderPadDto> list = appointOrderList.getList().stream().map(item -> {
            AppointOrderPadDto dto = BeanUtil.copyProperties(item, AppointOrderPadDto.class);
            dto.setOtherTime(getWaitTimeByEmployeeId(userId, item.getEmployeeId(), dto.getCreatedAt()));
            return dto;
        }).collect(Collectors.toList());
        return AppointOrderPadList.builder().page(appointOrderList.getPage()).list(list).build();
    }

}
