/*
 * MyBatis mapper for the `pre_expect_appoint` table, where each row links a user's appoint order
 * to an employee and an end time. All queries except deleteById filter on `user_id`, so rows of
 * one user are never read or removed through another user's id. Writes go in as one multi-row
 * batch. Reads find single rows by order or employee, test which employees have rows, or page
 * through a user's rows.
 */
package cn.ku52.taishan.schedule.mapper;

import cn.ku52.taishan.schedule.model.ExpectAppoint;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ExpectAppointMapper {

    /**
     * A single INSERT gets one VALUES tuple per list element, built by the foreach. The return
     * value is the affected row count. The generated keys are written back into each element's
     * `id`.
     */
    @Insert("<script>INSERT INTO `pre_expect_appoint` (`user_id`, `appoint_order_id`, `employee_id`, `end_time`, `created_at`, `updated_at`) VALUES <foreach collection='list' item='item' index='index' separator=',' >  (#{item.userId}, #{item.appointOrderId}, #{item.employeeId}, #{item.endTime}, #{item.createdAt}, #{item.updatedAt}) </foreach> </script>")
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    int insertList(@Param("list") List<ExpectAppoint> expectAppoints);

    /**
     * Removes every row of the user at once, whatever its order or employee.
     */
    @Delete("DELETE FROM `pre_expect_appoint` WHERE `user_id` = #{userId}")
    void deleteAll(@Param("userId") long userId);

    /**
     * Matches on `id` alone, without `user_id`, and returns 0 when no row has that id.
     */
    @Delete("DELETE FROM `pre_expect_appoint` WHERE `id` = #{id}")
    int deleteById(@Param("id") long id);

    /**
     * With no ORDER BY, the database decides which row is returned when several match; null when
     * none match.
     */
    @Select("SELECT * FROM `pre_expect_appoint` WHERE `appoint_order_id` = #{appointOrderId} AND `user_id` = #{userId} LIMIT 1")
    ExpectAppoint findOneByAppointOrderId(@Param("userId") long userId, @Param("appointOrderId") String appointOrderId);

    /**
     * Same match as findOneByAppointOrderId, but always returns the row with the highest `id`.
     */
    @Select("SELECT * FROM `pre_expect_appoint` WHERE `appoint_order_id` = #{appointOrderId} AND `user_id` = #{userId} ORDER BY `id` DESC LIMIT 1")
    ExpectAppoint findOneByAppointOrderIdAndDesc(@Param("userId") long userId, @Param("appointOrderId") String appointOrderId);

    /**
     * Returns a boxed Long so that no match comes back as null rather than a primitive.
     */
    @Select("SELECT `id` FROM `pre_expect_appoint` WHERE `employee_id` = #{employeeId} AND `user_id` = #{userId} LIMIT 1")
    Long findIdByEmployeeId(@Param("userId") long userId, @Param("employeeId") long employeeId);

    /**
     * Returns the subset of the given employee ids that have rows for this user; one id appears
     * once per matching row.
     */
    @Select("<script>SELECT `employee_id` FROM `pre_expect_appoint` WHERE `user_id` = #{userId} AND `employee_id` IN <foreach collection='employeeIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach></script>")
    List<Long> findListByEmployeeIds(@Param("userId") long userId, @Param("employeeIds") Collection<Long> employeeIds);

    @Select("<script>SELECT * FROM `pre_expect_appoint` WHERE `user_id` = #{userId} AND `appoint_order_id` IN <foreach collection='appointOrderIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach></script>")
    List<ExpectAppoint> findListByAppointOrderIds(@Param("userId") long userId, @Param("appointOrderIds") Collection<String> appointOrderIds);

    /**
     * Paging example: limit 20 with offset 40 skips 40 rows and returns up to the next 20.
     */
    @Select("SELECT * FROM `pre_expect_appoint` WHERE `user_id` = #{userId} LIMIT #{limit} OFFSET #{offset}")
    List<ExpectAppoint> findListByUserId(@Param("userId") long userId, @Param("limit") int limit, @Param("offset") int offset);

}
