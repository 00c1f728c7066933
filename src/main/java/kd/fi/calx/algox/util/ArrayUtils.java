/*
 * Static array-joining helper; the private constructor keeps it from being instantiated.
 */
package kd.fi.calx.algox.util;

import java.util.Arrays;

/**
 * 数组工具
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * 按顺序拼接数组。
     *
     * The result has the component type of the first array, followed by the elements of every
     * further array in argument order. For example, {"a", "b"} and {{"c"}, {"d", "e"}} give
     * {"a", "b", "c", "d", "e"}. Null arrays among the rest are skipped.
     *
     * @param first 第一个数组
     * @param rest  其余数组
     * @return 新数组
     */
    @SafeVarargs
    public static <T> T[] concatAll(T[] first, T[]... rest) {
        // A null first array throws NullPointerException here; only the remaining arrays may be
        // null.
        int totalLength = first.length;
        for (T[] array : rest) {
            if (array != null) {
                totalLength += array.length;
            }
        }
        // copyOf keeps the runtime component type of first, so an element of a later array that
        // does not fit that type makes arraycopy throw ArrayStoreException.
        T[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (T[] array : rest) {
            if (array == null) {
                continue;
            }
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
