// Stand-in for the host API: the cal app's global int sequences, kept as H2 sequences.
package kd.bos.standin.service;

import kd.bos.standin.Store;

/**
 * Draws ints from one database sequence per key, created on first use starting at 1; other
 * characters become "_", so "a-b" and "a.b" share one.
 */
public class IGlobalIntSequenceService {
    private static final String GLOBAL = "global";

    public int nextVal() {
        return nextValByKey(GLOBAL);
    }

    public int nextValByKey(String key) {
        return nextBatchValByKey(key, 1)[0];
    }

    public int[] nextBatchVal(int count) {
        return nextBatchValByKey(GLOBAL, count);
    }

    public int[] nextBatchValByKey(String key, int count) {
        String seq = "standin_int_" + key.replaceAll("[^A-Za-z0-9_]", "_");
        Store.execute("CREATE SEQUENCE IF NOT EXISTS " + seq + " START WITH 1", null);
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = Store.query("SELECT NEXT VALUE FOR " + seq, null, rs -> {
                rs.next();
                return rs.getInt(1);
            });
        }
        return values;
    }
}
