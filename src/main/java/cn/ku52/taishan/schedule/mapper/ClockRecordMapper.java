package cn.ku52.taishan.schedule.mapper;

import cn.ku52.taishan.schedule.model.ClockRecord;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Status 90 counts as deleted, and the lookups exclude only 90, so records set to 20 by
 * invalidById are still returned by them. invalidById changes only rows still at 10 and returns 0
 * otherwise. findOneById ignores status entirely. findOneNotDeleteByEmployeeId orders by id
 * descending, so when several rows match it returns the most recently inserted one.
 * findDataForCheckWork stops at two ids, which is enough to tell no record, exactly one, or more
 * than one apart without reading every match.
 */
public interface ClockRecordMapper {

    /**
     * 新增点钟记录
     *
     * @param clockRecord 点钟记录
     * @return 影响行数
     */
    @Insert({"INSERT INTO `pre_clock_record` " +
            "(`id`, `user_id`, `clock_type`, `employee_id`, `date`, `type`, `tag_id`, `num`, `sort`, `appoint_order_id`," +
            " `status`, " + "`created_at`," + " `updated_at`)" + " VALUES " +
            "(#{id}, #{userId}, #{clockType}, #{employeeId}, #{date}, #{type}, #{tagId}, #{num}, #{sort}, #{appointOrderId}," +
            " #{status}," + " #{createdAt}," + " #{updatedAt})"})
    int insert(ClockRecord clockRecord);

    /**
     * 无效化
     *
     * @param userId    店铺id
     * @param id        id
     * @param updatedAt 更新时间
     * @return 影响行数
     */
    @Update("UPDATE `pre_clock_record` " +
            "SET `status` = 20 ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} " +
            "AND `user_id` = #{userId} " +
            "AND `status` = 10")
    int invalidById(@Param("userId") long userId, @Param("id") long id, @Param("updatedAt") long updatedAt);

    /**
     * 通过id查找
     *
     * @param userId 店铺id
     * @param id     主键id
     * @return 点钟记录
     */
    @Select("SELECT * FROM `pre_clock_record` " +
            "WHERE `id` = #{id} " +
            "AND `user_id` = #{userId} " +
            "LIMIT 1")
    ClockRecord findOneById(@Param("userId") long userId, @Param("id") long id);

    /**
     * 查找没有删除的点钟记录
     *
     * @param userId     店铺id
     * @param clockType  点钟类型
     * @param employeeId 员工id
     * @param date       日期
     * @param tagId      标签id
     * @return 点钟记录
     */
    @Select("SELECT * FROM `pre_clock_record` " +
            "WHERE `user_id` = #{userId} " +
            "AND `status` != 90 " +
            "AND `clock_type` = #{clockType} " +
            "AND `employee_id` = #{employeeId} " +
            "AND `date` = #{date} " +
            "AND `tag_id` = #{tagId} " +
            "ORDER BY `id` DESC " +
            "LIMIT 1")
    ClockRecord findOneNotDeleteByEmployeeId(@Param("userId") long userId, @Param("clockType") long clockType, @Param("employeeId") long employeeId, @Param("date") String date, @Param("tagId") long tagId);

    /**
     * 查找号钟记录
     *
     * @param userId     店铺id
     * @param clockType  点钟类型
     * @param employeeId 员工id
     * @param date       日期
     * @param tagId      标签id
     * @return 点钟记录的id
     */
    @Select("SELECT `id` FROM `pre_clock_record` " +
            "WHERE `user_id` = #{userId} " +
            "AND `status` != 90 " +
            "AND `clock_type` = #{clockType} " +
            "AND `employee_id` = #{employeeId} " +
            "AND `date` = #{date} " +
            "AND `tag_id` = #{tagId} LIMIT 2")
    List<Long> findDataForCheckWork(@Param("userId") long userId, @Param("clockType") long clockType, @Param("employeeId") long employeeId, @Param("date") String date, @Param("tagId") long tagId);

}
