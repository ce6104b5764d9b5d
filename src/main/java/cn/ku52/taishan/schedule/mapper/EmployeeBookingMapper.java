/*
 * Stores and queries staff-made bookings in pre_employee_booking, and every read and update
 * filters on the shop's user_id. Fixed annotated statements cover lookups by booker, by id or id
 * set and by booking-time window, plus guarded state changes and the insert. The nested Provider
 * builds one filtered query that serves both the paged list and the count, so a page and its total
 * apply the same conditions. The time-window finders compare strictly, so a booking exactly at the
 * start or end time is left out.
 */
package cn.ku52.taishan.schedule.mapper;

import cn.ku52.taishan.schedule.dto.EmployeeBookingPadSearch;
import cn.ku52.taishan.schedule.model.EmployeeBooking;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.jdbc.SQL;
import org.springframework.util.StringUtils;

/**
 * A booking starts at status 10. cancelById moves it to 20 and records who cancelled it and when;
 * toStoreById moves it to 30 and records the handler and arrival time. Both match only status 10,
 * so whichever runs first wins and the other returns 0 rows. The separate employee_booking column
 * goes from 10 to 20 in the same guarded way and is independent of status.
 */
public interface EmployeeBookingMapper {
    /**
     * 通过预约时间，查找数据
     *
     * @param userId            店铺id
     * @param bookingEmployeeId 预约人员工id
     * @param time              时间
     * @return List<EmployeeBooking> 员工预约表
     */
    @Select("SELECT * FROM `pre_employee_booking` " +
            "WHERE `booking_employee_id` = #{bookingEmployeeId} " +
            "AND `user_id` = #{userId} " +
            "AND `booking_time` > #{time} " +
            "AND `status` = 10 " +
            "ORDER BY `booking_time`,`created_at` " +
            "LIMIT 50")
    List<EmployeeBooking> findListByEmployeeIdAndBookingTime(@Param("userId") long userId, @Param("bookingEmployeeId") long bookingEmployeeId, @Param("time") long time);

    /**
     * 通过员工id，查找没有到店和取消的预约记录
     *
     * @param userId            店铺id
     * @param bookingEmployeeId 预约人员工id
     * @return List<EmployeeBooking>员工预约表
     */
    @Select("SELECT * FROM `pre_employee_booking` " +
            "WHERE `booking_employee_id` = #{bookingEmployeeId} " +
            "AND `user_id` = #{userId} " +
            "AND `status` = 10")
    List<EmployeeBooking> findNormalListByEmployeeId(@Param("userId") long userId, @Param("bookingEmployeeId") long bookingEmployeeId);

    /**
     * 通过预约的时间
     *
     * @param userId 店铺id
     * @param time   时间
     * @return List<EmployeeBooking> 预约列表
     */
    @Select("SELECT * FROM `pre_employee_booking` " +
            "WHERE `user_id` = #{userId} " +
            "AND `booking_time` > #{time} " +
            "AND `status` = 10")
    List<EmployeeBooking> findListByBookingTime(@Param("userId") long userId, @Param("time") long time);


    /**
     * 通过预约时间段查找数据
     *
     * @param userId           店铺id
     * @param bookingTimeStart 预约开始时间
     * @param bookingTimeEnd   预约结束时间
     * @return 预约列表
     */
    @Select("SELECT * FROM `pre_employee_booking` " +
            "WHERE `user_id` = #{userId} " +
            "AND `booking_time` > #{bookingTimeStart} " +
            "AND `booking_time` < #{bookingTimeEnd} " +
            "AND `status` = 10")
    List<EmployeeBooking> findListByTime(@Param("userId") long userId, @Param("bookingTimeStart") long bookingTimeStart, @Param("bookingTimeEnd") long bookingTimeEnd);

    /**
     * 查找时间段内employee_booking为10的预约list
     *
     * @param userId           店铺id
     * @param bookingTimeStart 开始时间
     * @param bookingTimeEnd   结束时间
     * @return list
     */
    @Select("SELECT * FROM `pre_employee_booking` " +
            "WHERE `user_id` = #{userId} " +
            "AND `booking_time` > #{bookingTimeStart} " +
            "AND `booking_time` < #{bookingTimeEnd} " +
            "AND `status` = 10 " +
            "AND `employee_booking` = 10")
    List<EmployeeBooking> findDefaultListByTime(@Param("userId") long userId, @Param("bookingTimeStart") long bookingTimeStart, @Param("bookingTimeEnd") long bookingTimeEnd);

