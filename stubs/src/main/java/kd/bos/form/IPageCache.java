// Stand-in for the host API: the page cache of an open form (text values by key).
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
