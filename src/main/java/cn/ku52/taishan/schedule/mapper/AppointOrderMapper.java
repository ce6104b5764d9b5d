package cn.ku52.taishan.schedule.mapper;

import cn.ku52.taishan.schedule.dto.AppointOrderListFromFrontSearch;
import cn.ku52.taishan.schedule.dto.AppointOrderSearch;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerSearch;
import cn.ku52.taishan.schedule.model.AppointOrder;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.jdbc.SQL;
import org.springframework.util.StringUtils;

/**
 * MyBatis mapper for `pre_appoint_order`. Status values used by the queries here: 10 is waiting,
 * 20 is set by check-in confirmation, 30 is set by cancellation. Rows with status 90 are left out
 * of every lookup that filters on status.
 */
@Mapper
public interface AppointOrderMapper {
    /**
     * Multi-row insert. Ids come from the caller because no generated key is read back. The list
     * must not be empty, or the statement ends in "VALUES" with no rows. `version` is not written,
     * so it starts at the column default.
     */
    @Insert("<script>" +
            "INSERT INTO `pre_appoint_order` (" +
            "`id`, `batch_id`, `appoint_sort`, `user_id`, `room_id`, `room_number`, `room_name`, `type`, `employee_tag_id`, `employee_sex`, `employee_number`, `employee_name`, `employee_id`, `clock_type`, `project_content`, `status`, `operator`, `man`, `remark`, `source`, `create_source`, `employee_time`, `woman`, `sort`, `sell_employee_id`, `created_at`, `updated_at`" +
            ") VALUES " +
            "<foreach collection=\'list\' item=\'item\' index=\'index\' separator=\',\' > " +
            " (" +
            "#{item.id},#{item.batchId},#{item.appointSort},#{item.userId},#{item.roomId},#{item.roomNumber},#{item.roomName},#{item.type},#{item.employeeTagId},#{item.employeeSex},#{item.employeeNumber},#{item.employeeName},#{item.employeeId},#{item.clockType},#{item.projectContent},#{item.status},#{item.operator},#{item.man},#{item.remark},#{item.source},#{item.createSource},#{item.employeeTime},#{item.woman},#{item.sort},#{item.sellEmployeeId},#{item.createdAt},#{item.updatedAt}" +
            ") " +
            "</foreach>" +
            "</script>")
    int insertList(@Param("list") List<AppointOrder> list);
    
    /**
     * Optimistic lock on `version`. Only a waiting order (status 10) whose version still matches
     * is moved, and the version is bumped. A result of 0 means the row changed or left the waiting
     * state, so the caller must reload and decide again.
     */
    @Update("UPDATE `pre_appoint_order` SET " +
            "`room_id` = #{roomId} ," +
            "`room_number` = #{roomNumber} ," +
            "`room_name` = #{roomName} ," +
            "`version` = `version` + 1 ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE " +
            "`id` = #{id} " +
            "AND `status` = 10 " +
            "AND `version` = #{version} ")
    int updateRoomIdById(@Param("id") String id,
                         @Param("roomId") long roomId,
                         @Param("roomNumber") String roomNumber,
                         @Param("roomName") String roomName,
                         @Param("version") long version,
                         @Param("updatedAt") long updatedAt);
    
    /**
     * [appoint_order][Cancel] Cancel a waiting appointment by its ID
     *
     * @param id                appoint_order ID
     * @param cancelEmployeeId  Canceling employee
     * @param cancelSource      Cancel the source
     * @param cancelPosition    Cancel position
     * @param version           version
     * @param updatedAt         The last update
     * @return result of row
     */
    @Update("UPDATE `pre_appoint_order` SET " +
            "`status` = 30 ," +
            "`version` = `version` + 1 ," +
            "`updated_at` = #{updatedAt} ," +
            "`cancel_employee_id` = #{cancelEmployeeId} ," +
            "`cancel_source` = #{cancelSource} ," +
            "`cancel_position` = #{cancelPosition} " +
            "WHERE " +
            "`id` = #{id} " +
            "AND `status` = 10 " +
            "AND `version` = #{version} ")
    int cancelById(@Param("id") String id,
                   @Param("cancelEmployeeId") long cancelEmployeeId,
                   @Param("cancelSource") int cancelSource,
                   @Param("cancelPosition") long cancelPosition,
                   @Param("version") long version,
                   @Param("updatedAt") long updatedAt);
    