    /**
     * 通过id，查找对应数据
     *
     * @param userId 店铺id
     * @param id     主键id
     * @return 员工预约表
     */
    @Select("SELECT * FROM `pre_employee_booking` " +
            "WHERE `id` = #{id} " +
            "AND `user_id` = #{userId} " +
            "LIMIT 1")
    EmployeeBooking findOneById(@Param("userId") long userId, @Param("id") long id);

    /**
     * 通过ids，查找对应数据
     *
     * @param userId 店铺id
     * @param ids    ids
     * @return 员工预约表
     */
    @Select("<script> SELECT * FROM `pre_employee_booking` " +
            "WHERE `user_id` = #{userId} " +
            "AND `id` IN " +
            "<foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'> #{item}  </foreach>" +
            "</script>")
    List<EmployeeBooking> findListByIds(@Param("userId") long userId, @Param("ids") Collection<Long> ids);

    /**
     * 取消指定的预约数据
     *
     * @param userId           店铺id
     * @param id               id
     * @param updatedAt        更新时间
     * @param cancelEmployeeId 处理取消id
     * @param cancelAt         取消时间
     */
    @Update("UPDATE `pre_employee_booking` " +
            "SET `status` = 20 ," +
            "`updated_at` = #{updatedAt} ," +
            "`cancel_employee_id` = #{cancelEmployeeId} ," +
            "`cancel_at` = #{cancelAt} " +
            "WHERE `id` = #{id} AND `user_id` = #{userId} AND `status` = 10")
    int cancelById(@Param("userId") long userId, @Param("id") long id, @Param("updatedAt") String updatedAt, @Param("cancelEmployeeId") long cancelEmployeeId, @Param("cancelAt") long cancelAt);

    /**
     * 预约失效的时候改变状态
     *
     * @param userId    用户id
     * @param id        预约id
     * @param updatedAt 更新日期
     * @return 影响行数
     */
    @Update("UPDATE `pre_employee_booking` " +
            "SET `employee_booking` = 20 ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} " +
            "AND `user_id` = #{userId} " +
            "AND `employee_booking` = 10")
    int updateBookingYesById(@Param("userId") long userId, @Param("id") long id, @Param("updatedAt") String updatedAt);

    /**
     * 改成到店状态
     *
     * @param userId          店铺id
     * @param id              预约id
     * @param updatedAt       更新日期
     * @param storeEmployeeId 处理人员工id
     * @param storeAt         到店时间
     */
    @Update("UPDATE `pre_employee_booking` " +
            "SET `status` = 30 ," +
            "`updated_at` = #{updatedAt} ," +
            "`store_at` = #{storeAt} ," +
            "`store_employee_id` = #{storeEmployeeId} " +
            "WHERE `id` = #{id} " +
            "AND `user_id` = #{userId} " +
            "AND `status` = 10")
    int toStoreById(@Param("userId") long userId, @Param("id") long id, @Param("updatedAt") String updatedAt, @Param("storeEmployeeId") long storeEmployeeId, @Param("storeAt") long storeAt);

    /**
     * 新增预约数据
     *
     * @param employeeBooking 预约数据
     */
    @Insert("INSERT INTO `pre_employee_booking` " +
            "(`id`, `user_id`, `booking_employee_id`, `name`, `mobile`, `booking_time`, " +
            "`remark`, `status`, `employee_booking`, `action_source`, `operator`, `created_at`, `updated_at`) " +
            "VALUES " + "(#{id}, #{userId}, #{bookingEmployeeId}, #{name}, #{mobile}, #{bookingTime}, " +
            "#{remark}, #{status}, #{employeeBooking}, #{actionSource}, #{operator}, #{createdAt}, #{updatedAt})")
    int insert(EmployeeBooking employeeBooking);

    /**
     * 获取预约列表
     *
     * @param condition 条件
     * @return list
     */
    @SelectProvider(method = "findAll", type = Provider.class)
    List<EmployeeBooking> findAll(@Param("condition") EmployeeBookingPadSearch condition);

    /**
     * 获取总数
     *
     * @param condition 条件
     * @return 总数
     */
    @SelectProvider(method = "count", type = Provider.class)
    long count(@Param("condition") EmployeeBookingPadSearch condition);

