/*
 * Turns JSON text into an object of the requested class through SerializationUtils.fromJsonString;
 * the private constructor leaves only the static method.
 */
package kd.fi.calx.algox.util;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * JSON 转换工具。
 */
public class JsonUtils {

    private JsonUtils() {
    }

    /**
     * 将 JSON 文本转换为指定类型的对象，例如任务参数中的 "paramid" 转为 Long。
     */
    public static <T> T jsonToObj(String json, Class<T> type) {
        return SerializationUtils.fromJsonString(json, type);
    }
}