    /**
     * [appoint_order] Update the duration of the treatment.
     *
     * @param id           appoint_order ID
     * @param employeeTime The duration of the treatment
     * @param version      version
     * @param updatedAt    The last update time
     * @return result of row
     */
    @Update("UPDATE `pre_appoint_order` SET " +
            "`employee_time` = #{employeeTime} ," +
            "`version` = `version` + 1 ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} AND `version` = #{version} ")
    int updateEmployeeTimeById(@Param("id") String id,
                               @Param("employeeTime") long employeeTime,
                               @Param("version") long version,
                               @Param("updatedAt") long updatedAt);
    
    /**
     * [appoint_order] Confirm check-in
     *
     * @param id          appoint_order ID
     * @param version     version
     * @param updatedAt   The last update time
     * @param serviceTime Service timestamp
     * @return result of row
     */
    @Update("UPDATE `pre_appoint_order` SET " +
            "`status` = 20 ," +
            "`version` = `version` + 1 ," +
            "`updated_at` = #{updatedAt} ," +
            "`service_time` = #{serviceTime} " +
            "WHERE `id` = #{id} AND `version` = #{version} ")
    int updateConfirmById(@Param("id") String id,
                          @Param("serviceTime") long serviceTime,
                          @Param("version") long version,
                          @Param("updatedAt") long updatedAt);
    
    /**
     * [appoint_order] Update the assigned employee
     *
     * @param appointOrder order carrying the new employee and the already incremented version
     * @return result of row
     */
    @Update("UPDATE `pre_appoint_order` SET " +
            "`employee_id` = #{employeeId} ," +
            "`employee_number` = #{employeeNumber} ," +
            "`employee_name` = #{employeeName} ," +
            "`employee_time` = #{employeeTime} ," +
            "`version` = #{version} ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} AND `version` = #{version} - 1")
    int updateEmployeeById(AppointOrder appointOrder);
    
    /**
     * [appoint_order] Update the sort
     *
     * @param id         appoint_order ID
     * @param sort       ordering
     * @param version    version
     * @param updatedAt  The last update time
     * @return result of row
     */
    @Update("UPDATE `pre_appoint_order` SET " +
            "`sort` = #{sort} ," +
            "`version` = `version` + 1 ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} AND `version` = #{version} ")
    int updateSortById(@Param("id") String id,
                       @Param("sort") int sort,
                       @Param("version") long version,
                       @Param("updatedAt") long updatedAt);
    
    /**
     * [appoint_order] According to id,For exchange sort
     *
     * @param id              order ID
     * @param userId          id store
     * @param prevAppointSort current ordering
     * @param appointSort     new ordering
     * @param version         version
     * @param updatedAt       The last update time
     * @return result of row
     */
    @Update("UPDATE `pre_appoint_order` SET " +
            "`appoint_sort` = #{appointSort} ," +
            "`version` = `version` + 1 ," +
            "`updated_at` = #{updatedAt} " +
            "WHERE `id` = #{id} AND `user_id` = #{userId} " +
            "AND `status` = 10 AND `type` = 20 AND `employee_id` = 0 " +
            "AND `appoint_sort` = #{prevAppointSort} " +
            "AND `version` = #{version} ")
    int updateAppointSortByIdForExchangeSort(@Param("id") String id,
                                             @Param("userId") long userId,
                                             @Param("prevAppointSort") BigInteger prevAppointSort,
                                             @Param("appointSort") BigInteger appointSort,
                                             @Param("version") long version,
                                             @Param("updatedAt") long updatedAt);
    
