/*
 * SQL for the pre_lock table used by LockService; expire_at holds epoch milliseconds.
 */
package cn.ku52.taishan.common.mapper;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;

public interface LockMapper {

    /**
     * The test is strict less-than, so a lock whose expire_at equals now is still held.
     */
    @Delete("DELETE FROM `pre_lock` WHERE `lock_key` = #{key} AND `expire_at` < #{now}")
    int deleteExpired(@Param("key") String key, @Param("now") long now);

    @Insert("INSERT IGNORE INTO `pre_lock` (`id`, `lock_key`, `expire_at`) VALUES (#{id}, #{key}, #{expireAt})")
    int insert(@Param("id") long id, @Param("key") String key, @Param("expireAt") long expireAt);

    @Delete("DELETE FROM `pre_lock` WHERE `id` = #{id}")
    int deleteById(@Param("id") long id);
}
