// Stand-in for the host API: parts of cache keys: the account (tenant) id.
package kd.bos.entity.cache;

public class CacheKeyUtil {
    private CacheKeyUtil() {
    }

    public static String getAcctId() {
        return System.getProperty("calx.acct", "calx");
    }
}
