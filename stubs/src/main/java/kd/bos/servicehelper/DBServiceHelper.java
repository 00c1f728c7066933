// Stand-in for the host API: ids from the store's sequence.
package kd.bos.servicehelper;

import kd.bos.standin.Store;

public class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return Store.nextIds(1)[0];
    }

    public static long[] genLongIds(String tableName, int count) {
        return Store.nextIds(count);
    }

    public static String[] genStringIds(String tableName, int count) {
        long[] ids = Store.nextIds(count);
        String[] out = new String[count];
        for (int i = 0; i < count; i++) {
            out[i] = String.valueOf(ids[i]);
        }
        return out;
    }
}
