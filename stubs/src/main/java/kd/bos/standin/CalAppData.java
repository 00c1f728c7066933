// Stand-in for the host API: the cal app's own data that its service stand-ins share: its parameters, periods and the
// current period of a cost account, and what it fills in on saving a cost adjustment bill.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Read helpers over the store. A period code is year * 100 + period number, as the balance keeps it.
 */
public final class CalAppData {
    /** The default cost element and material cost sub-element of the cal app. */
    public static final long DEFAULT_ELEMENT = 773126985240072192L;
    public static final long DEFAULT_SUBELEMENT = 773175233367685120L;

    private CalAppData() {
    }

    /** A parameter of the cal app (cal_dbparam), or null when it is not set. */
    public static String param(String key) {
        Table t = Orm.query("cal_dbparam", "value", new QFilter("key", "=", key).toArray(), null, 1);
        if (t.rows.isEmpty() || t.rows.get(0)[0] == null) {
            return null;
        }
        String value = t.rows.get(0)[0].toString().trim();
        return value.isEmpty() ? null : value;
    }

    /** Whether a parameter of the cal app is set to true. */
    public static boolean isOn(String key) {
        String value = param(key);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** Period id to period code, for the given period ids. */
    public static Map<Long, Integer> periodCodes(Collection<Long> periodIds) {
        Map<Long, Integer> codes = new HashMap<>();
        Set<Long> ids = new HashSet<>(periodIds);
        ids.remove(null);
        if (ids.isEmpty()) {
            return codes;
        }
        Table t = Orm.query("bd_period", "id,periodyear,periodnumber", new QFilter("id", "in", ids).toArray(), null, -1);
        for (Object[] r : t.rows) {
            codes.put((Long) r[0], code(r[1], r[2]));
        }
        return codes;
    }

    public static int periodCode(Long periodId) {
        Integer code = periodCodes(java.util.Collections.singleton(periodId)).get(periodId);
        if (code == null) {
            throw new IllegalArgumentException("no period " + periodId);
        }
        return code;
    }

    /** The ids of the periods of the same period type as {@code periodId} whose code is at least its code. */
    public static List<Long> periodsFrom(Long periodId) {
        Object[] p = Orm.query("bd_period", "periodtype,periodyear,periodnumber", new QFilter("id", "=", periodId).toArray(), null, 1)
                .rows.stream().findFirst().orElseThrow(() -> new IllegalArgumentException("no period " + periodId));
        int from = code(p[1], p[2]);
        List<Long> ids = new ArrayList<>();
        for (Object[] r : Orm.query("bd_period", "id,periodyear,periodnumber", new QFilter("periodtype", "=", p[0]).toArray(), null, -1).rows) {
            if (code(r[1], r[2]) >= from) {
                ids.add((Long) r[0]);
            }
        }
        return ids;
    }

    /** Begin and end date of a period; null when there is no such period. */
    public static Date[] periodDates(Long periodId) {
        Table t = Orm.query("bd_period", "begindate,enddate", new QFilter("id", "=", periodId).toArray(), null, 1);
        return t.rows.isEmpty() ? null : new Date[]{(Date) t.rows.get(0)[0], (Date) t.rows.get(0)[1]};
    }

    /** The current period of a cost account (cal_sysctrlentity), or null when the account is not started. */
    public static Long currentPeriod(Long costAccountId) {
        Table t = Orm.query("cal_sysctrlentity", "entry.currentperiod as currentperiod",
                new QFilter("entry.costaccount", "=", costAccountId).toArray(), null, 1);
        if (t.rows.isEmpty() || t.rows.get(0)[0] == null || (Long) t.rows.get(0)[0] == 0L) {
            return null;
        }
        return (Long) t.rows.get(0)[0];
    }

    /**
     * As the cal app does when a cost adjustment bill is saved: an entry without a calculation range takes the range
     * and account type of the cost record entry or the adjustment entry it adjusts.
     */
    public static void fillAdjustEntryRanges(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String entity = bill.getDynamicObjectType().getName();
            if (!"cal_costadjust_subentity".equals(entity) && !"cal_costadjustbill".equals(entity)) {
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                String source = entry.getString("invbizentityobject");
                String path = "cal_costrecord_subentity".equals(source) ? "entry" : "cal_costadjust_subentity".equals(source) ? "entryentity" : null;
                if (entry.getLong("calrange_id") != 0L || path == null) {
                    continue;
                }
                Table t = Orm.query(source, path + ".calrange," + path + ".accounttype",
                        new QFilter(path + ".id", "=", entry.getLong("invbillentryid")).toArray(), null, 1);
                if (!t.rows.isEmpty()) {
                    entry.set("calrange", t.rows.get(0)[0]);
                    entry.set("accounttype", t.rows.get(0)[1]);
                }
            }
        }
    }

    /** A figure read from the store as a decimal; null is 0. */
    public static BigDecimal decimal(Object v) {
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    private static int code(Object year, Object number) {
        return ((Number) year).intValue() * 100 + ((Number) number).intValue();
    }
}
