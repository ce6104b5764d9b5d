package cn.ku52.taishan.schedule;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.ku52.taishan.basic.client.BasicClient;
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
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.client.FinanceClient;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Job tests: the controllers through MockMvc with the gateway's headers, on an emptied database; basic,
 * finance and gate are mocks answering from the shop data set here (one shop, technicians 11-14, front-desk
 * employee 100, rooms 701-702, projects 501-502 (services of the big rotation), a whole-day shift 801).
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class JobTestBase {
    protected static final long SHOP = 1L;
    protected static final long DESK = 100L;

    @Autowired
    protected MockMvc mockMvc;
    @Autowired
    protected JdbcTemplate jdbc;
    @MockBean
    protected BasicClient basicClient;
    @MockBean
    protected FinanceClient financeClient;
    @MockBean
    protected GateService gateService;

    /** settings by dictionary type id */
    protected final Map<Long, String> settings = new HashMap<>();
    /**
     * Keeps insertion order. technicianRows numbers sort in this order, and the forAssign and
     * techniciansOf results follow it too.
     */
    protected final Map<Long, EmployeeInfoDto> technicians = new LinkedHashMap<>();

    @BeforeEach
    void resetShop() {
        // The underscore is escaped, so pre_lock matches but a table named preview would not.
        // Every test starts from empty pre_ tables.
        for (String table : jdbc.queryForList("SHOW TABLES LIKE 'pre\\_%'", String.class)) {
            jdbc.execute("TRUNCATE TABLE `" + table + "`");
        }
        // Keyed by dictionary type id. The mock reads this map on every call, so a test can change
        // or remove an entry after resetShop and the change applies.
        String[][] defaults = {{"2240", "0"}, {"2250", "0"}, {"2510", "2"}, {"2590", "1"}, {"2610", "0"},
                {"2790", "1"}, {"2810", "2"}, {"2820", "2"}, {"2830", "2"}, {"2870", "1"}, {"2880", "1"},
                {"3010", "0"}, {"3150", "2"}, {"3170", "1"}, {"3260", "1"}, {"3280", "1"}, {"3290", "1"},
                {"3300", "1"}, {"3310", "1"}, {"3530", "1"}, {"3540", "1"}, {"3690", "1"}, {"4010", "1"},
                {"4720", "2"}, {"4730", "30"}, {"4740", "60"}, {"5250", "1"}, {"5260", "1"}};
        for (String[] setting : defaults) {
            settings.put(Long.parseLong(setting[0]), setting[1]);
        }
        // Tag 201 has technicians 11, 12 and 13, and tag 202 has 13 and 14. Sexes alternate 1, 2.
        technician(11, "1", 1, 201);
        technician(12, "2", 2, 201);
        technician(13, "3", 1, 201, 202);
        technician(14, "4", 2, 202);
        mockShop();
    }

    protected EmployeeInfoDto technician(long id, String number, int sex, long... tagIds) {
        EmployeeInfoDto dto = new EmployeeInfoDto();
        dto.setEmployeeId(id);
        dto.setNumber(number);
        dto.setName("技师" + number);
        dto.setSex(sex);
        dto.setType(20);
        dto.setWorkStatus(10);
        dto.setShift(801);
        for (long tagId : tagIds) {
            dto.getTagIds().add(tagId);
        }
        technicians.put(id, dto);
        return dto;
    }

    private static <T> JsonResult<T> ok(T data) {
        return new JsonResult<>(data);
    }

    private static <T> T convert(Object source, Class<T> type) {
        // Copies by a JSON round trip, so properties carry over by name between the two classes.
        return JsonUtil.strToObj(JsonUtil.objToStr(source), type);
    }

    private List<EmployeeInfoDto> techniciansOf(Collection<Long> ids) {
        return technicians.values().stream().filter(e -> ids.contains(e.getEmployeeId())).collect(Collectors.toList());
    }

    /** the technicians asked for, and the front desk's own record when it is asked for */
    private List<EmployeeInfoDto> employeesOf(Collection<Long> ids) {
        List<EmployeeInfoDto> list = techniciansOf(ids);
        // The desk record is built only when DESK is asked for and is not already a technician.
        if (ids.contains(DESK) && !technicians.containsKey(DESK)) {
            EmployeeInfoDto desk = new EmployeeInfoDto();
            desk.setEmployeeId(DESK);
            desk.setNumber("100");
            desk.setName("前台");
            desk.setType(10);
            desk.setSell(10);
            list.add(desk);
        }
        return list;
    }

    private ShiftDto shift() {
        return new ShiftDto(801L, "全天班", 1, 86399);
    }

    private RoomInnerDto room(long id) {
        return new RoomInnerDto(id, String.valueOf(id), "房间" + id);
    }

    private final Map<Long, ProjectDto> projects = new HashMap<Long, ProjectDto>() {{
        put(501L, new ProjectDto(501L, "501", "足疗", 60, 10, 2, 1));
        put(502L, new ProjectDto(502L, "502", "按摩", 90, 10, 2, 1));
    }};

    @SuppressWarnings("unchecked")
    private void mockShop() {
        // Every mock uses thenAnswer, so it reads the technicians, settings and projects maps at
        // call time, not when stubbed.
        when(basicClient.userFindIds()).thenAnswer(i -> ok(List.of(SHOP)));
        // A missing setting answers a failed JsonResult with a message, not null data. Removing a
        // key exercises that path.
        when(basicClient.dictionaryFindByTypeIdAndUserId(anyLong(), anyLong()))
                .thenAnswer(i -> settings.containsKey(i.<Long>getArgument(1)) ? ok(settings.get(i.<Long>getArgument(1)))
                        : new JsonResult<>(false, "设置不存在"));
        // distinct comes before toMap because toMap throws on duplicate keys. For example, ids [5,
        // 5] give {5: "名称5"}.
        Function<List<Long>, Map<Long, String>> names = ids -> ids.stream().distinct()
                .collect(Collectors.toMap(id -> id, id -> "名称" + id));
        when(basicClient.dictionaryFindValuesByIds(anyLong(), anyList())).thenAnswer(i -> ok(names.apply(i.getArgument(1))));
        when(basicClient.dictionaryFindNormalValuesByIds(anyLong(), anyList())).thenAnswer(i -> ok(names.apply(i.getArgument(1))));
        // Answers a record for every id asked for, known or not.
        when(basicClient.employeeFindListByIds(anyLong(), anyList())).thenAnswer(i -> ok(i.<List<Long>>getArgument(1).stream()
                .map(id -> new EmployeeInnerDto(id, "user" + id)).collect(Collectors.toList())));
        when(basicClient.getMobileByEmployeeId(anyLong(), anyLong())).thenAnswer(i -> ok("13800000000"));
        when(basicClient.listEmployee(anyLong())).thenAnswer(i -> ok(technicians.values().stream()
                .map(e -> convert(e, EmployeeDto.class)).collect(Collectors.toList())));
        when(basicClient.employeeInfoFindListByUserId(anyLong())).thenAnswer(i -> ok(new ArrayList<>(technicians.values())));
        when(basicClient.employeeInfoFindListByEmployeeIdsAndUserId(anyLong(), anyList()))
                .thenAnswer(i -> ok(employeesOf(i.getArgument(1))));
        when(basicClient.employeeInfoFindWithTagListByEmployeeIds(anyList())).thenAnswer(i -> ok(techniciansOf(i.getArgument(0))));
        when(basicClient.employeeInfoFindEmployeeListByUserId(anyLong())).thenAnswer(i -> ok(technicians.values().stream().map(e -> {
            EmployeeInfoListDto dto = convert(e, EmployeeInfoListDto.class);
            dto.setShiftInfo(shift());
            return dto;
        }).collect(Collectors.toList())));
        // Data is null when no technician has that number.
        when(basicClient.employeeInfoFindOneByNumber(anyLong(), anyString())).thenAnswer(i -> ok(technicians.values().stream()
                .filter(e -> e.getNumber().equals(i.getArgument(1))).findFirst().orElse(null)));
        // Null data for anyone who is not a technician, including the desk.
        when(basicClient.employeeInfoFindWithShiftByEmployeeId(anyLong(), anyLong())).thenAnswer(i -> ok(
                technicians.containsKey(i.<Long>getArgument(1)) ? new EmployeeInfoWithShiftDto(801L, shift().getBegin(), shift().getEnd()) : null));
        when(basicClient.employeeInfoSuspendById(anyLong(), anyLong())).thenAnswer(i -> ok(new HashMap<>()));
        when(basicClient.employeeInfoRecoverById(anyLong(), anyLong())).thenAnswer(i -> ok(new HashMap<>()));
        when(basicClient.employeePadTag()).thenAnswer(i -> ok(List.of(Map.of("id", 201, "value", "足疗"), Map.of("id", 202, "value", "按摩"))));
        // Argument 2 is the candidate ids. Unknown ids are dropped, and the order follows the
        // technicians map, not the request.
        when(basicClient.findEmployeeWithTagClock(anyLong(), anyLong(), anyList(), anyInt(), any(), anyLong()))
                .thenAnswer(i -> ok(forAssign(i.getArgument(2))));
        when(basicClient.findEmployeeWithNoTagClock(anyLong(), anyLong(), anyList(), anyInt(), any(), anyLong()))
                .thenAnswer(i -> ok(forAssign(i.getArgument(2))));
        when(basicClient.projectFindListByIds(anyLong(), anyList())).thenAnswer(i -> ok(projectsOf(i.getArgument(1))));
        when(basicClient.projectFindNormalListByIdsAndUserId(anyLong(), anyList())).thenAnswer(i -> ok(projectsOf(i.getArgument(1))));
        when(basicClient.projectClockForProjectIds(anyLong(), anyList())).thenAnswer(i -> ok(0L));
        when(basicClient.projectEmployeeFindByEmployeeId(anyLong(), anyLong())).thenAnswer(i -> ok(new ArrayList<>(projects.keySet())));
        when(basicClient.roomFindListByIds(anyLong(), anyList())).thenAnswer(i -> ok(i.<List<Long>>getArgument(1).stream()
                .map(this::room).collect(Collectors.toList())));
        when(basicClient.roomFindNormalListByIdsAndUserId(anyLong(), anyList())).thenAnswer(i -> ok(i.<List<Long>>getArgument(1).stream()
                .map(this::room).collect(Collectors.toList())));
        when(basicClient.roomFindOneNormalById(anyLong(), anyLong())).thenAnswer(i -> ok(room(i.getArgument(1))));
        // The same shift is returned whatever ids or time are asked.
        when(basicClient.shiftFindListByIds(anyLong(), anyList())).thenAnswer(i -> ok(List.of(shift())));
        when(basicClient.shiftFindNormalListByTime(anyLong(), anyLong())).thenAnswer(i -> ok(List.of(shift())));

        // Finance reports nothing running, so every technician counts as free.
        when(financeClient.consumeFindListByIds(anyLong(), anyList())).thenAnswer(i -> ok(new ArrayList<>()));
        when(financeClient.listNoEndByEmployeeId(anyLong(), anyLong())).thenAnswer(i -> ok(new ArrayList<>()));
        when(financeClient.listNoEndByEmployeeIdAndTime(anyLong(), anyLong())).thenAnswer(i -> ok(new ArrayList<>()));
        when(financeClient.listNoEndConsumeByEmployeeId(anyLong(), anyLong())).thenAnswer(i -> ok(new ArrayList<>()));
        // distinct again avoids a duplicate-key throw in toMap.
        when(financeClient.listNoEndConsumeByEmployeeIds(anyList())).thenAnswer(i -> ok(i.<List<Long>>getArgument(0).stream()
                .distinct().collect(Collectors.toMap(id -> id, id -> false))));
        when(financeClient.noFinishConsumeByEmployeeId(anyLong(), anyLong())).thenAnswer(i -> ok(false));
        when(financeClient.consumeFinishByEmployeeId(anyLong(), anyLong())).thenAnswer(i -> ok(new ArrayList<>()));
        when(financeClient.employeeRemindFindNotFinishListByUserId(anyLong())).thenAnswer(i -> ok(new ArrayList<>()));
        when(financeClient.roomOccupyCancelByRoomIds(anyLong(), anyList())).thenAnswer(i -> ok(new ArrayList<>()));

        // The gate always allows.
        when(gateService.task(anyLong(), anyLong())).thenReturn(true);
    }

    private List<ProjectDto> projectsOf(List<Long> ids) {
        // Unknown project ids are dropped.
        return ids.stream().filter(projects::containsKey).map(projects::get).collect(Collectors.toList());
    }

    private List<EmployeeForAssignDto> forAssign(List<Long> ids) {
        return techniciansOf(ids).stream().map(e -> {
            EmployeeForAssignDto dto = new EmployeeForAssignDto();
            dto.setUserId(SHOP);
            dto.setEmployeeId(e.getEmployeeId());
            dto.setEmployeeNumber(e.getNumber());
            return dto;
        }).collect(Collectors.toList());
    }

    /** today's rows the shop's other services keep: status (resting), rotation rows and the original order */
    protected void technicianRows(int attendanceStatus) {
        // Seconds, like the created_at columns the schedule DTOs read as long.
        long now = System.currentTimeMillis() / 1000;
        // One sort per technician covers all their tags, so in tag 202 technicians 13 and 14 get
        // sorts 3 and 4, not 1 and 2. prev_sort starts equal to sort.
        int sort = 1;
        for (EmployeeInfoDto e : technicians.values()) {
            jdbc.update("INSERT INTO `pre_employee_status` (`user_id`, `employee_id`, `attendance_status`, `operation_status`, "
                    + "`booking_status`, `appoint_order_status`, `clock_status`, `clock_type`, `created_at`, `updated_at`) "
                    + "VALUES (?, ?, ?, 10, 10, 10, 10, 0, ?, ?)", SHOP, e.getEmployeeId(), attendanceStatus, now, now);
            // CURDATE() is the database's date, not the JVM's.
            jdbc.update("INSERT INTO `pre_employee_normal_clock` (`user_id`, `clock_type`, `employee_id`, `num`, `sort`, `date`, "
                    + "`prev_sort`, `prev_num`, `total_num`, `created_at`, `updated_at`) VALUES (?, 0, ?, 0, ?, CURDATE(), ?, 0, 0, ?, ?)",
                    SHOP, e.getEmployeeId(), sort, sort, now, now);
            for (Long tagId : e.getTagIds()) {
                jdbc.update("INSERT INTO `pre_employee_clock` (`user_id`, `clock_type`, `employee_id`, `tag_id`, `num`, `sort`, `date`, "
                        + "`prev_sort`, `prev_num`, `total_num`, `created_at`, `updated_at`) VALUES (?, 0, ?, ?, 0, ?, CURDATE(), ?, 0, 0, ?, ?)",
                        SHOP, e.getEmployeeId(), tagId, sort, sort, now, now);
                jdbc.update("INSERT INTO `pre_original_arrange` (`user_id`, `employee_id`, `tag_id`, `sort`, `created_at`, `updated_at`) "
                        + "VALUES (?, ?, ?, ?, ?, ?)", SHOP, e.getEmployeeId(), tagId, sort, now, now);
            }
            sort++;
        }
    }

    protected MockHttpServletRequestBuilder gatewayGet(String url) {
        return get(url).header("X-Caller", "gateway").header("X-User-Id", SHOP).header("X-Employee-Id", DESK);
    }

    /** a POST of the front desk through the gateway, form params given as name, value, ... */
    protected MockHttpServletRequestBuilder gatewayPost(String url, Object... params) {
        MockHttpServletRequestBuilder request = post(url).header("X-Caller", "gateway").header("X-User-Id", SHOP)
                .header("X-Employee-Id", DESK);
        // params must come in pairs. An odd count throws ArrayIndexOutOfBoundsException on the
        // last name.
        for (int i = 0; i < params.length; i += 2) {
            request.param(String.valueOf(params[i]), String.valueOf(params[i + 1]));
        }
        return request;
    }

    /** performs the call and answers its body as JSON */
    protected DocumentContext json(MockHttpServletRequestBuilder request) throws Exception {
        // Decoded as UTF-8 explicitly, so Chinese messages compare correctly.
        return JsonPath.parse(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** performs the call and answers its body's JSON path */
    protected <T> T call(MockHttpServletRequestBuilder request, String path) throws Exception {
        return json(request).read(path);
    }

    /** performs a call that must be refused and answers its message */
    protected String refusal(MockHttpServletRequestBuilder request) throws Exception {
        DocumentContext answer = json(request);
        // A refusal must carry success false before its message is read.
        assertThat((Boolean) answer.read("$.success")).isFalse();
        return answer.read("$.message");
    }

    /** the whole answer of a refusal */
    protected static Map<String, Object> failure(String message) {
        // A HashMap is used because data is null, and Map.of rejects null values.
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", false);
        answer.put("message", message);
        answer.put("data", null);
        return answer;
    }

    /** a 点钟 of project 501 in room 701 for the technician, arranged by the front desk */
    protected void arrangeCall(long employeeId) throws Exception {
        // The keys mix camelCase at the top and snake_case inside the lists, and all values are
        // strings. Keep each as written.
        String data = "{\"roomId\":\"701\",\"customerManQuantity\":\"1\",\"customerWomanQuantity\":\"0\","
                + "\"projectInfoList\":[{\"project_id\":\"501\",\"quantity\":\"1\"}],"
                + "\"employeeInfoList\":[{\"tag_id\":\"201\",\"employee_id\":\"" + employeeId + "\",\"clock_type\":\"40\"}]}";
        assertThat((Boolean) call(gatewayPost("/app.php/front-api/appoint-order/create", "data", data), "$.success")).isTrue();
    }

    protected int rows(String sql, Object... args) {
        // queryForObject can give null, so it is counted as 0.
        Integer n = jdbc.queryForObject(sql, Integer.class, args);
        return n == null ? 0 : n;
    }
}
