// Stand-in for the host API: the cal app's service for the group records of cost records (which cost record entries
// pass their cost to which).
package kd.bos.standin.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.CalAppData;
import kd.bos.standin.Meta;
import kd.bos.standin.Orm;
import kd.bos.standin.RowsDataSet;
import kd.bos.standin.Table;

/**
 * A group gathers cost record entries of which the source entries (type 0, out-bound) pass their
 * cost to the target entries (type 1, in-bound). Groups come from the business: each business
 * group record of the inventory app (im_bgrecord) names the business bill entries (bizentryid) that
 * belong together, and the cost record entries of those bill entries (entry.bizbillentryid) make
 * the group. An entry is in-bound when it is an IN record with a positive sign or an OUT record
 * with a negative one. Each member weighs (and occupies) its quantity; all are in child group 0; a
 * group is completed when it has both sources and targets. Its cost fields and cost columns come
 * from the group setting (cal_groupsetting) of the business record's setting id, else every cost
 * column of an entry.
 * <p>
 * In the manual group model the groups are kept as cal_account_grouprecord: rebuilding from the
 * business records writes them there, refreshing by time brings their entries up to date with the
 * cost records changed since the last refresh. In the business group model the calculation asks
 * for the groups directly (getGroupRecordDS).
 */
public class CalGroupRecordService {
    private static final Log LOG = LogFactory.getLog(CalGroupRecordService.class);
    private static final String GROUP_RECORD = "cal_account_grouprecord";
    private static final String COST_RECORD = "cal_costrecord_subentity";
    private static final String DEFAULT_COST_COLUMNS = "materialcost,fee,processcost,manufacturecost,resource";
    private static final String CAL_APP_ID = "/KIUHEXROK3D";
    private static final String REFRESH_TIME_KEY = "grouprecord_refreshtime";

    /** The fields of the group record DataSet. */
    private static final RowMeta GROUP_META = new RowMeta(new Field[]{
            new Field("groupid", DataType.StringType), new Field("costfields", DataType.StringType),
            new Field("costcolumn", DataType.StringType), new Field("iscompleted", DataType.BooleanType),
            new Field("type", DataType.StringType), new Field("costrecordentryid", DataType.LongType),
            new Field("weight", DataType.BigDecimalType), new Field("occupiedqty", DataType.BigDecimalType),
            new Field("groupno", DataType.LongType), new Field("periodenddate", DataType.TimestampType),
            new Field("costaccount", DataType.LongType), new Field("bookdate", DataType.TimestampType),
            new Field("period", DataType.LongType), new Field("bizbillid", DataType.LongType),
            new Field("isbeforeperiod", DataType.BooleanType), new Field("material", DataType.LongType)});

    /** One member of a group. */
    static final class Member {
        String groupId;
        Long setting;
        String costFields;
        String costColumn;
        boolean completed;
        String type;
        Long entryId;
        BigDecimal weight;
        BigDecimal occupiedQty;
        Long groupNo = 0L;
        Long costAccount;
        Date bookDate;
        Long period;
        Long material;
        Long bizBillId;
    }

