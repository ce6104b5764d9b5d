/*
 * Concatenates a numeric prefix with a text suffix: 12 and "345" give "12345".
 */
package cn.ku52.taishan.common.util;

/**
 * 全局ID: 门店ID + UUID_SHORT()
 */
public class GuidUtil {
    public static String makeGuid(long prefix, String uuid) {
        return prefix + uuid;
    }
}
