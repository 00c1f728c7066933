// Stand-in for the host API: JSON text of objects and back, by fastjson.
package kd.bos.util;

import java.io.IOException;

import kd.bos.standin.Json;

public class JSONUtils {
    private JSONUtils() {
    }

    public static String toString(Object value) throws IOException {
        return Json.write(value);
    }

    public static <T> T cast(String json, Class<T> type, Class<?>... typeArgs) throws IOException {
        return Json.read(json, type, typeArgs);
    }
}