    /**
     * The groups (all their members) that have a member in the cost accounts, of the materials
     * given for the account (null: every material), as a cached DataSet of the fields asked for.
     * A failure comes back as its text, beginning with the name of java.lang.Exception.
     */
    public String getGroupRecordDS(Map<?, ? extends Collection<?>> costAccountMaterials, String selectFields) {
        try {
            Map<Long, Set<Long>> scope = new LinkedHashMap<>();
            if (costAccountMaterials != null) {
                for (Map.Entry<?, ? extends Collection<?>> e : costAccountMaterials.entrySet()) {
                    Set<Long> materials = null;
                    if (e.getValue() != null) {
                        materials = new HashSet<>();
                        for (Object m : e.getValue()) {
                            materials.add(Long.valueOf(m.toString()));
                        }
                    }
                    scope.put(Long.valueOf(e.getKey().toString()), materials);
                }
            }
            List<Member> members = inScope(bizGroups(scope.keySet()), scope);
            Map<Long, Integer> currentCodes = new HashMap<>();
            Set<Long> periods = new HashSet<>();
            members.forEach(m -> periods.add(m.period));
            Map<Long, Date> periodEnds = new HashMap<>();
            for (Long p : periods) {
                Date[] dates = CalAppData.periodDates(p);
                periodEnds.put(p, dates == null ? null : dates[1]);
            }
            Map<Long, Integer> codes = CalAppData.periodCodes(periods);
            List<Object[]> rows = new ArrayList<>();
            for (Member m : members) {
                if (!currentCodes.containsKey(m.costAccount)) {
                    Long current = CalAppData.currentPeriod(m.costAccount);
                    currentCodes.put(m.costAccount, current == null ? null : CalAppData.periodCodes(java.util.Collections.singleton(current)).get(current));
                }
                Integer currentCode = currentCodes.get(m.costAccount);
                Integer code = codes.get(m.period);
                boolean before = currentCode != null && code != null && code < currentCode;
                rows.add(new Object[]{m.groupId, m.costFields, m.costColumn, m.completed, m.type, m.entryId, m.weight, m.occupiedQty,
                        m.groupNo, periodEnds.get(m.period), m.costAccount, m.bookDate, m.period, m.bizBillId, before, m.material});
            }
            RowsDataSet all = RowsDataSet.of(GROUP_META, rows);
            return CachedDataSet.put(selectFields == null || selectFields.trim().isEmpty() ? all : all.select(selectFields));
        } catch (RuntimeException e) {
            LOG.error("getGroupRecordDS failed", e);
            return Exception.class.getName() + ": " + e;
        }
    }

    /**
     * Rebuilds the group records (cal_account_grouprecord) of the cost accounts from the business
     * group records, then sorts the accounts when asked to.
     */
    public void refreshGroupRecordByBizRecord(Collection<?> costAccountIds, Boolean sort) {
        Set<Long> accounts = new LinkedHashSet<>();
        if (costAccountIds != null) {
            costAccountIds.forEach(a -> accounts.add(Long.valueOf(a.toString())));
        }
        if (accounts.isEmpty()) {
            return;
        }
        List<Object> old = new ArrayList<>(Orm.ids(GROUP_RECORD, new QFilter("entryentity.costaccount", "in", accounts).toArray()));
        if (!old.isEmpty()) {
            Orm.delete(GROUP_RECORD, old.toArray());
        }
        Map<String, List<Member>> groups = new LinkedHashMap<>();
        for (Member m : bizGroups(accounts)) {
            groups.computeIfAbsent(m.groupId, k -> new ArrayList<>()).add(m);
        }
        List<DynamicObject> records = new ArrayList<>();
        for (List<Member> group : groups.values()) {
            boolean inAccounts = group.stream().anyMatch(m -> accounts.contains(m.costAccount));
            if (!inAccounts) {
                continue;
            }
            Member first = group.get(0);
            DynamicObject record = new DynamicObject(Meta.type(GROUP_RECORD));
            record.set("groupsetting", first.setting == null || !settingExists(first.setting) ? 0L : first.setting);
            record.set("costfields", first.costFields);
            record.set("costcolumn", first.costColumn);
            record.set("iscompleted", first.completed);
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
            for (Member m : group) {
                DynamicObject entry = entries.addNew();
                entry.set("type", m.type);
                entry.set("costrecordentryid", m.entryId);
                entry.set("weight", m.weight);
                entry.set("occupiedqty", m.occupiedQty);
                entry.set("groupno", m.groupNo);
                entry.set("costaccount", m.costAccount);
                entry.set("bookdate", m.bookDate);
                entry.set("period", m.period);
                entry.set("material", m.material);
            }
            records.add(record);
        }
        if (!records.isEmpty()) {
            Orm.save(records.toArray(new DynamicObject[0]));
        }
        if (Boolean.TRUE.equals(sort)) {
            sort(accounts);
        }
    }

