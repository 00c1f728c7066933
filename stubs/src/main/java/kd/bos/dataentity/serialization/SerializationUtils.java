// Stand-in for the host API: JSON text of objects and back, by fastjson.
package kd.bos.dataentity.serialization;

import kd.bos.standin.Json;

public class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return Json.write(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return Json.read(json, type);
    }
}
