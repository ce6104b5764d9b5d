/*
 * MyBatis mapper that reads and rewrites the `sort` position of employees in
 * `pre_original_arrange`, grouped by user and tag. The queries let a caller check whether a
 * position is taken by another employee. They can also collect the rows at or after a position,
 * push them back by one or set one row's position directly. Every statement filters on `user_id`.
 */
package cn.ku52.taishan.schedule.mapper;

import cn.ku52.taishan.schedule.model.OriginalArrange;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface OriginalArrangeMapper {

    /**
     * Returns one row for the employee within a single tag, or null.
     */
    @Select("SELECT * FROM `pre_original_arrange` WHERE `user_id` = #{userId} AND `tag_id` = #{tagId} AND `employee_id` = #{employeeId} LIMIT 1")
    OriginalArrange findOneByEmployeeId(@Param("userId") long userId, @Param("tagId") long tagId, @Param("employeeId") long employeeId);

    /**
     * No tag filter here, so rows of the given employees under every tag are returned.
     */
    @Select("<script>SELECT * FROM `pre_original_arrange` WHERE `user_id` = #{userId} AND `employee_id` IN <foreach collection='employeeIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach></script>")
    List<OriginalArrange> findListByEmployeeIds(@Param("userId") long userId, @Param("employeeIds") Collection<Long> employeeIds);

    /**
     * Shifts each listed row back one place, e.g. sorts 3 and 4 become 4 and 5. The caller
     * supplies the `updated_at` value. Ids belonging to another user are not touched.
     */
    @Update("<script>UPDATE `pre_original_arrange` SET `sort` = `sort` + 1 ,`updated_at` = #{updatedAt} WHERE `user_id` = #{userId} AND `id` IN <foreach collection='ids' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach></script>")
    int updateSortByIds(@Param("userId") long userId, @Param("ids") List<Long> ids, @Param("updatedAt") long updatedAt);

    /**
     * Finds whether some other employee in the same user and tag already holds exactly this
     * position; null when it is free.
     */
    @Select("SELECT `id` FROM `pre_original_arrange` WHERE `employee_id` != #{employeeId} AND `sort` = #{sort} AND `user_id` = #{userId} AND `tag_id` = #{tagId} LIMIT 1")
    Long findOneForSort(@Param("userId") long userId, @Param("tagId") long tagId, @Param("employeeId") long employeeId, @Param("sort") int sort);

    /**
     * Collects every other employee's row at this position or later in the same user and tag, e.g.
     * sort 2 yields rows with sort 2, 3, 4 and so on.
     */
    @Select("SELECT * FROM `pre_original_arrange` WHERE `employee_id` != #{employeeId} AND `sort` >= #{sort} AND `user_id` = #{userId} AND `tag_id` = #{tagId}")
    List<OriginalArrange> findListForSort(@Param("userId") long userId, @Param("tagId") long tagId, @Param("employeeId") long employeeId, @Param("sort") int sort);

    /**
     * Sets an absolute position, unlike updateSortByIds, which adds one.
     */
    @Update("UPDATE `pre_original_arrange` SET `sort` = #{sort} ,`updated_at` = #{updatedAt} WHERE `user_id` = #{userId} AND `id` = #{id}")
    int updateSortById(@Param("userId") long userId, @Param("id") long id, @Param("sort") int sort, @Param("updatedAt") long updatedAt);

}
