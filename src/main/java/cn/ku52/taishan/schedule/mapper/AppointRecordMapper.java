package cn.ku52.taishan.schedule.mapper;

import cn.ku52.taishan.schedule.model.AppointRecord;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * The appointment record
 */
public interface AppointRecordMapper {
    
    /**
     * [appoint_record] By appointment ID,find the record ID
     *
     * @param userId         id store
     * @param appointOrderId appoint_order ID
     * @return record ID or null
     */
    @Select("SELECT `id` FROM `pre_appoint_record` WHERE " +
            "`user_id` = #{userId} AND `appoint_order_id` = #{appointOrderId} " +
            "LIMIT 1")
    Long findIdByAppointOrderId(@Param("userId") long userId,
                                @Param("appointOrderId") String appointOrderId);
    
    /**
     * [appoint_record] By appointment ID,get the record
     *
     * @param userId         id store
     * @param appointOrderId appoint_order ID
     * @return AppointRecord or null
     */
    @Select("SELECT * FROM `pre_appoint_record` WHERE " +
            "`user_id` = #{userId} AND `appoint_order_id` = #{appointOrderId} " +
            "LIMIT 1")
    AppointRecord findOneByAppointOrderId(@Param("userId") long userId,
                                          @Param("appointOrderId") String appointOrderId);
    
    /**
     * [appoint_record] New appointment record
     *
     * @param appointRecord appoint_record
     * @return int
     */
    @Insert("INSERT INTO `pre_appoint_record` (" +
            "`user_id`, `appoint_order_id`, `employee_id`, `date`, `employee_clock`, `clock_type`, `created_at`, `updated_at`" +
            ") VALUES (" +
            "#{userId}, #{appointOrderId}, #{employeeId}, #{date}, #{employeeClock}, #{clockType}, #{createdAt}, #{updatedAt}" +
            ") ")
    @Options(useGeneratedKeys = true,
            keyProperty = "id",
            keyColumn = "id")
    int insert(AppointRecord appointRecord);
}