    /**
     * [appoint_order] Access order information
     *
     * @param id appoint_order ID
     * @return AppointOrder or null
     */
    @Select("SELECT * FROM `pre_appoint_order` WHERE `id` = #{id} AND `status` != 90 LIMIT 1")
    AppointOrder findOneById(@Param("id") String id);
    
    /**
     * [appoint_order] Get the order by store and order ID
     *
     * @param userId id store
     * @param id     appoint_order ID
     * @return AppointOrder or null
     */
    @Select("SELECT * FROM `pre_appoint_order` WHERE " +
            "`id` = #{id} AND `user_id` = #{userId} AND `status` != 90 " +
            "LIMIT 1")
    AppointOrder findOneByIdAndUserId(@Param("userId") long userId,
                                      @Param("id") String id);
    
    /**
     * [appoint_order] Fetch the ID of one waiting appointment of an employee
     *
     * @param userId     id store
     * @param employeeId employee ID
     * @return order ID or null
     */
    @Select("SELECT `id` FROM `pre_appoint_order` WHERE `status` = 10 " +
            "AND `employee_id` = #{employeeId} AND `user_id` = #{userId} " +
            "LIMIT 1")
    String findIdByEmployeeId(@Param("userId") long userId,
                              @Param("employeeId") long employeeId);
    
    /**
     * [appoint_order] Get the earliest waiting appointment of an employee
     *
     * @param userId     id store
     * @param employeeId employee ID (non 0)
     * @return AppointOrder or null
     */
    @Select("SELECT * FROM `pre_appoint_order` WHERE " +
            "`status` = 10 AND `employee_id` = #{employeeId} AND `user_id` = #{userId} " +
            "ORDER BY `id` ASC " +
            "LIMIT 1")
    AppointOrder findOneByEmployeeIdAndOrderBy(@Param("userId") long userId,
                                               @Param("employeeId") long employeeId);
    
    /**
     * [appoint_order] Get the waiting appointments of an employee
     *
     * @param userId     id store
     * @param employeeId employee ID (non 0)
     * @return List<AppointOrder>
     */
    @Select("SELECT * FROM `pre_appoint_order` WHERE " +
            "`status` = 10 " +
            "AND `employee_id` = #{employeeId} " +
            "AND `user_id` = #{userId} " +
            "ORDER BY `id` ASC")
    List<AppointOrder> findListByEmployeeId(@Param("userId") long userId,
                                            @Param("employeeId") long employeeId);
    
    /**
     * [appoint_order] Waiting appointments of an employee created before the given time
     */
    @Select("SELECT * FROM `pre_appoint_order` WHERE " +
            "`status` = 10 " +
            "AND `employee_id` = #{employeeId} " +
            "AND `created_at` < #{time} " +
            "AND `user_id` = #{userId}")
    List<AppointOrder> findListByEmployeeIdAndTime(@Param("userId") long userId,
                                                   @Param("employeeId") long employeeId,
                                                   @Param("time") long time);
    
    /**
     * [appoint_order] List of cancelled appointments updated after the given time
     *
     * @param userId id store
     * @param time   Previous update time
     * @return List<AppointOrder>
     */
    @Select("SELECT * FROM `pre_appoint_order` WHERE " +
            "`status` = 30 AND `updated_at` > #{time} AND `user_id` = #{userId}")
    List<AppointOrder> findCancelListByUserId(@Param("userId") long userId,
                                              @Param("time") long time);
    
    /**
     * [appoint_order] According to the room,Take the waiting appointments of the room
     */
    @Select("SELECT * FROM `pre_appoint_order` " +
            "WHERE `status` = 10 " +
            "AND `room_id` = #{roomId} " +
            "AND `user_id` = #{userId}")
    List<AppointOrder> findListByRoomId(@Param("userId") long userId,
                                        @Param("roomId") long roomId);

