// Stand-in for the host API: runs the plug-in's SQL on the store, with parameters.
package kd.bos.db;

import java.util.List;

import kd.bos.standin.Store;

public class DB {
    private DB() {
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Store.execute(sql, params);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Store.executeBatch(sql, params);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Store.query(sql, params, handler::handle);
    }

    public static long genLongId(String tableName) {
        return Store.nextIds(1)[0];
    }

    public static long[] genLongIds(String tableName, int count) {
        return Store.nextIds(count);
    }
}
