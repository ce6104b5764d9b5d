/*
 * Returns a new number from the database's UUID_SHORT() as a string; the cache options make every
 * call run the query.
 */
package cn.ku52.taishan.schedule.mapper;

import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Select;

public interface CommonMapper {

    /**
     * 通过UUID_SHORT()函数，获取id
     *
     * @return String uuid
     */
    @Select("SELECT UUID_SHORT()")
    @Options(useCache = false, flushCache = Options.FlushCachePolicy.TRUE)
    String getUuid();
}
