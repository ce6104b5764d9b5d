/*
 * Wraps the remote room, project, employee, dictionary, shift and consumption lookups used by
 * scheduling code, and adds date, number and sorting helpers. Each remote call puts the given user
 * id and employee id "0" into AuthContext just before the call and removes them just after it. A
 * reply that is not successful becomes a RuntimeException that carries the remote message. Batch
 * lookups drop non-positive and repeated ids, send at most 100 ids per call, check that one record
 * came back per id and key the result by id. The business-date helpers read dictionary types 2240
 * and 2250 as second offsets from local midnight, and they derive the current business day and its
 * start and end timestamps from those offsets.
 */
package cn.ku52.taishan.schedule.service;

import cn.hutool.core.collection.ListUtil;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.DictionaryDto;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.EmployeeInnerDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.basic.dto.ShiftDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.util.GuidUtil;
import cn.ku52.taishan.finance.client.FinanceClient;
import cn.ku52.taishan.schedule.mapper.CommonMapper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommonService {
    /**
     * Used only by getUniqueId, which takes the raw value that GuidUtil combines with a prefix.
     */
    @Resource
    CommonMapper commonMapper;

    /**
     * Used only by batchAcquisitionConsumeNotEnd; every other remote call goes through
     * basicClient.
     */
    @Autowired
    FinanceClient financeClient;

    @Autowired
    BasicClient basicClient;

    /**
     * Fails in two different ways: a reply that is not successful gives the fixed basic-module
     * error text, while a successful reply with no room gives the caller's message.
     */
    public RoomInnerDto findNormalRoomDtoById(long userId, long roomId, String message) {
        // The auth context is set only for this one call and is removed straight after it; every
        // other remote call in this class follows the same set, call, remove order.
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<RoomInnerDto> jsonResult = basicClient.roomFindOneNormalById(userId, roomId);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        if (jsonResult.getData() == null) {
            throw new RuntimeException(message);
        }

        return jsonResult.getData();
    }

    /**
     * 批量获取房间信息
     *
     * @param userId  用户id
     * @param roomIds 房间ids集合
     * @param message 错误信息
     * @return Map<Long, RoomInnerDto>
     */
    public Map<Long, RoomInnerDto> findRoomDtoMapByIds(long userId, Collection<Long> roomIds, String message) {
        // A null or empty input returns a new mutable empty map without any remote call.
        if (roomIds == null || roomIds.size() == 0) {
            return new HashMap<>();
        }
        // Keeps only positive, distinct ids, so [5, 0, 5, 7] becomes [5, 7] and the size check
        // below compares against 2.
        List<Long> roomIdList = roomIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (roomIdList.size() == 0) {
            return new HashMap<>();
        }

        List<RoomInnerDto> list = batchAcquisitionRoom(userId, roomIdList, false);
        // If any requested room is not returned, for example 1 room for ids [5, 7], the whole
        // lookup fails with the caller's message; no partial map is returned.
        if (list.size() != roomIdList.size()) {
            throw new RuntimeException(message);
        }

        // Collectors.toMap throws IllegalStateException if two returned rooms share an id.
        return list.stream().collect(Collectors.toMap(RoomInnerDto::getId, Function.identity()));
    }

    /**
     * 分批调用basic模块查询房间信息
     *
     * @param userId    用户id
     * @param list      id列表
     * @param canNormal 是否只查normal的房间
     * @return 房间列表
     */
    private List<RoomInnerDto> batchAcquisitionRoom(long userId, List<Long> list, boolean canNormal) {
        if (list == null || list.size() == 0) {
            return new ArrayList<>();
        }
        // Splits the ids into chunks of at most 100, so 250 ids lead to three remote calls of 100,
        // 100 and 50 ids.
        List<List<Long>> idList = ListUtil.split(list, 100);
        List<RoomInnerDto> resList = new ArrayList<>();
        JsonResult<List<RoomInnerDto>> result;
        for (List<Long> ids : idList) {
            // canNormal chooses between the plain id lookup and the lookup that also passes userId
            // to the normal-only endpoint; both branches handle errors the same way.
            if (!canNormal) {
                AuthContext.setUserId(String.valueOf(userId));
                AuthContext.setEmployeeId("0");
                result = basicClient.roomFindListByIds(userId, ids);
                AuthContext.removeUserId();
                AuthContext.removeEmployeeId();
                if (!result.isSuccess()) {
                    throw new RuntimeException("basic模块接口错误: " + result.getMessage());
                }
                resList.addAll(result.getData());
            } else {
                AuthContext.setUserId(String.valueOf(userId));
                AuthContext.setEmployeeId("0");
                result = basicClient.roomFindNormalListByIdsAndUserId(userId, ids);
                AuthContext.removeUserId();
                AuthContext.removeEmployeeId();
                if (!result.isSuccess()) {
                    throw new RuntimeException("basic模块接口错误: " + result.getMessage());
                }
                resList.addAll(result.getData());
            }
        }
        // Left-pads each room number with zeros to at least 3 characters, so "7" becomes "007" and
        // "1234" stays as it is; the DTOs are changed in place.
        resList = resList.stream().peek(item -> item.setNumber(StringUtils.leftPad(item.getNumber(), 3, "0"))).collect(Collectors.toList());
        return resList;
    }

    /**
     * object转long
     *
     * @param object Object
     * @return Long
     */
    public Long objectToLong(Object object) {
        // Goes through toString, so a Long, an Integer or a numeric String all work, while null
        // throws NullPointerException and "1.0" throws NumberFormatException.
        return Long.parseLong(object.toString());
    }

    /**
     * 查询值班班次
     *
     * @param userId 用户id
     * @return 值班班次ids集合
     */
    public List<Long> findOnDutyShift(long userId) {
        // Returns only the ids, in the same order as findOnDutyShiftList.
        return findOnDutyShiftList(userId).stream().map(ShiftDto::getId).collect(Collectors.toList());
    }

    /**
     * 查询值班班次
     *
     * @param userId 用户id
     * @return List<ShiftDto>
     */
    public List<ShiftDto> findOnDutyShiftList(long userId) {
        String businessDate = getBusinessDate(userId);
        // Seconds since midnight of the business date, not of today. At 02:00 with a 08:00 opening
        // (28800), the business date is the day before, so time is 26 hours, which is 93600.
        long time = Instant.now().getEpochSecond() - zeroTimeForDate(businessDate);
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<List<ShiftDto>> shiftRes = basicClient.shiftFindNormalListByTime(userId, time);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!shiftRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + shiftRes.getMessage());
        }
        // An empty reply gives a new list instead of the reply's own list object.
        if (shiftRes.getData().size() == 0) {
            return new ArrayList<>();
        }
        return shiftRes.getData();
    }

    /**
     * 批量获取项目信息
     *
     * @param userId      用户id
     * @param projectIds  项目ids集合
     * @param message     错误信息
     * @return Map<Long, ProjectDto>
     */
    public Map<Long, ProjectDto> findProjectDtoMapByIds(long userId, Collection<Long> projectIds, String message) {
        if (projectIds == null || projectIds.size() == 0) {
            return new HashMap<>();
        }

        // Unlike the room lookup, a count mismatch here raises ValidationException rather than
        // RuntimeException.
        List<Long> projectIdList = projectIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (projectIdList.size() == 0) {
            return new HashMap<>();
        }

        List<ProjectDto> projectDtoList = batchAcquisitionProject(userId, projectIdList, false);
        // One ProjectDto must come back for each distinct positive id, or the caller's message is
        // thrown.
        if (projectDtoList.size() != projectIdList.size()) {
            throw new ValidationException(message);
        }
        return projectDtoList.stream().collect(Collectors.toMap(ProjectDto::getId, Function.identity()));
    }


    /**
     * 批量获取项目正常信息
     *
     * @param userId      用户id
     * @param projectIds  项目ids集合
     * @param message     错误信息
     * @return Map<Long, ProjectDto>
     */
    public Map<Long, ProjectDto> findProjectDtoNormalMapByIds(long userId, Collection<Long> projectIds, String message) {
        if (projectIds == null || projectIds.size() == 0) {
            return new HashMap<>();
        }

        // No positive-id filter is applied, so a 0 or negative id is sent to basic and, if not
        // returned, fails the count check below.
        List<Long> projectIdList = projectIds.stream().distinct().collect(Collectors.toList());
        List<ProjectDto> projectDtoList = batchAcquisitionProject(userId, projectIdList, true);
        if (projectDtoList.size() != projectIdList.size()) {
            throw new ValidationException(message);
        }

        return projectDtoList.stream().collect(Collectors.toMap(ProjectDto::getId, Function.identity()));
    }

    /**
     * Reuses the batch employee-info endpoint with a one-element list rather than a single-record
     * call.
     */
    public EmployeeInfoDto findEmployeeInfoDtoById(long userId, long employeeId, String message) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Builds the one-element list as an anonymous ArrayList subclass that adds employeeId in
        // its initializer.
        JsonResult<List<EmployeeInfoDto>> jsonResult = basicClient.employeeInfoFindListByEmployeeIdsAndUserId(userId, new ArrayList<Long>() {
            {
                add(employeeId);
            }
        });
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        // Exactly one record is required, so both no match and more than one match throw
        // ValidationException with the caller's message.
        if (jsonResult.getData().size() != 1) {
            throw new ValidationException(message);
        }
        return jsonResult.getData().get(0);
    }

    /**
     * 查询字典值
     *
     * @param userId  用户id
     * @param ids     字典ids集合
     * @param message 错误抛出异常message
     * @return Map<Long, String>
     */
    public Map<Long, String> dictionaryFindValuesByIds(long userId, Collection<Long> ids, String message) {
        if (null == ids || ids.size() == 0) {
            return new HashMap<>();
        }

        // Positive, distinct ids only; an input holding only zeros or negatives returns an empty
        // map without a remote call.
        List<Long> list = ids.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (list.size() == 0) {
            return new HashMap<>();
        }
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<Map<Long, String>> jsonResult = basicClient.dictionaryFindValuesByIds(userId, list);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        // The returned map must have one entry per requested id; a single missing dictionary id
        // fails the whole call.
        if (jsonResult.getData().size() != list.size()) {
            throw new RuntimeException(message);
        }
        return jsonResult.getData();
    }

    /**
     * 查询正常状态的字典值
     *
     * @param userId  用户id
     * @param ids     字典ids集合
     * @param message 错误抛出异常message
     * @return Map<Long, String>
     */
    public Map<Long, String> dictionaryFindNormalValuesByIds(long userId, Collection<Long> ids, String message) {
        if (ids == null || ids.size() == 0) {
            return new HashMap<>();
        }

        // Same filtering and count check as dictionaryFindValuesByIds, but it calls the endpoint
        // that returns only normal-status entries.
        List<Long> list = ids.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (list.size() == 0) {
            return new HashMap<>();
        }
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<Map<Long, String>> jsonResult = basicClient.dictionaryFindNormalValuesByIds(userId, list);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        if (jsonResult.getData().size() != list.size()) {
            throw new RuntimeException(message);
        }

        return jsonResult.getData();

    }

    public Map<Long, EmployeeInfoDto> findEmployeeInfoDtoMapByIds(long userId, Collection<Long> employeeIds, String message) {
        if (employeeIds == null || employeeIds.size() == 0) {
            return new HashMap<>();
        }

        // The map below is keyed by getEmployeeId, not by the DTO's own id.
        List<Long> employeeIdList = employeeIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (employeeIdList.size() == 0) {
            return new HashMap<>();
        }

        // The third argument is not used by the callee, which always uses batches of 100.
        List<EmployeeInfoDto> list = batchAcquisitionEmployeeInfo(userId, employeeIdList, 100);
        if (list.size() != employeeIdList.size()) {
            throw new RuntimeException(message);
        }
        return list.stream().collect(Collectors.toMap(EmployeeInfoDto::getEmployeeId, Function.identity()));
    }

    public Map<Long, EmployeeInnerDto> findEmployeeDtoMapByIds(long userId, Collection<Long> employeeIds, String message) {
        if (employeeIds == null || employeeIds.size() == 0) {
            return new HashMap<>();
        }

        // Returns EmployeeInnerDto keyed by getId; batchAcquisitionEmployee filters again, so the
        // count comparison is against the same filtered list.
        List<Long> employeeIdList = employeeIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (employeeIdList.size() == 0) {
            return new HashMap<>();
        }

        List<EmployeeInnerDto> list = batchAcquisitionEmployee(userId, employeeIdList, 100);
        if (list.size() != employeeIdList.size()) {
            throw new RuntimeException(message);
        }
        return list.stream().collect(Collectors.toMap(EmployeeInnerDto::getId, Function.identity()));
    }

    /**
     * 批量获取员工信息
     *
     * @param userId      用户id
     * @param employeeIds 员工id
     * @param message     message
     * @return List<EmployeeInfoDto>
     */
    public List<EmployeeInfoDto> findEmployeeInfoDtoListByIds(long userId, Collection<Long> employeeIds, String message) {
        if (employeeIds == null || employeeIds.size() == 0) {
            return new ArrayList<>();
        }

        List<Long> employeeIdList = employeeIds.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        if (employeeIdList.size() == 0) {
            return new ArrayList<>();
        }

        // Same checks as the map variant, but the list is returned in reply order rather than
        // keyed, and employee numbers are already zero-padded.
        List<EmployeeInfoDto> list = batchAcquisitionEmployeeInfo(userId, employeeIdList, 100);
        if (list.size() != employeeIdList.size()) {
            throw new RuntimeException(message);
        }
        return list;
    }

    public String dictionaryFindByTypeId(long userId, long typeId) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // The reply data is returned without a null check; getBusinessDate, getStartDate and
        // getEndDate parse this string as a number of seconds.
        JsonResult<String> jsonResult = basicClient.dictionaryFindByTypeIdAndUserId(userId, typeId);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        return jsonResult.getData();
    }

    public DictionaryDto dictionaryFindNormalOneByIdAndTypeId(long userId, long id, long typeId, String message) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<DictionaryDto> jsonResult = basicClient.dictionaryFindById(userId, id);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        // Accepts the entry only when it exists, its status is 10 and its typeId equals the
        // requested typeId; any other case throws ValidationException with the caller's message.
        if (jsonResult.getData() == null
                || jsonResult.getData().getStatus() != 10
                || jsonResult.getData().getTypeId() != typeId) {
            throw new ValidationException(message);
        }

        return jsonResult.getData();
    }

    /**
     * 根据员工编号查询员工信息
     *
     * @param userId 用户id
     * @param number 员工编号
     * @return EmployeeInfoDto
     */
    public EmployeeInfoDto findEmployeeInfoByNumber(long userId, String number) {
        // Null or empty numbers return null without calling basic.
        if (StringUtils.isEmpty(number)) {
            return null;
        }

        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<EmployeeInfoDto> result = basicClient.employeeInfoFindOneByNumber(userId, number);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!result.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + result.getMessage());
        }
        // The data is returned unchecked, so a number with no match reaches the caller as whatever
        // basic put in the data field.
        return result.getData();
    }

    /**
     * 分批调用basic模块服务查询员工信息（每批固定100个）
     *
     * @param list     ids集合
     * @param pageSize 未使用
     * @return List<EmployeeInfoDto>
     */
    public List<EmployeeInfoDto> batchAcquisitionEmployeeInfo(long userId, List<Long> list, int pageSize) {
        if (list == null || list.size() == 0) {
            return new ArrayList<>();
        }
        // The ids are neither filtered nor deduplicated here; the public callers do that before
        // calling.
        List<List<Long>> idList = ListUtil.split(list, 100);
        List<EmployeeInfoDto> resList = new ArrayList<>();
        JsonResult<List<EmployeeInfoDto>> result;
        for (List<Long> ids : idList) {
            AuthContext.setUserId(String.valueOf(userId));
            AuthContext.setEmployeeId("0");
            result = basicClient.employeeInfoFindListByEmployeeIdsAndUserId(userId, ids);
            AuthContext.removeUserId();
            AuthContext.removeEmployeeId();
            if (!result.isSuccess()) {
                throw new RuntimeException("basic模块接口错误: " + result.getMessage());
            }
            resList.addAll(result.getData());
        }
        // Zero-pads each employee number to 3 characters in place, the same way room numbers are
        // padded.
        resList = resList.stream().peek(item -> item.setNumber(StringUtils.leftPad(item.getNumber(), 3, "0"))).collect(Collectors.toList());
        return resList;
    }

    /**
     * 设置小数位数
     *
     * @param money    money
     * @param newScale scale
     * @return String
     */
    public String moneySetDecimal(String money, int newScale) {
        // RoundingMode.DOWN cuts toward zero: "12.345" with scale 2 gives "12.34", "-1.239" gives
        // "-1.23", and "5" gives "5.00"; a string that is not a number throws
        // NumberFormatException.
        return new BigDecimal(money).setScale(newScale, RoundingMode.DOWN).toString();
    }

    /**
     * 分批调用basic模块服务查询员工信息（每批固定100个）
     *
     * @param ids      ids集合
     * @param pageSize 未使用
     * @return List<EmployeeInnerDto>
     */
    public List<EmployeeInnerDto> batchAcquisitionEmployee(long userId, List<Long> ids, int pageSize) {
        if (ids == null || ids.size() == 0) {
            return new ArrayList<>();
        }
        // Filters to positive, distinct ids here, unlike batchAcquisitionEmployeeInfo, and leaves
        // the returned numbers unpadded.
        List<Long> list = ids.stream().filter(item -> item > 0).distinct().collect(Collectors.toList());
        List<List<Long>> idList = ListUtil.split(list, 100);
        List<EmployeeInnerDto> resList = new ArrayList<>();
        JsonResult<List<EmployeeInnerDto>> result;
        for (List<Long> employeeIds : idList) {
            AuthContext.setUserId(String.valueOf(userId));
            AuthContext.setEmployeeId("0");
            result = basicClient.employeeFindListByIds(userId, employeeIds);
            AuthContext.removeUserId();
            AuthContext.removeEmployeeId();
            if (!result.isSuccess()) {
                throw new RuntimeException("basic模块接口错误: " + result.getMessage());
            }
            resList.addAll(result.getData());
        }
        // There is no count check here; findEmployeeDtoMapByIds compares the size against its own
        // filtered list.
        return resList;
    }

    /**
     * Passes only for values greater than zero that are whole multiples of 0.5.
     */
    public void checkStringQuantity(String quantity, String message) {
        try {
            // The catch below also catches this ValidationException and throws it again with the
            // same message, and it turns null or non-numeric input into a ValidationException too.
            if (new BigDecimal(quantity).compareTo(BigDecimal.ZERO) <= 0) {
                throw new ValidationException(message);
            }
        } catch (Exception e) {
            throw new ValidationException(message);
        }
        // Takes the remainder of division by 0.5: "1.5" leaves 0 and passes, while "1.25" leaves
        // 0.25 and is rejected.
        BigDecimal[] quantityRes = new BigDecimal(quantity).divideAndRemainder(new BigDecimal("0.5"));
        if (quantityRes[1].compareTo(new BigDecimal("0")) != 0) {
            throw new ValidationException(message);
        }
    }

    /**
     * Accepts zero and positive whole numbers; "0" and "2.0" pass, because compareTo ignores
     * scale, while "2.5" and "-1" are rejected.
     */
    public void checkStringPeopleQuantity(String quantity, String message) {
        try {
            if (new BigDecimal(quantity).compareTo(BigDecimal.ZERO) < 0) {
                throw new ValidationException(message);
            }
        } catch (Exception e) {
            throw new ValidationException(message);
        }
        BigDecimal[] quantityRes = new BigDecimal(quantity).divideAndRemainder(new BigDecimal("1"));
        if (quantityRes[1].compareTo(new BigDecimal("0")) != 0) {
            throw new ValidationException(message);
        }
    }

    /**
     * 获取当前营业日期，当前时间早于营业开始时间时取前一天
     *
     * @param userId 用户id
     * @return yyyy-MM-dd
     */
    public String getBusinessDate(long userId) {
        long zero = 0;
        long now = Instant.now().getEpochSecond();
        // Today's date in the JVM default time zone, parsed back below to get today's local
        // midnight in epoch seconds.
        String nowDateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date(now * 1000));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            zero = simpleDateFormat.parse(nowDateStr + " 00:00:00").getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The dictionary value is read as seconds after midnight; a value that is not numeric is
        // reported as an invalid business start time.
        String dictionary = dictionaryFindByTypeId(userId, 2240);
        long t;
        try {
            t = Long.parseLong(dictionary);
        } catch (Exception e) {
            throw new RuntimeException("营业开始时间不合法");
        }
        long tempOpenTime = zero + t;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        long tempTime = now;
        // Before the opening time the business day is still the previous one: with t = 28800,
        // 07:30 gives zero - 1, which is 23:59:59 of the day before and is formatted as that date,
        // while 09:00 gives today.
        if (now < tempOpenTime) {
            tempTime = zero - 1;
        }
        tempTime *= 1000;
        return sdf.format(new Date(tempTime));
    }

    /**
     * 获取指定日期（yyyy-MM-dd）0点的秒级时间戳
     *
     * @param dateStr 日期字符串
     * @return 时间戳
     */
    public long zeroTimeForDate(String dateStr) {
        // Parsed in the JVM default time zone, so the result is local midnight of dateStr as epoch
        // seconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = format.parse(dateStr + " 00:00:00");
            return date.getTime() / 1000;
        } catch (Exception e) {
            // Any parse failure is rethrown as a RuntimeException that keeps only the original
            // message.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 获取当前营业开始日期的时间戳
     */
    public long getStartDate(long userId) {

        // Midnight of the business date plus the opening offset: with an opening of 28800, the
        // result is 08:00 on the business date even when called after midnight.
        long time = getStartDateWithZero(userId);
        String dictionary = dictionaryFindByTypeId(userId, 2240);
        int openTime = Integer.parseInt(dictionary);
        return time + openTime;
    }

    /**
     * 获取当前营业开始日期的时间戳 从当前日期0分开始
     */
    public long getStartDateWithZero(long userId) {
        String businessDate = getBusinessDate(userId);
        return zeroTimeForDate(businessDate);
    }

    /**
     * 获取当前日期字符串
     */
    public String getNowDateStr() {
        // Current local time as yyyy-MM-dd HH:mm:ss.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date());
    }

    /**
     * 获取当前营业结束时间的时间戳，结束时间不晚于开始时间时算到次日
     */
    public long getEndDate(long userId) {
        // 获取营业日期的0分时间戳
        long time = getStartDateWithZero(userId);
        // 当前结束时间
        String dictionaryEnd = dictionaryFindByTypeId(userId, 2250);
        int closeTime = Integer.parseInt(dictionaryEnd);
        // 当前开始时间
        String dictionary = dictionaryFindByTypeId(userId, 2240);
        int openTime = Integer.parseInt(dictionary);
        // A close time at or before the open time is moved into the next day: open 28800 and close
        // 7200 give 93600, so 02:00 after the business date's midnight; equal times give a full
        // 24-hour day.
        if (closeTime <= openTime) {
            closeTime += 86400;
        }
        return time + closeTime;
    }

    /**
     * Returns 0 for null, blank or non-numeric input, so a real "0" cannot be told apart from bad
     * input.
     */
    public int parseNumber(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 0;
        }
    }

    public String longToDateStr(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        long longTimeStamp = 0L;
        int millisecondLength = 13;
        // Uses digit count to choose the unit: exactly 13 digits is taken as milliseconds, and any
        // other length, such as a 10-digit value, is taken as seconds and multiplied by 1000.
        if ((time + "").length() == millisecondLength) {
            longTimeStamp = time;
        } else {
            longTimeStamp = time * 1000L;
        }
        Date date = new Date(longTimeStamp);
        return format.format(date);
    }

    /**
     * The prefix and the mapper value are both passed to GuidUtil.makeGuid on every call, so each
     * id needs one database round trip.
     */
    public String getUniqueId(long prefix) {
        return GuidUtil.makeGuid(prefix, commonMapper.getUuid());
    }

    /**
     * Comparator-style result scaled by sort: sort = 1 gives ascending order and -1 gives
     * descending, so sort(3, 5, 1) is -1 and sort(3, 5, -1) is 1.
     */
    public int sort(int n1, int n2, int sort) {
        if (n1 > n2) {
            return sort;
        } else if (n1 == n2) {
            return 0;
        } else {
            return -sort;
        }

    }

    public BigInteger combineIntToLong(long num1, int num2) {
        if (num2 >= 0 && num2 <= 99) {
            // Appends num2 as two digits to the decimal text of num1, so num1 = 12 and num2 = 7
            // give "1207", that is 1207; num2 outside 0..99 throws.
            return new BigInteger(num1 + StringUtils.leftPad(num2 + "", 2, "0"));
        } else {
            throw new RuntimeException("生成appointSort失败,num只能是1~99");
        }
    }

    /**
     * Same result as sort but compares the values as longs; either string failing Long.parseLong
     * throws NumberFormatException.
     */
    public int sortString(String x1, String x2, int sort) {
        long n1 = Long.parseLong(x1);
        long n2 = Long.parseLong(x2);
        if (n1 > n2) {
            return sort;
        } else if (n1 == n2) {
            return 0;
        } else {
            return -sort;
        }

    }

    public List<ProjectDto> findProjectDtoNormalListByIds(long userId, Collection<Long> projectIds, String message) {
        if (projectIds == null || projectIds.size() == 0) {
            return new ArrayList<>();
        }

        // Ids are deduplicated but not filtered by sign, as in findProjectDtoNormalMapByIds.
        List<Long> projectIdList = projectIds.stream().distinct().collect(Collectors.toList());
        batchAcquisitionProject(userId, projectIdList, true);
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        // Sends the whole id list in one call with no 100-id batching, and the returned list keeps
        // basic's order.
        JsonResult<List<ProjectDto>> projectRes = basicClient.projectFindNormalListByIdsAndUserId(userId, projectIdList);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!projectRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + projectRes.getMessage());
        }
        // A missing or non-normal project makes the count smaller and throws ValidationException
        // with the caller's message.
        if (projectRes.getData().size() != projectIdList.size()) {
            throw new ValidationException(message);
        }
        return projectRes.getData();
    }

    /**
     * Asks finance, per employee id, for the flag that financeClient.listNoEndConsumeByEmployeeIds
     * returns; userId goes only into the auth context, not into the request.
     */
    public Map<Long, Boolean> batchAcquisitionConsumeNotEnd(Long userId, List<Long> list, String message) {
        if (list == null || list.size() == 0) {
            return new HashMap<>();
        }
        // The list is not deduplicated here, so the same id may be sent twice and the merged map
        // keeps one entry per key.
        List<List<Long>> idList = ListUtil.split(list, 100);
        Map<Long, Boolean> resMap = new HashMap<>();
        JsonResult<Map<Long, Boolean>> jsonResult;
        for (List<Long> ids : idList) {
            AuthContext.setUserId(String.valueOf(userId));
            AuthContext.setEmployeeId("0");
            jsonResult = financeClient.listNoEndConsumeByEmployeeIds(ids);
            AuthContext.removeUserId();
            AuthContext.removeEmployeeId();
            if (!jsonResult.isSuccess()) {
                throw new RuntimeException("finance模块接口错误: " + jsonResult.getMessage());
            }
            // Each batch's reply must have as many entries as ids were sent in that batch, or the
            // caller's message is thrown; batches already merged are then discarded.
            if (jsonResult.getData().size() != ids.size()) {
                throw new RuntimeException(message);
            }
            resMap.putAll(jsonResult.getData());
        }
        return resMap;
    }

    /**
     * 分批调用basic模块查询项目信息
     *
     * @param list      id列表
     * @param canNormal 是否只查正常项目
     * @return 项目列表
     */
    private List<ProjectDto> batchAcquisitionProject(long userId, List<Long> list, boolean canNormal) {
        if (list == null || list.size() == 0) {
            return new ArrayList<>();
        }
        // Same 100-id batching as the room lookup; no count check is done here, so callers compare
        // sizes themselves.
        List<List<Long>> idList = ListUtil.split(list, 100);
        List<ProjectDto> resList = new ArrayList<>();
        JsonResult<List<ProjectDto>> result;
        for (List<Long> projectIds : idList) {
            if (!canNormal) {
                AuthContext.setUserId(String.valueOf(userId));
                AuthContext.setEmployeeId("0");
                result = basicClient.projectFindListByIds(userId, projectIds);
                AuthContext.removeUserId();
                AuthContext.removeEmployeeId();
                if (!result.isSuccess()) {
                    throw new RuntimeException("basic模块接口错误: " + result.getMessage());
                }
                resList.addAll(result.getData());
            } else {
                AuthContext.setUserId(String.valueOf(userId));
                AuthContext.setEmployeeId("0");
                result = basicClient.projectFindNormalListByIdsAndUserId(userId, projectIds);
                AuthContext.removeUserId();
                AuthContext.removeEmployeeId();
                if (!result.isSuccess()) {
                    throw new RuntimeException("basic模块接口错误: " + result.getMessage());
                }
                resList.addAll(result.getData());
            }
        }
        return resList;
    }

    /**
     * Returns the reply data unchecked after the usual success check.
     */
    public String getMobileByEmployeeId(long userId, long employeeId) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<String> jsonResult = basicClient.getMobileByEmployeeId(userId, employeeId);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        return jsonResult.getData();
    }
}