    /**
     * Newest 20 waiting orders of one room, by descending `id`. Older waiting orders in that room
     * are not returned here.
     */
    @Select("SELECT * FROM `pre_appoint_order` " +
            "WHERE `status` = 10 " +
            "AND `room_id` = #{roomId} " +
            "AND `user_id` = #{userId} "+
            "ORDER BY `id` DESC LIMIT 20 ")
    List<AppointOrder> findListByRoomIdAndLimit(@Param("userId") long userId,
                                        @Param("roomId") long roomId);
    
    /**
     * [appoint_order] By employee and time slot,Fetch the appointment number
     *
     * @param userId     id store
     * @param employeeId employee ID (non 0)
     * @param clockType  Time slot
     * @return order ID or null
     */
    @Select("SELECT `id` FROM `pre_appoint_order` WHERE " +
            "`status` = 10 " +
            "AND `employee_id` = #{employeeId} " +
            "AND `clock_type` = #{clockType} " +
            "AND `user_id` = #{userId} " +
            "LIMIT 1")
    String findOneByEmployeeIdAndClockType(@Param("userId") long userId,
                                           @Param("employeeId") long employeeId,
                                           @Param("clockType") int clockType);
    
    /**
     * Return the IDs of the waiting appointments of an employee
     *
     * @param userId     id store
     * @param employeeId employee ID (non 0)
     * @return List<String>
     */
    @Select("SELECT `id` FROM `pre_appoint_order` WHERE " +
            "`status` = 10 " +
            "AND `employee_id` = #{employeeId} " +
            "AND `user_id` = #{userId}")
    List<String> findIdsByEmployeeId(@Param("userId") long userId,
                                     @Param("employeeId") long employeeId);
    
    /**
     * [appoint_order] Get the appointments of the given employees within a time range
     *
     * @param userId      id store
     * @param start       Start timestamps
     * @param end         End timestamps
     * @param employeeIds employee IDs
     * @return List<AppointOrder>
     */
    @Select("<script>SELECT * FROM `pre_appoint_order` WHERE " +
            "`status` IN ( 10, 20 ) AND `user_id` = #{userId} " +
            "AND `created_at` BETWEEN #{start} AND #{end} " +
            "AND `employee_id` IN " +
            "<foreach collection=\'employeeIds\' item=\'item\' index=\'index\' open=\'(\' separator=\',\' close=\')\'> " +
            "#{item} " +
            "</foreach></script>")
    List<AppointOrder> findListByEmployeeIds(@Param("userId") long userId,
                                             @Param("start") long start,
                                             @Param("end") long end,
                                             @Param("employeeIds") Collection<Long> employeeIds);
    
    /**
     * [appoint_order] According to appointment number,Fetch the appointment list
     *
     * @param ids order IDs
     * @return List<AppointOrder>
     */
    @Select("<script>SELECT * FROM `pre_appoint_order` WHERE " +
            "`id` IN " +
            "<foreach collection=\'ids\' item=\'item\' index=\'index\' open=\'(\' separator=\',\' close=\')\'> " +
            "#{item} " +
            "</foreach></script>")
    List<AppointOrder> findListByIds(@Param("ids") Collection<String> ids);
    
    /**
     * [appoint_order] Get the rooms among the given ones that have waiting appointments
     *
     * @param roomIds room IDs
     * @return List<Long>
     */
    @Select("<script>SELECT `room_id` FROM `pre_appoint_order` WHERE " +
            "`status` = 10 AND " +
            "`room_id` IN " +
            "<foreach collection=\'roomIds\' item=\'item\' index=\'index\' open=\'(\' separator=\',\' close=\')\'> " +
            "#{item} " +
            "</foreach></script>")
    List<Long> findRoomIdsByRoomIds(@Param("userId") long userId,
                                    @Param("roomIds") Collection<Long> roomIds);
    
