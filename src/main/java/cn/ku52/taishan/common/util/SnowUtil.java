/*
 * Returns the next snowflake long ID from Hutool's shared generator.
 */
package cn.ku52.taishan.common.util;

import cn.hutool.core.util.IdUtil;

/**
 * 雪花算法ID
 */
public class SnowUtil {
    public static long snowId() {
        return IdUtil.getSnowflakeNextId();
    }
}
