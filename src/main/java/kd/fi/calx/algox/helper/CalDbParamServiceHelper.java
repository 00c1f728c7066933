/*
 * Reads calculation parameters as text from t_cal_dbparam, one query per lookup, and converts them
 * to Boolean, Integer or BigDecimal. getString tries the organisation key, then the plain key,
 * then the default map, and the typed getters build on it, so a default applies to them as well.
 */
package kd.fi.calx.algox.helper;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.calx.algox.constant.CalDbParamConstant;

/**
 * 核算参数读取：参数保存在 cal_dbparam（表 t_cal_dbparam，fkey / fvalue）中。
 * <p>
 * 按组织区分的参数以 "参数键.组织id" 为 fkey 保存；按组织取不到时取不带组织的参数，
 * 仍未设置时取下面的默认值（布尔参数默认 false，数值参数默认 0）。
 */
public class CalDbParamServiceHelper {

    /**
     * All lookups go through the cal database route.
     */
    private static final DBRoute ROUTE = new DBRoute("cal");
    private static final String QUERY_SQL = "select fvalue from t_cal_dbparam where fkey = ?";

    /**
     * Values used when a key is not set, so callers that unbox or divide by the result keep
     * working.
     */
    private static final Map<String, String> DEFAULTS = new HashMap<>(32);

    static {
        // Defaults are stored as text and parsed by the typed getters exactly like a stored value.
        DEFAULTS.put(CalDbParamConstant.BALUPDATE_BATCHSIZE, "500");
        DEFAULTS.put(CalDbParamConstant.BIG_GROUP_BATCHSIZE, "1000");
        DEFAULTS.put(CalDbParamConstant.COSTRECORDUPDATE_BATCHSIZE, "1000");
        DEFAULTS.put(CalDbParamConstant.CALX_UPDATE_BAL_THREAD_COUNT, "1");
        DEFAULTS.put(CalDbParamConstant.CALCULATEOUT_PARALLEL_COUNT, "1");
        DEFAULTS.put(CalDbParamConstant.CALX_MOD_VAL, "8");
        DEFAULTS.put(CalDbParamConstant.CALX_OUTFILTERS_SIZE, "10");
        DEFAULTS.put(CalDbParamConstant.COST_UPDATE_NOTICE_BATCHSIZE, "1000");
        DEFAULTS.put(CalDbParamConstant.COST_UPDATE_NOTICE_OPENDETAIL_COUNT, "1000");
        DEFAULTS.put(CalDbParamConstant.DIFFALLOC_DELETEBILL_BATCHSIZE, "1000");
        DEFAULTS.put(CalDbParamConstant.DIFFALLOC_TASK_RETRY_MAXCOUNT, "3");
        DEFAULTS.put(CalDbParamConstant.QUERY_IN_SPRITSIZE, "1000");
        DEFAULTS.put(CalDbParamConstant.STDCOST_DIFF_BATCH_SIZE, "1000");
        DEFAULTS.put(CalDbParamConstant.CALCULATEOUT_MODEL, "A");
        DEFAULTS.put(CalDbParamConstant.CALX_TASK_TYPE, "realtime");
        DEFAULTS.put(CalDbParamConstant.DIFFALLOC_TASK_TYPE, "realtime");
        // The calculation's own files are those under a cal/calculate path (GenDataWizardPlugin
        // clears only these from the file service).
        DEFAULTS.put(CalDbParamConstant.CAL_LOCAL_FILE_PATH,
                new File(System.getProperty("java.io.tmpdir"), "cal/calculate").getPath() + "/");
        // The server path lies below the local one, and both end with a slash.
        DEFAULTS.put(CalDbParamConstant.CAL_SERVER_FILE_PATH,
                new File(System.getProperty("java.io.tmpdir"), "cal/calculate/server").getPath() + "/");
        DEFAULTS.put("query_cstrcrd_by_matsize", "1000");
        DEFAULTS.put("period_batch_size", "12");
        // The last-layer negative unit price adjustment runs unless the parameter is set to false.
        DEFAULTS.put("isdo_lastlayer_negative_adjust", "true");
    }

    private CalDbParamServiceHelper() {
    }

    public static String getString(String key, String orgId) {
        String value = null;
        if (orgId != null) {
            // For key k and organisation 100, "k.100" is read first, then "k".
            value = query(key + "." + orgId);
        }
        if (value == null) {
            value = query(key);
        }
        // A key with no row and no default gives null.
        return value == null ? DEFAULTS.get(key) : value;
    }

    public static Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }

    public static Boolean getBoolean(String key, String orgId) {
        // True only for "true" in any case; null or any other text gives false.
        return Boolean.valueOf(getString(key, orgId));
    }

    public static Integer getInteger(String key) {
        String value = getString(key, null);
        // Blank text gives 0; text that is not an integer throws NumberFormatException.
        return value == null || value.trim().isEmpty() ? Integer.valueOf(0) : Integer.valueOf(value.trim());
    }

    public static BigDecimal getBigDecimal(String key, String orgId) {
        String value = getString(key, orgId);
        // Same rule as getInteger: blank gives zero, text that is not a number throws.
        return value == null || value.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.trim());
    }

    private static String query(String fkey) {
        // Only the first matching row is read; with no row, null lets the caller fall back.
        return DB.query(ROUTE, QUERY_SQL, new Object[] { fkey }, rs -> rs.next() ? rs.getString(1) : null);
    }
}