    /**
     * [appoint_order] According to the store and order IDs,Query list
     *
     * @param userId id store
     * @param ids    order IDs
     * @return List<AppointOrder>
     */
    @Select("<script>SELECT * FROM `pre_appoint_order` WHERE " +
            "`user_id` = #{userId} AND " +
            "`id` IN " +
            "<foreach collection=\'ids\' item=\'item\' index=\'index\' open=\'(\' separator=\',\' close=\')\'> " +
            "#{item} " +
            "</foreach></script>")
    List<AppointOrder> findListByIdsAndUserId(@Param("userId") long userId,
                                              @Param("ids") Collection<String> ids);
    
    /**
     * [appoint_order] Get the employees among the given ones that have waiting appointments
     *
     * @param userId      id store
     * @param employeeIds employee IDs
     * @return List<Long>
     */
    @Select("<script>SELECT `employee_id` FROM `pre_appoint_order` WHERE " +
            "`status` = 10 AND `user_id` = #{userId} AND " +
            "`employee_id` IN " +
            "<foreach collection=\'employeeIds\' item=\'item\' index=\'index\' open=\'(\' separator=\',\' close=\')\'> " +
            "#{item} " +
            "</foreach></script>")
    List<Long> findEmployeeIdsWaitListByEmployeeIds(@Param("userId") long userId,
                                       @Param("employeeIds") Collection<Long> employeeIds);
    
    /**
     * [appoint_order] In the room,Move up the list of waiting numbers
     *
     * @param userId id store
     * @param roomId ID room
     * @return List<AppointOrder>
     */
    @Select("SELECT * FROM `pre_appoint_order` WHERE " +
            "`user_id` = #{userId} " +
            "AND `room_id` = #{roomId} AND `status` = 10 " +
            "AND `type` = 20 AND `sort` = 0 AND `employee_id` = 0")
    List<AppointOrder> findListForTopByRoom(@Param("userId") long userId,
                                            @Param("roomId") long roomId);
    
    /**
     * [appoint_order] Get the highest sort of the waiting appointments
     *
     * @param userId id store
     * @return Integer
     */
    @Select("SELECT `sort` FROM `pre_appoint_order` WHERE " +
            "`status` = 10 AND `user_id` = #{userId} " +
            "ORDER BY `sort` DESC LIMIT 1")
    Integer findTopSortForTopByRoom(@Param("userId") long userId);
    
    /**
     * [appoint_order] Toggle sort forward
     *
     * @param userId      id store
     * @param appointSort ordering
     * @return AppointOrder or null
     */
    @Select("SELECT * FROM `pre_appoint_order` WHERE " +
            "`status` = 10 AND `user_id` = #{userId} " +
            "AND `type` = 20 AND `employee_id` = 0 " +
            "AND `appoint_sort` < #{appointSort} " +
            "ORDER BY `appoint_sort` DESC LIMIT 1")
    AppointOrder findForwardById(@Param("userId") long userId,
                                 @Param("appointSort") BigInteger appointSort);
    
    /**
     * [appoint_order] Toggle sort back
     *
     * @param userId      id store
     * @param appointSort ordering
     * @return AppointOrder or null
     */
    @Select("SELECT * FROM `pre_appoint_order` WHERE " +
            "`status` = 10 AND `user_id` = #{userId} " +
            "AND `type` = 20 AND `employee_id` = 0 " +
            "AND `appoint_sort` > #{appointSort} " +
            "ORDER BY `appoint_sort` ASC LIMIT 1")
    AppointOrder findBackwardById(@Param("userId") long userId,
                                  @Param("appointSort") BigInteger appointSort);
    
    /**
     * [appoint_order] Waiting appointments without an employee
     *
     * @param userId id store
     * @return List<AppointOrder>
     */
    @Select("SELECT * FROM `pre_appoint_order` " +
            "WHERE `user_id` = #{userId} " +
            "AND `status` = 10 " +
            "AND `employee_id` = 0")
    List<AppointOrder> findWaitList(@Param("userId") long userId);
    
