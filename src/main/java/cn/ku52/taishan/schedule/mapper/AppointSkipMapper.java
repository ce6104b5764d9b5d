package cn.ku52.taishan.schedule.mapper;

import cn.ku52.taishan.schedule.model.AppointSkip;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Employee skip records
 */
public interface AppointSkipMapper {
    
    /**
     * [appoint_skip] New skip record
     *
     * @param appointSkip appoint_skip
     * @return int
     */
    @Insert("INSERT INTO `pre_appoint_skip` (" +
            "`user_id`, `room_id`, `employee_id`, `skip_time`, `duration`, `created_at`, `updated_at`" +
            ") VALUES (" +
            "#{userId}, #{roomId}, #{employeeId},  #{skipTime}, #{duration}, #{createdAt}, #{updatedAt}" +
            ")")
    @Options(useGeneratedKeys = true,
            keyProperty = "id",
            keyColumn = "id")
    int insert(AppointSkip appointSkip);
    
    /**
     * [appoint_skip] Query the latest skip record
     *
     * @param userId     id store
     * @param roomId     room ID
     * @param employeeId employee ID
     * @return AppointSkip or null
     */
    @Select("SELECT * FROM `pre_appoint_skip` " +
            "WHERE `user_id` = #{userId} AND `room_id` = #{roomId} AND `employee_id` = #{employeeId} " +
            "ORDER BY `id` DESC " +
            "LIMIT 1")
    AppointSkip findOneByEmployeeIdAndRoomId(@Param("userId") long userId,
                                             @Param("roomId") long roomId,
                                             @Param("employeeId") long employeeId);
}