    /**
     * Brings the group records up to date with the cost records changed (audited or re-costed)
     * since the last refresh: their entries take the entry's account, dates, period, material and
     * quantity again, entries of cost records that are gone leave, and a group is completed when it
     * has sources and targets. Then sorts the accounts of the groups refreshed, when asked to.
     */
    public void refreshGroupRecordByTime(Boolean sort) {
        Date now = new Date();
        Date last = lastRefresh();
        QFilter changed = null;
        if (last != null) {
            changed = new QFilter("costupdatetime", ">", last).or(new QFilter("auditdate", ">", last));
        }
        Set<Object> changedEntries = new HashSet<>();
        for (Object[] r : Orm.query(COST_RECORD, "entry.id as entryid", changed == null ? null : changed.toArray(), null, -1).rows) {
            changedEntries.add(r[0]);
        }
        Set<Long> accounts = new LinkedHashSet<>();
        if (!changedEntries.isEmpty() || last == null) {
            QFilter f = last == null ? null : new QFilter("entryentity.costrecordentryid", "in", changedEntries);
            for (DynamicObject record : Orm.load(GROUP_RECORD, f == null ? null : f.toArray())) {
                if (refresh(record)) {
                    for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                        accounts.add(entry.getLong("costaccount"));
                    }
                    if (record.getDynamicObjectCollection("entryentity").isEmpty()) {
                        Orm.delete(GROUP_RECORD, new Object[]{record.getPkValue()});
                    } else {
                        Orm.save(new DynamicObject[]{record});
                    }
                }
            }
        }
        saveLastRefresh(now);
        accounts.remove(0L);
        if (Boolean.TRUE.equals(sort) && !accounts.isEmpty()) {
            sort(accounts);
        }
    }

    /** Takes the current figures of the cost record entries into the record; true when something changed. */
    private static boolean refresh(DynamicObject record) {
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        Set<Object> entryIds = new HashSet<>();
        entries.forEach(e -> entryIds.add(e.getLong("costrecordentryid")));
        Map<Long, Object[]> current = new HashMap<>();
        if (!entryIds.isEmpty()) {
            for (Object[] r : Orm.query(COST_RECORD, "entry.id as entryid,costaccount,bookdate,period,entry.material as material,"
                    + "entry.baseqty as baseqty", new QFilter("entry.id", "in", entryIds).toArray(), null, -1).rows) {
                current.put((Long) r[0], r);
            }
        }
        boolean changed = false;
        boolean hasSource = false;
        boolean hasTarget = false;
        for (DynamicObject entry : new ArrayList<>(entries)) {
            Object[] r = current.get(entry.getLong("costrecordentryid"));
            if (r == null) {
                entries.remove(entry);
                changed = true;
                continue;
            }
            changed |= set(entry, "costaccount", r[1]) | set(entry, "bookdate", r[2]) | set(entry, "period", r[3])
                    | set(entry, "material", r[4]);
            BigDecimal qty = r[5] == null ? BigDecimal.ZERO : (BigDecimal) r[5];
            changed |= set(entry, "weight", qty.abs()) | set(entry, "occupiedqty", qty);
            hasSource |= "0".equals(entry.getString("type"));
            hasTarget |= "1".equals(entry.getString("type"));
        }
        boolean completed = hasSource && hasTarget;
        if (record.getBoolean("iscompleted") != completed) {
            record.set("iscompleted", completed);
            changed = true;
        }
        return changed;
    }

    private static boolean set(DynamicObject entry, String name, Object value) {
        Object was = entry.get(name);
        Object wasValue = was instanceof DynamicObject ? ((DynamicObject) was).getPkValue() : was;
        boolean same = wasValue == null ? value == null
                : value != null && (wasValue instanceof BigDecimal && value instanceof BigDecimal
                ? ((BigDecimal) wasValue).compareTo((BigDecimal) value) == 0 : wasValue.toString().equals(value.toString()));
        if (!same) {
            entry.set(name, value);
        }
        return !same;
    }

    private static void sort(Set<Long> accounts) {
        Map<String, Object> params = new HashMap<>();
        params.put("costAccountIds", accounts);
        new CalSortService().sort(params);
    }

    private static Date lastRefresh() {
        Table t = Orm.query("bos_appparam", "value", new QFilter("appid", "=", CAL_APP_ID).and("org", "=", 0L)
                .and("key", "=", REFRESH_TIME_KEY).toArray(), null, 1);
        if (t.rows.isEmpty() || t.rows.get(0)[0] == null || t.rows.get(0)[0].toString().trim().isEmpty()) {
            return null;
        }
        return new Date(Long.parseLong(t.rows.get(0)[0].toString().trim()));
    }

    private static void saveLastRefresh(Date time) {
        QFilter f = new QFilter("appid", "=", CAL_APP_ID).and("org", "=", 0L).and("key", "=", REFRESH_TIME_KEY);
        DynamicObject[] rows = Orm.load("bos_appparam", f.toArray());
        DynamicObject row = rows.length > 0 ? rows[0] : new DynamicObject(Meta.type("bos_appparam"));
        row.set("appid", CAL_APP_ID);
        row.set("org", 0L);
        row.set("key", REFRESH_TIME_KEY);
        row.set("valuetype", "text");
        row.set("value", String.valueOf(time.getTime()));
        Orm.save(new DynamicObject[]{row});
    }

    private static boolean settingExists(Long settingId) {
        return !Orm.ids("cal_groupsetting", new QFilter("id", "=", settingId).toArray()).isEmpty();
    }

    // ------------------------------------------------------------ the groups

    /** The members of the groups with a member in the scope (account to materials, null: all). */
    private static List<Member> inScope(List<Member> members, Map<Long, Set<Long>> scope) {
        Set<String> groups = new HashSet<>();
        for (Member m : members) {
            if (scope.containsKey(m.costAccount)) {
                Set<Long> materials = scope.get(m.costAccount);
                if (materials == null || materials.contains(m.material)) {
                    groups.add(m.groupId);
                }
            }
        }
        List<Member> out = new ArrayList<>();
        for (Member m : members) {
            if (groups.contains(m.groupId)) {
                out.add(m);
            }
        }
        return out;
    }

    /** The groups of the business group records that have a member in one of the cost accounts, with all their members. */
    static List<Member> bizGroups(Set<Long> costAccountIds) {
        Map<Long, Object[]> recordOfBizEntry = new HashMap<>();
        for (Object[] r : Orm.query("im_bgrecord", "id,bgsetting,entryentity.bizentryid as bizentryid", null, "id", -1).rows) {
            if (r[2] != null && ((Long) r[2]) != 0L) {
                recordOfBizEntry.put((Long) r[2], r);
            }
        }
        if (recordOfBizEntry.isEmpty()) {
            return new ArrayList<>();
        }
        Table entries = Orm.query(COST_RECORD, "entry.id as entryid,entry.bizbillentryid as bizentryid,costaccount,bookdate,period,"
                        + "entry.material as material,bizbillid,calbilltype,entry.signnum as signnum,entry.baseqty as baseqty",
                new QFilter("entry.bizbillentryid", "in", recordOfBizEntry.keySet()).toArray(), "id", -1);
        Map<Long, List<Member>> byRecord = new LinkedHashMap<>();
        Map<Long, String[]> settings = new HashMap<>();
        for (Object[] r : entries.rows) {
            Object[] record = recordOfBizEntry.get((Long) r[1]);
            Member m = new Member();
            m.groupId = String.valueOf(record[0]);
            m.setting = (Long) record[1];
            String[] setting = settings.computeIfAbsent(m.setting, CalGroupRecordService::setting);
            m.costFields = setting[0];
            m.costColumn = setting[1];
            m.entryId = (Long) r[0];
            m.costAccount = (Long) r[2];
            m.bookDate = (Date) r[3];
            m.period = (Long) r[4];
            m.material = (Long) r[5];
            m.bizBillId = (Long) r[6];
            int sign = r[8] == null || ((Number) r[8]).intValue() == 0 ? 1 : ((Number) r[8]).intValue();
            boolean in = "IN".equalsIgnoreCase(String.valueOf(r[7]).trim()) == sign > 0;
            m.type = in ? "1" : "0";
            BigDecimal qty = r[9] == null ? BigDecimal.ZERO : (BigDecimal) r[9];
            m.weight = qty.abs();
            m.occupiedQty = qty;
            byRecord.computeIfAbsent((Long) record[0], k -> new ArrayList<>()).add(m);
        }
        List<Member> out = new ArrayList<>();
        for (List<Member> group : byRecord.values()) {
            if (group.stream().noneMatch(m -> costAccountIds.contains(m.costAccount))) {
                continue;
            }
            boolean completed = group.stream().anyMatch(m -> "0".equals(m.type)) && group.stream().anyMatch(m -> "1".equals(m.type));
            group.forEach(m -> m.completed = completed);
            out.addAll(group);
        }
        return out;
    }

    /** The members of the kept group records (cal_account_grouprecord) that have a member in one of the cost accounts. */
    static List<Member> keptGroups(Set<Long> costAccountIds) {
        List<Object> ids = new ArrayList<>(Orm.ids(GROUP_RECORD, new QFilter("entryentity.costaccount", "in", costAccountIds).toArray()));
        List<Member> out = new ArrayList<>();
        if (ids.isEmpty()) {
            return out;
        }
        for (Object[] r : Orm.query(GROUP_RECORD, "id,groupsetting,costfields,costcolumn,iscompleted,entryentity.type as type,"
                        + "entryentity.costrecordentryid as entryid,entryentity.weight as weight,entryentity.occupiedqty as occupiedqty,"
                        + "entryentity.groupno as groupno,entryentity.costaccount as costaccount,entryentity.bookdate as bookdate,"
                        + "entryentity.period as period,entryentity.material as material",
                new QFilter("id", "in", ids).toArray(), "id", -1).rows) {
            Member m = new Member();
            m.groupId = String.valueOf(r[0]);
            m.setting = (Long) r[1];
            m.costFields = (String) r[2];
            m.costColumn = (String) r[3];
            m.completed = Boolean.TRUE.equals(r[4]);
            m.type = r[5] == null ? null : r[5].toString().trim();
            m.entryId = (Long) r[6];
            m.weight = (BigDecimal) r[7];
            m.occupiedQty = (BigDecimal) r[8];
            m.groupNo = (Long) r[9];
            m.costAccount = (Long) r[10];
            m.bookDate = (Date) r[11];
            m.period = (Long) r[12];
            m.material = (Long) r[13];
            out.add(m);
        }
        return out;
    }

    /** {cost fields, cost columns} of a group setting; without the setting every cost column of an entry. */
    private static String[] setting(Long settingId) {
        if (settingId != null && settingId != 0L) {
            Table t = Orm.query("cal_groupsetting", "costfields,costcolumn", new QFilter("id", "=", settingId).toArray(), null, 1);
            if (!t.rows.isEmpty()) {
                String fields = t.rows.get(0)[0] == null ? "" : t.rows.get(0)[0].toString().trim();
                String columns = t.rows.get(0)[1] == null ? "" : t.rows.get(0)[1].toString().trim();
                return new String[]{fields, columns.isEmpty() ? DEFAULT_COST_COLUMNS : columns};
            }
        }
        return new String[]{"", DEFAULT_COST_COLUMNS};
    }
}