    /**
     * [appoint_order] According to the store,Get the latest waiting order and room IDs
     *
     * @param userId id store
     * @return List<Map<String, Object>>
     */
    @Select("SELECT `id`,`room_id` FROM `pre_appoint_order` " +
            "WHERE `user_id` = #{userId} " +
            "AND `status` = 10 " +
            "ORDER BY `id` DESC " +
            "LIMIT 100")
    List<Map<String, Object>> findLimitListByUserId(@Param("userId") long userId);
    
    /**
     * [appoint_order] List highly configured
     *
     * @param condition Query condition
     * @return List<AppointOrder>
     */
    @SelectProvider(type = Provider.class,
            method = "findAll")
    List<AppointOrder> findAll(@Param("condition") AppointOrderSearch condition);
    
    /**
     * [appoint_order] Count highly configured
     *
     * @param condition Query condition
     * @return long
     */
    @SelectProvider(type = Provider.class,
            method = "count")
    long count(@Param("condition") AppointOrderSearch condition);
    
    /**
     * The SQL comes from Provider.listFromFront. Whether a row limit applies depends on the
     * condition's type.
     */
    @SelectProvider(type = Provider.class,
            method = "listFromFront")
    List<AppointOrder> listFromFront(@Param("condition") AppointOrderListFromFrontSearch condition);
    
    /**
     * The SQL comes from Provider.listForInner. It is always paged and sorted by `appoint_sort`,
     * then `id`.
     */
    @SelectProvider(type = Provider.class,
            method = "listForInner")
    List<AppointOrder> listForInner(@Param("condition") AppointOrderInnerSearch condition);
    
    class Provider {
        public String count(final Map<String, Object> params) {
            // Reuses buildSql, so the count sees exactly the same filters as findAll and matches
            // its paging total.
            return buildSql(params)
                    .SELECT("count(appointOrder.`id`)")
                    .toString();
        }
        
        public String findAll(final Map<String, Object> params) {
            // The condition is also read here, outside buildSql, to work out the offset.
            AppointOrderSearch condition = (AppointOrderSearch) params.get("condition");
            
            // Page is 1-based: page 3 with pageSize 20 gives OFFSET 40. The cast to long comes
            // before the multiply, so a large page times pageSize cannot overflow int. A page
            // below 1 would give a negative offset.
            return buildSql(params)
                    .SELECT("appointOrder.*")
                    .ORDER_BY("appointOrder.`id` DESC")
                    .LIMIT(" #{condition.pageSize}")
                    .OFFSET((long) (condition.getPage() - 1) * condition.getPageSize())
                    .toString();
        }

        public String listForInner(final Map<String,Object> params) {
        	AppointOrderInnerSearch condition = (AppointOrderInnerSearch) params.get("condition");
        	// `id` breaks ties between equal `appoint_sort` values, so each page has a stable
        	// order. Offset math is the same as findAll: page 2, pageSize 10 gives OFFSET 10.
        	return buildSqlForInner(params).SELECT("appointOrder.*")
                    .ORDER_BY("appointOrder.`appoint_sort` desc, appointOrder.`id` desc")
                    .LIMIT(" #{condition.pageSize}")
                    .OFFSET((long) (condition.getPage() - 1) * condition.getPageSize())
                    .toString();
        }
        
        // App new related
        public String listFromFront(final Map<String, Object> params) {
            AppointOrderListFromFrontSearch condition = (AppointOrderListFromFrontSearch) params.get("condition");
            
            // Only type 2 caps the row count with the caller's limit. Any other type returns every
            // matching row.
            if (condition.getType() == 2) {
                return buildSqlLimit(params)
                        .SELECT("appointOrder.*")
                        .ORDER_BY("appointOrder.appoint_sort desc, appointOrder.id desc")
                        .LIMIT(condition.getLimit())
                        .toString();
            } else {
                // No LIMIT here, so the result size is bounded only by the filters in
                // buildSqlLimit.
                return buildSqlLimit(params)
                        .SELECT("appointOrder.*")
                        .ORDER_BY("appointOrder.appoint_sort desc, appointOrder.id desc")
                        .toString();
            }
        }
        
