// Stand-in for the host API: an app-wide cache.
package kd.bos.entity.cache;

public interface IAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void put(String key, Object value, int timeoutSeconds);

    void remove(String key);
}
