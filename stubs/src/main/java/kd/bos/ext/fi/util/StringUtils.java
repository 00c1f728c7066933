// Stand-in for the host API: string checks.
package kd.bos.ext.fi.util;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

}