        /**
         * Filters for internal listing. Each flag acts only when it is set and equals 1. Null, 0
         * and other values add no condition.
         */
        public SQL buildSqlForInner(final Map<String,Object> params){
        	return new SQL() {
                {
                    AppointOrderInnerSearch condition = (AppointOrderInnerSearch) params.get("condition");
                    // The alias `appointOrder` is what every WHERE and ORDER BY string refers to.
                    // Renaming it means changing all of them.
                    FROM("pre_appoint_order AS appointOrder");
                    WHERE("appointOrder.`user_id` = #{condition.userId}");
                    // Status 90 rows are excluded before any optional filter is added.
                    WHERE("appointOrder.`status` != 90");
                    // StringUtils.isEmpty(Object) is true for null, so it guards the unboxing in
                    // the comparison that follows.
                    if (StringUtils.isEmpty(condition.getType()) == false && condition.getType() > 0) {
                    	// Type 1 keeps waiting orders only.
                    	if(condition.getType() == 1) { //WAIT
                    		 WHERE("appointOrder.`status` = 10");
                    	}
                    }
                    if (StringUtils.isEmpty(condition.getEmployee()) == false && condition.getEmployee() > 0) {
                    	// Employee flag 1 keeps orders that already have an employee;
                    	// `employee_id` 0 means none.
                    	if(condition.getEmployee() == 1) {
                    		 WHERE("appointOrder.`employee_id` != 0");
                    	}
                    }
                    
                    if (StringUtils.isEmpty(condition.getEmployeeTimeDuration()) == false && condition.getEmployeeTimeDuration() > 0) {
                    	// Duration flag 1 keeps orders with a non-zero `employee_time`.
                    	if(condition.getEmployeeTimeDuration() == 1) {
                    		 WHERE("appointOrder.`employee_time` != 0");
                    	}
                    }

                }
            };
        }
        /**
         * Filters for the front-end list. Rows are always scoped to one store and never have
         * status 90.
         */
        public SQL buildSqlLimit(final Map<String, Object> params) {
            return new SQL() {
                {
                    AppointOrderListFromFrontSearch condition = (AppointOrderListFromFrontSearch) params.get("condition");
                    
                    FROM("pre_appoint_order AS appointOrder");
                    
                    WHERE("appointOrder.`user_id` = #{condition.user_id}");
                    WHERE("appointOrder.`status` != 90");
                    
                    // With maxId set, only rows with a larger `id` are returned, so a client can
                    // fetch what is newer than what it holds. Null, or an empty string, skips this
                    // filter.
                    if (StringUtils.isEmpty(condition.getMaxId()) == false) {
                        WHERE("appointOrder.`id` > #{condition.maxId}");
                    }
                    // Type 1 keeps waiting orders only. Type 2 only adds the LIMIT in
                    // listFromFront.
                    if (condition.getType() == 1) {
                        WHERE("appointOrder.`status` = 10");
                    }
                }
            };
        }
        
