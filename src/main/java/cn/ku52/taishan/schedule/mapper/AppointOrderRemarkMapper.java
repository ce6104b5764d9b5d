package cn.ku52.taishan.schedule.mapper;

import cn.ku52.taishan.schedule.model.AppointOrderRemark;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Appoint_order remark
 */
public interface AppointOrderRemarkMapper {
    
    /**
     * [appoint_order_remark] New remark
     *
     * @param appointOrderRemark appoint_order_remark
     * @return int
     */
    @Insert("INSERT INTO `pre_appoint_order_remark` (" +
            "`user_id`, `appoint_order_id`, `type`, `content`, `operator`, `created_at`, `updated_at`" +
            ") VALUES (" +
            "#{userId}, #{appointOrderId}, #{type}, #{content}, #{operator}, #{createdAt}, #{updatedAt}" +
            ") ")
    @Options(useGeneratedKeys = true,
            keyProperty = "id",
            keyColumn = "id")
    int insert(AppointOrderRemark appointOrderRemark);
    
    /**
     * [appoint_order_remark] According to the key,Visit the latest remark
     *
     * @param userId          id store
     * @param appointOrderId  appoint_order ID
     * @return AppointOrderRemark or null
     */
    @Select("SELECT * FROM `pre_appoint_order_remark` WHERE " +
            "`appoint_order_id` = #{appointOrderId} " +
            "AND `user_id` = #{userId} " +
            "AND `type` = 10 " +
            "ORDER BY `id` DESC " +
            "LIMIT 1")
    AppointOrderRemark findOneByAppointOrderId(@Param("userId") long userId,
                                               @Param("appointOrderId") String appointOrderId);
    
    /**
     * [appoint_order_remark] Get the remarks created after the given time
     *
     * @param userId id store
     * @param time   creation time lower bound
     * @return List<AppointOrderRemark>
     */
    @Select("SELECT * FROM `pre_appoint_order_remark` WHERE " +
            "`created_at` > #{time} " +
            "AND `user_id` = #{userId} " +
            "AND `type` = 10 " +
            "ORDER BY `id` DESC")
    List<AppointOrderRemark> findListByUserIdAndTime(@Param("userId") long userId,
                                                     @Param("time") long time);
    
}
