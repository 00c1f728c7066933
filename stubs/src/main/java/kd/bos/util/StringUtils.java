// Stand-in for the host API: string checks.
package kd.bos.util;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return kd.bos.dataentity.utils.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return kd.bos.dataentity.utils.StringUtils.isNotEmpty(s);
    }

    public static boolean isBlank(String s) {
        return kd.bos.dataentity.utils.StringUtils.isBlank(s);
    }

}
