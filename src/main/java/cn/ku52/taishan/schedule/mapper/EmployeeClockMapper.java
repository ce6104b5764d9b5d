package cn.ku52.taishan.schedule.mapper;

import cn.ku52.taishan.schedule.model.EmployeeClock;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Rows are keyed by shop, date, clock type and tag, and sort is the position in that queue.
 * findIdsBySort returns a list, so a caller can see when more than one row shares a sort.
 * findListBySort returns the row at the given sort and every row after it. In
 * updateSortAndNumById, MySQL applies single-table SET assignments left to right. prev_sort and
 * prev_num must stay before the assignments that overwrite sort and num, or they would receive the
 * new values. That update matches on id alone. findMaxSortByUserId returns null when the queue is
 * empty, which is why it returns Integer. The employee id IN list expects a non-empty collection.
 */
public interface EmployeeClockMapper {

    /**
     * 通过员工id、标签id查找点钟表中的数据
     *
     * @param userId     店铺id
     * @param date       日期
     * @param clockType  点钟类型
     * @param employeeId 员工id
     * @param tagId      标签id
     * @return 点钟表
     */
    @Select("SELECT * FROM `pre_employee_clock` " +
            "WHERE `user_id` = #{userId} " +
            "AND `date` = #{date} " +
            "AND `clock_type` = #{clockType} " +
            "AND `employee_id` = #{employeeId} " +
            "AND `tag_id` = #{tagId} " +
            "LIMIT 1")
    EmployeeClock findOneByEmployeeId(@Param("userId") long userId, @Param("date") String date,
                                      @Param("clockType") long clockType, @Param("employeeId") long employeeId,
                                      @Param("tagId") long tagId);

    /**
     * 通过多个员工id、点钟类型、日期查找点钟表中的数据
     *
     * @param userId      店铺id
     * @param date        日期
     * @param clockType   点钟类型
     * @param employeeIds 员工id
     * @return 点钟表
     */
    @Select({
            "<script>" +
                    "SELECT * FROM `pre_employee_clock` " +
                    "WHERE `user_id` = #{userId} " +
                    "AND `date` = #{date} " +
                    "AND `clock_type` = #{clockType} " +
                    "AND `employee_id` IN " +
                    "<foreach collection='employeeIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
                    "</script>"
    })
    List<EmployeeClock> findListByEmployeeIds(@Param("userId") long userId, @Param("date") String date, @Param("clockType") long clockType, @Param("employeeIds") Collection<Long> employeeIds);

    /**
     * 通过特定的排序查找员工点钟表ids
     *
     * @param userId    店铺id
     * @param date      日期
     * @param clockType 点钟类型
     * @param sort      排序
     * @param tagId     标签id
     * @return 员工点钟表ids
     */
    @Select("SELECT `id` FROM `pre_employee_clock` " +
            "WHERE `user_id` = #{userId} " +
            "AND `date` = #{date} " +
            "AND `clock_type` = #{clockType} " +
            "AND `sort` = #{sort} " +
            "AND `tag_id` = #{tagId}")
    List<Long> findIdsBySort(@Param("userId") long userId, @Param("sort") int sort, @Param("date") String date, @Param("clockType") long clockType, @Param("tagId") long tagId);

    /**
     * 通过门店id、标签id、日期、排序、点钟类型查找点钟表中排序大于等于当前排序的数据
     *
     * @param userId    店铺id
     * @param date      日期
     * @param sort      排序
     * @param clockType 点钟类型
     * @param tagId     标签id
     * @return 点钟表
     */
    @Select("SELECT * FROM `pre_employee_clock` " +
            "WHERE `user_id` = #{userId} " +
            "AND `date` = #{date} " +
            "AND `clock_type` = #{clockType} " +
            "AND `sort` >= #{sort} " +
            "AND `tag_id` = #{tagId}")
    List<EmployeeClock> findListBySort(@Param("userId") long userId, @Param("sort") int sort, @Param("date") String date, @Param("clockType") long clockType, @Param("tagId") long tagId);

    /**
     * 改变对应id的排序以及号钟的值，并保留之前的排序和号钟
     *
     * @param id         主键id
     * @param sort       排序
     * @param num        号钟
     * @param totalNum   总点钟
     * @param updatedAt  更新时间
     */
    @Update("UPDATE `pre_employee_clock` " +
            "SET `prev_sort` = `sort` ," +
            "`sort` = #{sort} ," +
            "`prev_num` = `num` ," +
            "`num` = #{num} ," +
            "`total_num` = #{totalNum} ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id}")
    int updateSortAndNumById(@Param("id") long id, @Param("sort") int sort, @Param("num") int num,
                             @Param("totalNum") int totalNum, @Param("updatedAt") long updatedAt);

    /**
     * 查找店铺在指定日期、点钟类型、标签下的最大排序
     *
     * @param userId    店铺id
     * @param date      日期
     * @param clockType 点钟类型
     * @param tagId     标签id
     * @return 最大排序，没有数据时为null
     */
    @Select("SELECT `sort` FROM `pre_employee_clock` " +
            "WHERE `user_id` = #{userId} " +
            "AND `date` = #{date} " +
            "AND `clock_type` = #{clockType} " +
            "AND `tag_id` = #{tagId} " +
            "ORDER BY `sort` DESC " +
            "LIMIT 1")
    Integer findMaxSortByUserId(@Param("userId") long userId, @Param("date") String date, @Param("clockType") long clockType, @Param("tagId") long tagId);
}
