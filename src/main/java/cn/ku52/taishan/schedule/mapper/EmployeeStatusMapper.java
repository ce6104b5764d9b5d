package cn.ku52.taishan.schedule.mapper;

import cn.ku52.taishan.schedule.model.EmployeeStatus;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface EmployeeStatusMapper {

    /**
     * 通过员工id查找员工在排班的状态
     *
     * @param userId     店铺id
     * @param employeeId 员工id
     * @return 员工状态
     */
    @Select("SELECT * FROM `pre_employee_status` " +
            "WHERE `employee_id` = #{employeeId} " +
            "AND `user_id` = #{userId} " +
            "LIMIT 1")
    EmployeeStatus findOneByEmployeeId(@Param("userId") long userId, @Param("employeeId") long employeeId);

    /**
     * 通过门店id和上班状态，查找员工状态
     *
     * @param userId          店铺id
     * @param operationStatus 上班状态
     * @return 员工状态
     */
    @Select("SELECT * FROM `pre_employee_status` " +
            "WHERE `operation_status` = #{operationStatus} " +
            "AND `user_id` = #{userId}")
    List<EmployeeStatus> findListByUserIdAndOperationStatus(@Param("userId") long userId, @Param("operationStatus") int operationStatus);

    /**
     * 通过员工id集合，查找员工状态
     *
     * @param userId      店铺id
     * @param employeeIds 员工id集合
     * @return 员工状态
     */
    @Select("<script>" +
            "SELECT * FROM `pre_employee_status` " +
            "WHERE `user_id` = #{userId} " +
            "AND `employee_id` IN " +
            "<foreach collection='employeeIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<EmployeeStatus> findListByEmployeeIds(@Param("userId") long userId, @Param("employeeIds") Collection<Long> employeeIds);

    /**
     * 通过出勤状态查找空闲的员工状态
     *
     * @param userId           店铺id
     * @param attendanceStatus 出勤状态
     * @return 员工状态
     */
    @Select("SELECT * FROM `pre_employee_status` " +
            "WHERE `attendance_status` = #{attendanceStatus} " +
            "AND `operation_status` = 10 " +
            "AND `appoint_order_status` = 10 " +
            "AND `user_id` = #{userId}")
    List<EmployeeStatus> findFreeListByAttendanceStatus(@Param("userId") long userId, @Param("attendanceStatus") int attendanceStatus);

    /**
     * 通过出勤状态查找员工状态
     *
     * @param userId           店铺id
     * @param attendanceStatus 出勤状态
     * @return 员工状态
     */
    @Select("SELECT * FROM `pre_employee_status` " +
            "WHERE `user_id` = #{userId} " +
            "and `attendance_status` = #{attendanceStatus}")
    List<EmployeeStatus> findListByAttendanceStatusAndUserId(@Param("userId") long userId, @Param("attendanceStatus") int attendanceStatus);

    /**
     * 通过上班状态、出勤状态、预约订单状态三个状态，查找对应的员工状态列表
     *
     * @param userId            店铺id
     * @param operationStatus   上班状态
     * @param appointOrderStatus 预约订单状态
     * @param attendanceStatus  出勤状态
     * @return 员工状态
     */
    @Select("SELECT * FROM `pre_employee_status` " +
            "WHERE `operation_status` = #{operationStatus} " +
            "AND `user_id` = #{userId} " +
            "AND `appoint_order_status` = #{appointOrderStatus} " +
            "AND `attendance_status` = #{attendanceStatus}")
    List<EmployeeStatus> findListByStatus(@Param("userId") long userId, @Param("operationStatus") int operationStatus,
                                          @Param("attendanceStatus") int attendanceStatus, @Param("appointOrderStatus") int
                                                  appointOrderStatus);

    /**
     * 通过id和版本号，来更新上班状态和点钟类型
     *
     * @param userId          店铺id
     * @param id              主键id
     * @param operationStatus 上班状态
     * @param clockType       点钟类型
     * @param version         版本号
     * @param updatedAt       更新时间
     */
    @Update("UPDATE `pre_employee_status` " +
            "SET `operation_status` = #{operationStatus} ," +
            "`version` = `version` + 1 ," +
            "`clock_type` = #{clockType} ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} " +
            "AND `user_id` = #{userId} " +
            "AND `version` = #{version}")
    int updateOperationStatusById(@Param("userId") long userId, @Param("id") long id, @Param("operationStatus") int operationStatus, @Param("clockType") int clockType, @Param("version") int version, @Param("updatedAt") long updatedAt);

    /**
     * 通过id和版本号，来更新出勤状态
     *
     * @param userId           店铺id
     * @param id               主键id
     * @param attendanceStatus 出勤状态
     * @param version          版本号
     * @param updatedAt        更新时间
     */
    @Update("UPDATE `pre_employee_status` " +
            "SET `attendance_status` = #{attendanceStatus} ," +
            "`version` = `version` + 1 ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} " +
            "AND `user_id` = #{userId} " +
            "AND `version` = #{version}")
    int updateAttendanceStatusById(@Param("userId") long userId, @Param("id") long id, @Param("attendanceStatus") int attendanceStatus,
                                   @Param("version") int version, @Param("updatedAt") long updatedAt);

    /**
     * 通过版本号，来更新预约状态
     *
     * @param userId        店铺id
     * @param id            主键id
     * @param bookingStatus 预约状态
     * @param version       版本号
     * @param updatedAt     更新时间
     */
    @Update("UPDATE `pre_employee_status` " +
            "SET `booking_status` = #{bookingStatus} ," +
            "`version` = `version` + 1 ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} " +
            "AND `version` = #{version} " +
            "AND `user_id` = #{userId}")
    int updateBookingStatusById(@Param("userId") long userId, @Param("id") long id, @Param("bookingStatus") int bookingStatus, @Param("version") int version, @Param("updatedAt") long
            updatedAt);

    /**
     * 通过版本号，来更新订单状态
     *
     * @param userId            店铺id
     * @param id                主键id
     * @param appointOrderStatus 预约订单状态
     * @param version           版本号
     * @param updatedAt         更新时间
     */
    @Update("UPDATE `pre_employee_status` " +
            "SET `appoint_order_status` = #{appointOrderStatus} ," +
            "`version` = `version` + 1 ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} " +
            "AND `version` = #{version} " +
            "AND `user_id` = #{userId}")
    int updateAppointOrderStatusById(@Param("userId") long userId, @Param("id") long id,
                                     @Param("appointOrderStatus") int appointOrderStatus, @Param("version") int version, @Param("updatedAt") long updatedAt);

    /**
     * 通过版本号，来更新点钟状态
     *
     * @param userId      店铺id
     * @param id          主键id
     * @param clockStatus 点钟状态
     * @param version     版本号
     * @param updatedAt   更新时间
     */
    @Update("UPDATE `pre_employee_status` " +
            "SET `clock_status` = #{clockStatus} ," +
            "`version` = `version` + 1 ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} " +
            "AND `version` = #{version} " +
            "AND `user_id` = #{userId}")
    int updateClockStatusById(@Param("userId") long userId, @Param("id") long id, @Param("clockStatus") int clockStatus, @Param("version") int version, @Param("updatedAt") long updatedAt);
}
