/*
 * Converts objects to JSON text and back through one shared, preconfigured Jackson mapper, turning
 * Jackson's checked errors into unchecked ones.
 */
package cn.ku52.taishan.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 转换
 */
public class JsonUtil {
    /**
     * JSON keys with no matching field are skipped instead of failing, so input with extra keys
     * still parses.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String objToStr(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // Keeps the Jackson error as the cause, so its original message stays available.
            throw new RuntimeException("JSON转换失败: " + e.getMessage(), e);
        }
    }

    public static <T> T strToObj(String str, Class<T> clazz) {
        try {
            return MAPPER.readValue(str, clazz);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("JSON解析失败: " + e.getMessage(), e);
        }
    }
}
