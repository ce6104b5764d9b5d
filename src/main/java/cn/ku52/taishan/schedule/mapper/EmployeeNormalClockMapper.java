package cn.ku52.taishan.schedule.mapper;

import cn.ku52.taishan.schedule.model.EmployeeNormalClock;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Uses the same queue layout as the tagged clock table but has no tag_id: rows are keyed by shop,
 * date and clock type, and sort is the queue position. findListBySort returns the row at the given
 * sort and everything after it. findMaxSortOne returns the highest-sort row that has the given
 * num, or null when none does. In updateNumAndSortAndTotalNumById, MySQL evaluates SET assignments
 * left to right, so prev_num and prev_sort must each come before the assignment that overwrites
 * num and sort. That update is also scoped by user_id, so a mismatched shop changes 0 rows. The IN
 * list expects a non-empty employeeIds collection.
 */
public interface EmployeeNormalClockMapper {

    /**
     * 通过员工id和点钟类型，查找数据
     *
     * @param userId     店铺id
     * @param date       日期
     * @param clockType  点钟类型
     * @param employeeId 员工id
     * @return 点钟表
     */
    @Select("SELECT * FROM `pre_employee_normal_clock` " +
            "WHERE `user_id` = #{userId} " +
            "AND `date` = #{date} " +
            "AND `clock_type` = #{clockType} " +
            "AND `employee_id` = #{employeeId} " +
            "LIMIT 1")
    EmployeeNormalClock findOneByEmployeeId(@Param("userId") long userId, @Param("date") String date, @Param("clockType") long clockType, @Param("employeeId") long employeeId);

    /**
     * 通过特定的排序查找员工点钟表ids
     *
     * @param userId    店铺id
     * @param date      日期
     * @param clockType 点钟类型
     * @param sort      排序
     * @return 员工点钟表ids
     */
    @Select("SELECT `id` FROM `pre_employee_normal_clock` " +
            "WHERE `user_id` = #{userId} " +
            "AND `date` = #{date} " +
            "AND `clock_type` = #{clockType} " +
            "AND `sort` = #{sort}")
    List<Long> findIdsBySort(@Param("userId") long userId, @Param("date") String date, @Param("clockType") long clockType,
                             @Param("sort") int sort);

    /**
     * 获取排序大于等于当前排序的数据
     *
     * @param userId    店铺id
     * @param date      日期
     * @param clockType 点钟类型
     * @param sort      排序
     * @return 员工点钟表
     */
    @Select("SELECT * FROM `pre_employee_normal_clock` " +
            "WHERE `user_id` = #{userId} " +
            "AND `date` = #{date} " +
            "AND `clock_type` = #{clockType} " +
            "AND `sort` >= #{sort}")
    List<EmployeeNormalClock> findListBySort(@Param("userId") long userId, @Param("date") String date, @Param("clockType") long clockType, @Param("sort") int sort);

    /**
     * 通过员工id集合查找点钟数据
     *
     * @param userId      店铺id
     * @param clockType   点钟类型
     * @param employeeIds 员工id集合
     * @param date        日期
     * @return 点钟表
     */
    @Select("<script>" +
            "SELECT * FROM `pre_employee_normal_clock` " +
            "WHERE `user_id` = #{userId} " +
            "AND `date` = #{date} " +
            "AND `clock_type` = #{clockType} " +
            "AND `employee_id` IN " +
            "<foreach collection='employeeIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<EmployeeNormalClock> findListByEmployeeIds(@Param("userId") long userId, @Param("date") String date, @Param("clockType") long clockType, @Param("employeeIds") Collection<Long> employeeIds);

    /**
     * 通过店铺id、点钟类型、日期和号钟筛选，
     * 按排序倒序，获取排序最大的那条数据
     *
     * @param userId    店铺id
     * @param clockType 点钟类型
     * @param date      日期
     * @param num       号钟
     * @return 排序最大的那条数据
     */
    @Select("SELECT * FROM `pre_employee_normal_clock` " +
            "WHERE `user_id` = #{userId} " +
            "AND `clock_type` = #{clockType} " +
            "AND `date` = #{date} " +
            "AND `num` = #{num} " +
            "ORDER BY `sort` DESC " +
            "LIMIT 1")
    EmployeeNormalClock findMaxSortOne(@Param("userId") long userId, @Param("clockType") long clockType, @Param("date") String date, @Param("num") int num);

    /**
     * 更新点钟的号钟，排序还有总数
     *
     * @param userId    店铺id
     * @param id        主键id
     * @param num       号钟
     * @param sort      排序
     * @param totalNum  总点钟
     * @param updatedAt 更新时间
     * @return 影响行数
     */
    @Update("UPDATE `pre_employee_normal_clock` " +
            "SET `prev_num` = `num` ," +
            "`num` = #{num} ," +
            "`prev_sort` = `sort` ," +
            "`sort` = #{sort} ," +
            "`total_num` = #{totalNum} ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} " +
            "AND `user_id` = #{userId}")
    int updateNumAndSortAndTotalNumById(@Param("userId") long userId, @Param("id") long id, @Param("num") int num,
                                        @Param("sort") int sort, @Param("totalNum") int totalNum, @Param("updatedAt") long updatedAt);


}
