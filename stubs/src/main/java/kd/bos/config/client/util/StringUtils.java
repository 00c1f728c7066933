// Stand-in for the host API: string checks.
package kd.bos.config.client.util;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

}
