/*
 * MyBatis mapper for `pre_punch_record` that stores single punches and reads back one employee's
 * punches on a given date. Type 10 rows are searched for the earliest one and type 20 rows for the
 * latest one.
 */
package cn.ku52.taishan.schedule.mapper;

import cn.ku52.taishan.schedule.model.PunchRecord;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface PunchRecordMapper {

    /**
     * The generated key is copied into the record's `id` after insert.
     */
    @Insert("INSERT INTO `pre_punch_record` (`user_id`, `employee_id`, `type`, `date`, `created_at`, `updated_at`) VALUES (#{userId}, #{employeeId}, #{type}, #{date}, #{createdAt}, #{updatedAt})")
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    int insert(PunchRecord record);

    /**
     * Ascending `created_at` with LIMIT 1 gives the earliest type 10 punch that day; null when
     * none exists.
     */
    @Select("SELECT * FROM `pre_punch_record` WHERE `user_id` = #{userId} AND `date` = #{date} AND `employee_id` = #{employeeId} AND `type` = 10 ORDER BY `created_at` asc LIMIT 1")
    PunchRecord findFirstOn(@Param("userId") long userId, @Param("date") String date, @Param("employeeId") long employeeId);

    /**
     * Descending order gives the latest type 20 punch instead.
     */
    @Select("SELECT * FROM `pre_punch_record` WHERE `user_id` = #{userId} AND `date` = #{date} AND `employee_id` = #{employeeId} AND `type` = 20 ORDER BY `created_at` desc LIMIT 1")
    PunchRecord findLastOff(@Param("userId") long userId, @Param("date") String date, @Param("employeeId") long employeeId);

}
