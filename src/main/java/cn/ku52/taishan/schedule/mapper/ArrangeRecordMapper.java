/*
 * Maps the pre_arrange_record table through annotated MyBatis statements: insert a record,
 * invalidate it, find the active record for an appointment order, and total the num of matching
 * active records. Status 10 marks an active record and 20 an invalidated one. Every read and
 * update filters on the shop's user_id, so an id from another shop matches nothing. The total uses
 * SQL SUM, which yields NULL when no row matches, so callers get a null Long rather than 0.
 */
package cn.ku52.taishan.schedule.mapper;

import cn.ku52.taishan.schedule.model.ArrangeRecord;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * invalidById changes only rows still at status 10, so it returns 1 the first time and 0 on any
 * repeat call or on an id/user_id mismatch. Callers can use that count to tell whether their call
 * did the invalidation.
 */
public interface ArrangeRecordMapper {

    /**
     * 新增排班记录
     *
     * @param arrangeRecord 排班记录
     * @return 影响行数
     */
    @Insert({
            "INSERT INTO `pre_arrange_record` " +
                    "(`id`, `user_id`, `employee_id`, `date`, `type`, `tag_id`, `num`, `appoint_order_id`, `status`, " +
                    "`created_at`, `updated_at`) " +
                    "VALUES " +
                    "(#{id}, #{userId}, #{employeeId}, #{date}, #{type}, #{tagId}, #{num}, #{appointOrderId}, " +
                    "#{status}, #{createdAt}, #{updatedAt})"
    })
    int insert(ArrangeRecord arrangeRecord);

    /**
     * 无效化
     *
     * @param userId    店铺id
     * @param id        id
     * @param updatedAt 更新时间
     * @return 影响行数
     */
    @Update("UPDATE `pre_arrange_record` " +
            "SET `status` = 20 ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} " +
            "AND `user_id` = #{userId} " +
            "AND `status` = 10")
    int invalidById(@Param("userId") long userId, @Param("id") long id, @Param("updatedAt") long updatedAt);

    /**
     * 通过预约订单id查找
     *
     * @param userId         店铺id
     * @param appointOrderId 预约订单id
     * @return 排班记录
     */
    @Select("SELECT * FROM `pre_arrange_record` " +
            "WHERE `user_id` = #{userId} " +
            "AND `status` = 10 " +
            "AND `appoint_order_id` = #{appointOrderId} " +
            "LIMIT 1")
    ArrangeRecord findOneNormalByAppointOrderId(@Param("userId") long userId, @Param("appointOrderId") String appointOrderId);

    /**
     * 通过技师id查找该技师的num总和
     *
     * @param userId     店铺id
     * @param employeeId 技师id
     * @param date       日期
     * @param tagId      标签id
     * @param type       排班记录类型
     * @return num总和
     */
    @Select("SELECT SUM(`num`) FROM `pre_arrange_record` " +
            "WHERE `user_id` = #{userId} " +
            "AND `status` = 10 " +
            "AND `employee_id` = #{employeeId} " +
            "AND `date` = #{date} " +
            "AND `tag_id` = #{tagId} " +
            "AND `type` = #{type}")
    Long findNumTotalByEmployeeId(@Param("userId") long userId, @Param("employeeId") long employeeId, @Param("date") String date, @Param("tagId") long tagId, @Param("type") int type);
}