    class Provider {
        /**
         * Orders by id descending, so the newest bookings come first and each page is stable.
         */
        public String findAll(final Map<String, Object> param) {
            // The page is 1-based, so offset = (page - 1) * page_size; for example page 3 with
            // page_size 20 gives OFFSET 40, and page 1 gives 0.
            EmployeeBookingPadSearch condition = (EmployeeBookingPadSearch) param.get("condition");
            // LIMIT stays a bound placeholder, but OFFSET is computed here and written into the
            // SQL as a number. The page term is widened to long before the multiply.
            return buildSql(param).SELECT("employeeBooking.*")
                    .ORDER_BY("employeeBooking.`id` DESC")
                    .LIMIT(" #{condition.page_size}")
                    .OFFSET((long) (condition.getPage() - 1) * condition.getPage_size())
                    .toString();
        }

        /**
         * Reuses the same FROM and WHERE without ORDER BY or paging, so it counts every row the
         * list filters would match on any page.
         */
        public String count(final Map<String, Object> param) {
            return buildSql(param).SELECT("count(employeeBooking.`id`)").toString();
        }

        /**
         * Each call returns a fresh SQL builder that holds FROM and the filters but no SELECT; the
         * caller adds the select list. The builder joins each WHERE call with AND, so every block
         * below narrows the result.
         */
        public SQL buildSql(final Map<String, Object> param) {
            return new SQL() {{
                EmployeeBookingPadSearch condition = (EmployeeBookingPadSearch) param.get("condition");
                FROM("pre_employee_booking AS employeeBooking");
                // The shop filter is added first and unconditionally, so no combination of other
                // filters can reach another shop's rows.
                WHERE("employeeBooking.`user_id` = #{condition.userId}");
                //通过预定人名字或者手机号搜索
                if (!StringUtils.isEmpty(condition.getSearch_name())) {
                    //带员工id时，同时匹配预约人员工id
                    if (condition.getEmployeeId() != null && condition.getEmployeeId() > 0) {
                        // Name and mobile are matched by equality, not by pattern. The parentheses
                        // keep the OR inside one AND term. For example, search "Li" with
                        // employeeId 5 returns this shop's rows whose name or mobile is "Li", or
                        // whose booker is employee 5.
                        WHERE("(employeeBooking.`name` = #{condition.search_name} OR employeeBooking.`mobile` = #{condition.search_name} OR employeeBooking.`booking_employee_id` = #{condition.employeeId})");
                    } else {
                        // Used when the employee id is null or not positive, so the booker column
                        // is not searched.
                        WHERE("(employeeBooking.`name` = #{condition.search_name} OR employeeBooking.`mobile` = #{condition.search_name})");
                    }
                }
                /******************************************  按时间搜索  *********************************************/
                if (condition.getBookingTime() > 0) {
                    // A bookingTime of 0 or below skips this filter. Otherwise the bound is
                    // inclusive, unlike the strict bounds in the fixed time-window queries.
                    WHERE("employeeBooking.`booking_time` >= #{condition.bookingTime}");
                }
                //筛选预约的状态，并且不包含状态是无效的
                if (!StringUtils.isEmpty(condition.getStatus()) && condition.getStatus() > 0) {
                    //代表我的预约，只显示未到店和未取消的预约
                    if (condition.getStatus() == 10) {
                        // The request code here is not always the column value. Request 10 matches
                        // stored 10, the state both guarded updates start from. A null or
                        // non-positive code adds no status filter, and codes other than 10–50 add
                        // nothing.
                        WHERE("employeeBooking.`status` = 10");
                    }
                    //代表已到店
                    if (condition.getStatus() == 20) {
                        // Request 20 matches stored 30, the value toStoreById writes.
                        WHERE("employeeBooking.`status` = 30");
                    }
                    //代表已取消
                    if (condition.getStatus() == 30) {
                        // Request 30 matches stored 20, the value cancelById writes.
                        WHERE("employeeBooking.`status` = 20");
                    }
                    //代表我接受的
                    if (condition.getStatus() == 40) {
                        // Request 40 filters on operator alone, so it returns bookings of every
                        // status.
                        WHERE("employeeBooking.`operator` = #{condition.operatorId}");
                    }
                    //代表我的取消
                    if (condition.getStatus() == 50) {
                        // Request 50 adds two WHERE terms joined by AND: the canceller must equal
                        // operatorId, and the row must be at status 20.
                        WHERE("employeeBooking.`cancel_employee_id` = #{condition.operatorId}");
                        WHERE("employeeBooking.`status` = 20");
                    }
                }
            }};
        }
    }
}