        /**
         * Shared filters for findAll and count. Every WHERE call is ANDed with the others.
         */
        public SQL buildSql(final Map<String, Object> params) {
            return new SQL() {
                {
                    AppointOrderSearch condition = (AppointOrderSearch) params.get("condition");
                    
                    FROM("pre_appoint_order AS appointOrder");
                    
                    WHERE("appointOrder.`user_id` = #{condition.user_id}");
                    WHERE("appointOrder.`status` != 90");
                    
                    // The search status is a filter code, not a column value. 20 means waiting
                    // with an employee; 60 maps to column status 30; 80 maps to column status 20.
                    // A code not listed below adds no filter.
                    if (StringUtils.isEmpty(condition.getStatus()) == false && condition.getStatus() > 0) {
                        if (condition.getStatus() == 10) {
                            WHERE("appointOrder.`status` = 10");
                        }
                        // Waiting orders that already have an employee assigned.
                        if (condition.getStatus() == 20) {
                            WHERE("appointOrder.`status` = 10");
                            WHERE("appointOrder.`employee_id` != 0");
                        }
                        // Waiting, no employee, and at least one `pre_expect_appoint` row in the
                        // same store.
                        if (condition.getStatus() == 30) { // waiting with an expected appointment
                            WHERE("appointOrder.`status` = 10");
                            WHERE("appointOrder.`employee_id` = 0");
                            // The subquery is correlated on `user_id`, so expectation rows from
                            // other stores never match.
                            WHERE("appointOrder.`id` IN (SELECT `appoint_order_id` FROM `pre_expect_appoint` WHERE `user_id` = appointOrder.`user_id`)");
                        }
                        // Same as code 20, but also limited to `type` 10.
                        if (condition.getStatus() == 40) {
                            WHERE("appointOrder.`status` = 10");
                            WHERE("appointOrder.`employee_id` != 0");
                            WHERE("appointOrder.`type` = 10");
                        }
                        // The complement of code 30. Together, codes 30 and 50 split the waiting
                        // orders that have no employee.
                        if (condition.getStatus() == 50) {
                            WHERE("appointOrder.`status` = 10");
                            WHERE("appointOrder.`employee_id` = 0");
                            // NOT EXISTS rather than NOT IN, so a NULL `appoint_order_id` in the
                            // subquery cannot empty the result.
                            WHERE("NOT EXISTS (SELECT `appoint_order_id` FROM `pre_expect_appoint` WHERE `user_id` = appointOrder.`user_id` AND `appoint_order_id` = appointOrder.`id`)");
                        }
                        // Cancelled orders.
                        if (condition.getStatus() == 60) {
                            WHERE("appointOrder.`status` = 30");
                        }
                        // Filters on `operator` using operator_employee_id. This is separate from
                        // the plain operator filter below, and both can apply at once.
                        if (condition.getStatus() == 70) {
                            WHERE("appointOrder.`operator` = #{condition.operator_employee_id}");
                        }
                        // Orders whose check-in was confirmed.
                        if (condition.getStatus() == 80) {
                            WHERE("appointOrder.`status` = 20");
                        }
                    }
                    
                    // appoint_order
                    if (condition.getEmployee_id() > 0) {
                        // 0 or less means "any employee". Otherwise only that employee's orders
                        // are returned.
                        WHERE("appointOrder.`employee_id` = #{condition.employee_id}");
                    }
                    // Null or an empty string skips this filter; any other value must match
                    // exactly.
                    if (StringUtils.isEmpty(condition.getEmployee_number()) == false) {
                        WHERE("appointOrder.`employee_number` = #{condition.employee_number}");
                    }
                    // Null or an empty string skips this filter; any other value must match
                    // exactly.
                    if (StringUtils.isEmpty(condition.getRoom_number()) == false) {
                        WHERE("appointOrder.`room_number` = #{condition.room_number}");
                    }
                    // A tag id of 0 or less means no tag filter.
                    if (condition.getTag_id() > 0) {
                        WHERE("appointOrder.`employee_tag_id` = #{condition.tag_id}");
                    }
                    // An operator of 0 or less means no operator filter.
                    if (condition.getOperator() > 0) {
                        WHERE("appointOrder.`operator` = #{condition.operator}");
                    }
                    // A room id of 0 or less means no room filter.
                    if (condition.getRoom_id() > 0) {
                        WHERE("appointOrder.`room_id` = #{condition.room_id}");
                    }
                    // Both time bounds are inclusive, and either one can be given alone. For
                    // example, start 1000 and end 2000 keep `created_at` values from 1000 to 2000.
                    if (condition.getStart() > 0) {
                        WHERE("appointOrder.`created_at` >= #{condition.start}");
                    }
                    // An end of 0 or less leaves the range open at the top.
                    if (condition.getEnd() > 0) {
                        WHERE("appointOrder.`created_at` <= #{condition.end}");
                    }
                }
            };
        }
    }
}
