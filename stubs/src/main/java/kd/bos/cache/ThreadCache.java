// Stand-in for the host API: values cached for the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static Object get(String key) {
        return CACHE.get().get(key);
    }

    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }
}
