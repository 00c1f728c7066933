// Stand-in for the host API: the cal app's balance update, which posts bills into the inventory balance (cal_bal) and the
// standard cost difference balance (cal_standcost_bal).
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.service.IGlobalIntSequenceService;

/**
 * The balance cal_bal keeps one row per balance dimension combination, cost element and cost
 * sub-element and period: baseqty_bal, actualcost_bal, standardcost_bal and costdiff_bal are the
 * figures at the end of that period, baseqty_in and actualcost_in what came in during it. A row
 * holds from its period (a code year * 100 + number) up to, not including, its endperiod: the
 * period of the next row of the combination, or 999999 for the last one. So "period &lt; p and
 * endperiod &gt;= p" finds the balance at the start of p and "period &lt;= p and endperiod &gt; p"
 * the one at its end. Every element row of a combination carries the quantity; with the cal app
 * parameter cal_bal_data_compression on, only one row does (the default material sub-element's,
 * else the first).
 * <p>
 * A post does not add the bills once more: for the dimension combinations and periods of the posted
 * bills it sums again every posted bill of those periods and rebuilds the rows of the combination
 * from there on. Posted bills are the audited ones (billstatus C): cost records (not those created
 * by a split, nor those of a business type that does not update the balance), cost adjustment bills
 * and standard cost difference bills.
 * <ul>
 * <li>Cost records move quantity in (calbilltype IN) or out, signed by signnum. Standard cost moves
 * when the account uses standard cost or the entry is of account type D; actual cost moves as the
 * entry's actual cost, or for type D as its standard cost when both the inventory scheme and the
 * inventory type forward amounts.</li>
 * <li>Adjustments (cost adjustment and standard cost difference bills) move cost only: actual cost,
 * and for account type D the cost difference as well; in for business type A and out otherwise,
 * signed by signnum. A standard cost difference bill of create type G adjusts the standard cost:
 * it moves actual and standard cost, not the difference.</li>
 * </ul>
 * Amounts come from the cost sub-element rows of an entry; an entry without them books its entry
 * amounts on the default cost element and material sub-element.
 * <p>
 * Alongside, the standard cost difference balance cal_standcost_bal keeps for each combination of
 * account type D a row per row of cal_bal (same period, endperiod, element and sub-element) with
 * the difference at the end of the period by difference type (diff_g_bal .. diff_y_bal). The
 * standard cost difference bills that move costdiff_bal (all but create type G) move it by the
 * difference types of their sub-element rows (ddiff_g .. ddiff_y; an entry without them by its own
 * diff_g .. diff_y), in and out as they move costdiff_bal, so the types add up to costdiff_bal.
 */
public final class Balances {
    private static final String BALANCE = "cal_bal";
    private static final String STD_BALANCE = "cal_standcost_bal";
    /** The difference types of the standard cost difference bills and balance. */
    private static final String[] DIFF_TYPES = {"g", "h", "k", "p", "q", "r", "m", "s", "t", "c", "x", "w", "y"};
    private static final int OPEN_END_PERIOD = 999999;

    /** The dimensions of a balance row besides its cost element and sub-element. */
    static final String[] DIMS = {"calorg", "costaccount", "currency", "material", "storageorgunit", "mversion", "assist",
            "lot", "baseunit", "warehouse", "location", "invtype", "invstatus", "ownertype", "owner", "project", "tracknumber",
            "configuredcode", "calrange", "caldimension", "accounttype", "wbs", "stocktype", "productline", "ecostcenter",
            "requiretype", "profitcenter", "cprofitcenter"};
    private static final Set<String> TEXT_DIMS = new HashSet<>(Arrays.asList("lot", "ownertype", "accounttype"));
    /** Dimensions a cost record keeps on its head; the others are on its entry. */
    private static final Set<String> RECORD_HEAD_DIMS = new HashSet<>(Arrays.asList("calorg", "costaccount", "currency", "storageorgunit"));
    /** Dimensions an adjustment bill keeps on its head. */
    private static final Set<String> ADJUST_HEAD_DIMS = new HashSet<>(Arrays.asList("calorg", "costaccount", "currency"));
    private static final int MATERIAL = Arrays.asList(DIMS).indexOf("material");
    private static final int COSTACCOUNT = Arrays.asList(DIMS).indexOf("costaccount");
    private static final int ACCOUNTTYPE = Arrays.asList(DIMS).indexOf("accounttype");

    /*
     * The element amounts of a movement: actual cost, standard cost, difference, the difference by difference type
     * (these have end figures in the balance rows), then the actual cost in.
     */
    private static final int ACT = 0;
    private static final int STD = 1;
    private static final int DIFF = 2;
    /** Where the difference types start in the element amounts. */
    private static final int TYPES = 3;
    /** The number of element amounts with an end figure. */
    private static final int AMOUNTS = TYPES + DIFF_TYPES.length;
    private static final int ACT_IN = AMOUNTS;
    /** The end figure columns of the element amounts: cal_bal's, then cal_standcost_bal's by difference type. */
    private static final String[] AMOUNT_COLUMNS = new String[AMOUNTS];

    static {
        AMOUNT_COLUMNS[ACT] = "actualcost_bal";
        AMOUNT_COLUMNS[STD] = "standardcost_bal";
        AMOUNT_COLUMNS[DIFF] = "costdiff_bal";
        for (int t = 0; t < DIFF_TYPES.length; t++) {
            AMOUNT_COLUMNS[TYPES + t] = "diff_" + DIFF_TYPES[t] + "_bal";
        }
    }

    /*
     * A kept balance row as read back: id, period, costelement, costsubelement, its end figures, then for cal_bal
     * periodid, baseqty_bal, baseqty_in and actualcost_in; then the dimensions.
     */
    private static final int FIGURES_AT = 4;
    private static final int PERIODID_AT = FIGURES_AT + TYPES;

    private static final String COST_RECORD = "costrecord";
    private static final String COST_ADJUST = "costadjust";
    private static final String STD_DIFF = "stdcostdiff";

    private Balances() {
    }

    /** Whether the operation on bills of this entity posts them into the balance. */
    public static boolean isPosting(String operation, String entity) {
        String kind = kind(entity);
        if (kind == null) {
            return false;
        }
        if ("updatebal".equals(operation)) {
            return true;
        }
        return !COST_RECORD.equals(kind) && ("audit".equals(operation) || "unaudit".equals(operation));
    }

    private static String kind(String entity) {
        switch (entity) {
            case "cal_costrecord":
            case "cal_costrecord_subentity":
                return COST_RECORD;
            case "cal_costadjustbill":
            case "cal_costadjust_subentity":
                return COST_ADJUST;
            case "cal_stdcostdiffbill":
                return STD_DIFF;
            default:
                return null;
        }
    }

    /**
     * Posts the bills: rebuilds the balance of their dimension combinations from their periods on.
     * The option gets the operation's flag "bal_op_flag" (a number) when it has none.
     */
    public static void post(String entity, Collection<?> billIds, OperateOption option) {
        if (option != null && option.getVariableValue("bal_op_flag") == null) {
            option.setVariableValue("bal_op_flag", String.valueOf(new IGlobalIntSequenceService().nextVal()));
        }
        String kind = kind(entity);
        if (kind == null || billIds == null || billIds.isEmpty()) {
            return;
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (Object id : billIds) {
            ids.add(((Number) Expr.convert(id, kd.bos.algo.DataType.LongType)).longValue());
        }
        // the bills' own lines, whatever their status: an unaudited bill leaves its combinations
        Map<List<Object>, Set<Integer>> touched = new LinkedHashMap<>();
        touch(touched, lines(kind, new QFilter("id", "in", ids).toArray()));
        rebuild(touched);
    }

    /**
     * Recalculates the balance of the cost accounts (and materials; none means all) from the period
     * on: every combination with a posted bill or a balance row in those periods is rebuilt.
     */
    public static void recalculate(Collection<Long> costAccountIds, Long periodId, Collection<Long> materialIds) {
        if (costAccountIds == null || costAccountIds.isEmpty() || periodId == null) {
            return;
        }
        int from = CalAppData.periodCode(periodId);
        List<Long> periods = CalAppData.periodsFrom(periodId);
        Map<List<Object>, Set<Integer>> touched = new LinkedHashMap<>();
        boolean allMaterials = materialIds == null || materialIds.isEmpty();
        for (String kind : new String[]{COST_RECORD, COST_ADJUST, STD_DIFF}) {
            touch(touched, postedLines(kind, costAccountIds, periods, allMaterials ? null : materialIds));
        }
        QFilter balFilter = new QFilter("costaccount", "in", costAccountIds).and("period", ">=", from);
        if (!allMaterials) {
            balFilter.and("material", "in", materialIds);
        }
        for (Object[] r : Orm.query(BALANCE, String.join(",", DIMS) + ",period", balFilter.toArray(), null, -1).rows) {
            touched.computeIfAbsent(key(r), k -> new HashSet<>()).add(((Number) r[DIMS.length]).intValue());
        }
        rebuild(touched);
    }

    /** Adds the periods of the lines to the touched periods of their combinations. */
    private static void touch(Map<List<Object>, Set<Integer>> touched, List<Line> lines) {
        Map<Long, Integer> codes = CalAppData.periodCodes(periodIds(lines));
        for (Line line : lines) {
            touched.computeIfAbsent(line.key, k -> new HashSet<>()).add(codes.get(line.periodId));
        }
    }

    // ------------------------------------------------------------ rebuilding

    /** Rebuilds the rows of the combinations, with the movement of the given periods summed again. */
    private static void rebuild(Map<List<Object>, Set<Integer>> touched) {
        touched.values().forEach(s -> s.remove(null));
        if (touched.isEmpty()) {
            return;
        }
        Set<Object> accounts = new HashSet<>();
        Set<Object> materials = new HashSet<>();
        Set<Integer> allCodes = new HashSet<>();
        for (Map.Entry<List<Object>, Set<Integer>> e : touched.entrySet()) {
            accounts.add(e.getKey().get(COSTACCOUNT));
            materials.add(e.getKey().get(MATERIAL));
            allCodes.addAll(e.getValue());
        }
        boolean compressed = CalAppData.isOn("cal_bal_data_compression");
        Map<Integer, Long> codePeriods = new HashMap<>();

        // the movement of every posted bill of the touched combinations and periods
        Map<List<Object>, Map<Integer, Movement>> fresh = new HashMap<>();
        List<Long> periodIds = periodIdsOfCodes(allCodes);
        for (String kind : new String[]{COST_RECORD, COST_ADJUST, STD_DIFF}) {
            List<Line> lines = postedLines(kind, accounts, periodIds, materials);
            Map<Long, Integer> codes = CalAppData.periodCodes(periodIds(lines));
            for (Line line : lines) {
                Integer code = codes.get(line.periodId);
                Set<Integer> touchedCodes = touched.get(line.key);
                if (touchedCodes == null || !touchedCodes.contains(code)) {
                    continue;
                }
                codePeriods.put(code, line.periodId);
                fresh.computeIfAbsent(line.key, k -> new HashMap<>()).computeIfAbsent(code, c -> new Movement()).add(line);
            }
        }

        // the rows kept now
        QFilter[] kept = new QFilter("costaccount", "in", accounts).and("material", "in", materials).toArray();
        Map<List<Object>, TreeMap<Integer, List<Object[]>>> existing = new HashMap<>();
        for (Object[] r : Orm.query(BALANCE, select(ACT, TYPES, ",periodid,baseqty_bal,baseqty_in,actualcost_in"), kept, null, -1).rows) {
            List<Object> key = key(Arrays.copyOfRange(r, r.length - DIMS.length, r.length));
            if (touched.containsKey(key)) {
                existing.computeIfAbsent(key, k -> new TreeMap<>()).computeIfAbsent(((Number) r[1]).intValue(), c -> new ArrayList<>()).add(r);
                codePeriods.putIfAbsent(((Number) r[1]).intValue(), (Long) r[PERIODID_AT]);
            }
        }
        Map<List<Object>, TreeMap<Integer, List<Object[]>>> existingStd = new HashMap<>();
        for (Object[] r : Orm.query(STD_BALANCE, select(TYPES, AMOUNTS, ""), kept, null, -1).rows) {
            List<Object> key = key(Arrays.copyOfRange(r, r.length - DIMS.length, r.length));
            if (touched.containsKey(key) && isStandard(key)) {
                existingStd.computeIfAbsent(key, k -> new TreeMap<>()).computeIfAbsent(((Number) r[1]).intValue(), c -> new ArrayList<>()).add(r);
            }
        }

        Store.begin();
        try {
            for (Map.Entry<List<Object>, Set<Integer>> e : touched.entrySet()) {
                List<Object> key = e.getKey();
                TreeMap<Integer, List<Object[]>> rows = existing.getOrDefault(key, new TreeMap<>());
                TreeMap<Integer, List<Object[]>> stdRows = existingStd.getOrDefault(key, new TreeMap<>());
                TreeMap<Integer, Movement> chain = movements(rows, compressed);
                readBack(stdRows, TYPES, AMOUNTS, chain);
                Map<Integer, Movement> keyFresh = fresh.getOrDefault(key, new HashMap<>());
                for (Integer code : e.getValue()) {
                    Movement m = keyFresh.get(code);
                    if (m == null || m.isEmpty()) {
                        chain.remove(code);
                    } else {
                        chain.put(code, m);
                    }
                }
                delete(BALANCE, rows);
                delete(STD_BALANCE, stdRows);
                write(key, chain, codePeriods, compressed);
            }
        } catch (RuntimeException ex) {
            Store.markRollback();
            throw ex;
        } finally {
            Store.end();
        }
    }

    /** The columns of kept balance rows with the end figures from..to, then the extra columns and the dimensions. */
    private static String select(int from, int to, String extra) {
        StringBuilder sb = new StringBuilder("id,period,costelement,costsubelement");
        for (int a = from; a < to; a++) {
            sb.append(',').append(AMOUNT_COLUMNS[a]);
        }
        return sb.append(extra).append(',').append(String.join(",", DIMS)).toString();
    }

    /** Deletes the kept rows of a balance entity. */
    private static void delete(String entity, TreeMap<Integer, List<Object[]>> rows) {
        List<Object> ids = new ArrayList<>();
        rows.values().forEach(list -> list.forEach(r -> ids.add(r[0])));
        if (!ids.isEmpty()) {
            Orm.delete(entity, ids.toArray());
        }
    }

    /** The movement of each period, read back from the cal_bal rows: end figures less the previous end figures. */
    private static TreeMap<Integer, Movement> movements(TreeMap<Integer, List<Object[]>> rows, boolean compressed) {
        TreeMap<Integer, Movement> chain = new TreeMap<>();
        BigDecimal prevQty = BigDecimal.ZERO;
        for (Map.Entry<Integer, List<Object[]>> e : rows.entrySet()) {
            Movement m = new Movement();
            BigDecimal qty = null;
            BigDecimal qtyIn = null;
            for (Object[] r : e.getValue()) {
                BigDecimal rowQty = Expr.toDecimal(r[PERIODID_AT + 1]);
                BigDecimal rowQtyIn = Expr.toDecimal(r[PERIODID_AT + 2]);
                qty = qty == null ? rowQty : compressed ? qty.add(rowQty) : qty.max(rowQty);
                qtyIn = qtyIn == null ? rowQtyIn : compressed ? qtyIn.add(rowQtyIn) : qtyIn.max(rowQtyIn);
                BigDecimal[] delta = m.element(element(r));
                delta[ACT_IN] = delta[ACT_IN].add(Expr.toDecimal(r[PERIODID_AT + 3]));
            }
            m.qty = (qty == null ? BigDecimal.ZERO : qty).subtract(prevQty);
            m.qtyIn = qtyIn == null ? BigDecimal.ZERO : qtyIn;
            prevQty = qty == null ? prevQty : qty;
            chain.put(e.getKey(), m);
        }
        readBack(rows, ACT, TYPES, chain);
        return chain;
    }

    /**
     * Adds to the chain the element amounts from..to moved in each period, read back from kept balance rows: their end
     * figures less the previous end figures of the element.
     */
    private static void readBack(TreeMap<Integer, List<Object[]>> rows, int from, int to, TreeMap<Integer, Movement> chain) {
        Map<List<Long>, BigDecimal[]> prev = new HashMap<>();
        for (Map.Entry<Integer, List<Object[]>> e : rows.entrySet()) {
            Movement m = chain.computeIfAbsent(e.getKey(), c -> new Movement());
            Map<List<Long>, BigDecimal[]> end = new HashMap<>(prev);
            for (Object[] r : e.getValue()) {
                List<Long> element = element(r);
                BigDecimal[] was = prev.getOrDefault(element, zeros(to - from));
                BigDecimal[] now = new BigDecimal[to - from];
                BigDecimal[] delta = m.element(element);
                for (int a = 0; a < now.length; a++) {
                    now[a] = Expr.toDecimal(r[FIGURES_AT + a]);
                    delta[from + a] = delta[from + a].add(now[a].subtract(was[a]));
                }
                end.put(element, now);
            }
            prev = end;
        }
    }

    /** The cost element and sub-element of a kept balance row. */
    private static List<Long> element(Object[] r) {
        return Arrays.asList(toLong(r[2]), toLong(r[3]));
    }

    private static BigDecimal[] zeros(int n) {
        BigDecimal[] zeros = new BigDecimal[n];
        Arrays.fill(zeros, BigDecimal.ZERO);
        return zeros;
    }

    /** Whether the combination is kept at standard cost (account type D), and so in the standard cost difference balance. */
    private static boolean isStandard(List<Object> key) {
        return "D".equals(key.get(ACCOUNTTYPE));
    }

    /**
     * Writes the rows of one combination: for each period every element seen so far, with the running end figures; for
     * a combination at standard cost its standard cost difference rows too.
     */
    private static void write(List<Object> key, TreeMap<Integer, Movement> chain, Map<Integer, Long> codePeriods, boolean compressed) {
        List<Integer> codes = new ArrayList<>(chain.keySet());
        BigDecimal endQty = BigDecimal.ZERO;
        Map<List<Long>, BigDecimal[]> end = new LinkedHashMap<>();
        boolean standard = isStandard(key);
        List<DynamicObject> out = new ArrayList<>();
        for (int i = 0; i < codes.size(); i++) {
            Integer code = codes.get(i);
            Movement m = chain.get(code);
            endQty = endQty.add(m.qty);
            for (Map.Entry<List<Long>, BigDecimal[]> me : m.elements.entrySet()) {
                BigDecimal[] e = end.computeIfAbsent(me.getKey(), k -> zeros(AMOUNTS));
                for (int a = 0; a < AMOUNTS; a++) {
                    e[a] = e[a].add(me.getValue()[a]);
                }
            }
            if (end.isEmpty()) {
                end.put(Arrays.asList(CalAppData.DEFAULT_ELEMENT, CalAppData.DEFAULT_SUBELEMENT), zeros(AMOUNTS));
            }
            List<Long> qtyHolder = end.keySet().stream().filter(el -> el.get(1) == CalAppData.DEFAULT_SUBELEMENT).findFirst()
                    .orElse(end.keySet().iterator().next());
            int endPeriod = i + 1 < codes.size() ? codes.get(i + 1) : OPEN_END_PERIOD;
            for (Map.Entry<List<Long>, BigDecimal[]> e : end.entrySet()) {
                boolean holdsQty = !compressed || e.getKey().equals(qtyHolder);
                DynamicObject row = balanceRow(BALANCE, key, code, endPeriod, e.getKey(), e.getValue(), ACT, TYPES);
                row.set("periodid", codePeriods.get(code));
                row.set("baseqty_bal", holdsQty ? endQty : BigDecimal.ZERO);
                row.set("baseqty_in", holdsQty ? m.qtyIn : BigDecimal.ZERO);
                BigDecimal[] moved = m.elements.get(e.getKey());
                row.set("actualcost_in", moved == null ? BigDecimal.ZERO : moved[ACT_IN]);
                out.add(row);
                if (standard) {
                    out.add(balanceRow(STD_BALANCE, key, code, endPeriod, e.getKey(), e.getValue(), TYPES, AMOUNTS));
                }
            }
        }
        if (!out.isEmpty()) {
            Orm.save(out.toArray(new DynamicObject[0]));
        }
    }

    /** A row of a balance entity: the combination, period, end period, element and the end figures from..to. */
    private static DynamicObject balanceRow(String entity, List<Object> key, Integer code, int endPeriod, List<Long> element,
                                            BigDecimal[] end, int from, int to) {
        DynamicObject row = new DynamicObject(Meta.type(entity));
        for (int d = 0; d < DIMS.length; d++) {
            row.set(DIMS[d], key.get(d));
        }
        row.set("period", code);
        row.set("endperiod", endPeriod);
        row.set("costelement", element.get(0));
        row.set("costsubelement", element.get(1));
        for (int a = from; a < to; a++) {
            row.set(AMOUNT_COLUMNS[a], end[a]);
        }
        return row;
    }

    /** The ids of the periods whose code is among the codes. */
    private static List<Long> periodIdsOfCodes(Set<Integer> codes) {
        List<Long> ids = new ArrayList<>();
        for (Object[] r : Orm.query("bd_period", "id,periodyear,periodnumber", null, null, -1).rows) {
            if (codes.contains(((Number) r[1]).intValue() * 100 + ((Number) r[2]).intValue())) {
                ids.add((Long) r[0]);
            }
        }
        return ids;
    }

    // ------------------------------------------------------------ bill lines

    /** One booking of a bill entry: the quantity (element null) or the amounts of one cost sub-element. */
    private static final class Line {
        List<Object> key;
        Long periodId;
        List<Long> element;
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal qtyIn = BigDecimal.ZERO;
        BigDecimal act = BigDecimal.ZERO;
        BigDecimal actIn = BigDecimal.ZERO;
        BigDecimal std = BigDecimal.ZERO;
        BigDecimal diff = BigDecimal.ZERO;
        /** The difference by difference type (DIFF_TYPES), or null. */
        BigDecimal[] diffs;
    }

    /** The movement of one combination in one period; for the element amounts see ACT .. ACT_IN. */
    private static final class Movement {
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal qtyIn = BigDecimal.ZERO;
        final Map<List<Long>, BigDecimal[]> elements = new LinkedHashMap<>();

        BigDecimal[] element(List<Long> element) {
            return elements.computeIfAbsent(element, k -> zeros(ACT_IN + 1));
        }

        void add(Line line) {
            if (line.element == null) {
                qty = qty.add(line.qty);
                qtyIn = qtyIn.add(line.qtyIn);
                return;
            }
            BigDecimal[] e = element(line.element);
            e[ACT] = e[ACT].add(line.act);
            e[ACT_IN] = e[ACT_IN].add(line.actIn);
            e[STD] = e[STD].add(line.std);
            e[DIFF] = e[DIFF].add(line.diff);
            for (int t = 0; line.diffs != null && t < DIFF_TYPES.length; t++) {
                e[TYPES + t] = e[TYPES + t].add(line.diffs[t]);
            }
        }

        boolean isEmpty() {
            if (qty.signum() != 0 || qtyIn.signum() != 0) {
                return false;
            }
            for (BigDecimal[] e : elements.values()) {
                for (BigDecimal v : e) {
                    if (v.signum() != 0) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    private static Set<Long> periodIds(List<Line> lines) {
        Set<Long> ids = new HashSet<>();
        for (Line l : lines) {
            ids.add(l.periodId);
        }
        return ids;
    }

    /** The lines of the posted bills of a kind in the cost accounts and periods, and of the materials unless null. */
    private static List<Line> postedLines(String kind, Collection<?> accounts, Collection<Long> periodIds, Collection<?> materials) {
        QFilter f = new QFilter("costaccount", "in", accounts).and("period", "in", periodIds).and("billstatus", "=", "C");
        if (materials != null) {
            f.and(COST_RECORD.equals(kind) ? "entry.material" : "entryentity.material", "in", materials);
        }
        return lines(kind, f.toArray());
    }

    private static List<Line> lines(String kind, QFilter[] filters) {
        switch (kind) {
            case COST_RECORD:
                return costRecordLines(filters);
            case COST_ADJUST:
                return adjustLines(filters);
            default:
                return stdDiffLines(filters);
        }
    }

    private static String dimSelect(Set<String> headDims, String entry) {
        StringBuilder sb = new StringBuilder();
        for (String d : DIMS) {
            String path = headDims.contains(d) ? d : entry + "." + d;
            if ("currency".equals(d) && COST_RECORD_ENTRY.equals(entry)) {
                path = "localcurrency";
            }
            sb.append(path).append(" as ").append(d).append(',');
        }
        return sb.toString();
    }

    private static final String COST_RECORD_ENTRY = "entry";

    private static List<Line> costRecordLines(QFilter[] filters) {
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        all.add(new QFilter("issplitcreate", "=", Boolean.FALSE));
        List<Object> noBalanceBizTypes = new ArrayList<>();
        for (Object[] r : Orm.query("cal_commonsetting", "notupdbalbiztype as biztype", null, null, -1).rows) {
            if (r[0] != null && ((Number) r[0]).longValue() != 0L) {
                noBalanceBizTypes.add(r[0]);
            }
        }
        if (!noBalanceBizTypes.isEmpty()) {
            all.add(new QFilter("biztype", "not in", noBalanceBizTypes));
        }
        String select = dimSelect(RECORD_HEAD_DIMS, COST_RECORD_ENTRY)
                + "period as periodid,calbilltype,costaccount.enablestandardcost as enablestd,invscheme.isforwardamount as schemefwd,"
                + "entry.invtype.isforwardamount as typefwd,entry.id as entryid,entry.baseqty as baseqty,entry.signnum as signnum,"
                + "entry.standardcost as estd,entry.actualcost as eact,"
                + "entry.subentrycostelement.costelement as element,entry.subentrycostelement.costsubelement as subelement,"
                + "entry.subentrycostelement.sub_standardcost as sstd,entry.subentrycostelement.sub_actualcost as sact";
        Table t = Orm.query("cal_costrecord_subentity", select, all.toArray(new QFilter[0]), null, -1);
        int n = DIMS.length;
        List<Line> lines = new ArrayList<>();
        Set<Object> countedEntries = new HashSet<>();
        for (Object[] r : t.rows) {
            List<Object> key = key(r);
            Long periodId = (Long) r[n];
            boolean in = "IN".equalsIgnoreCase(String.valueOf(r[n + 1]).trim());
            boolean enableStd = Expr.truth(r[n + 2]);
            boolean forward = Expr.truth(r[n + 3]) && Expr.truth(r[n + 4]);
            int sign = signnum(r[n + 7]);
            BigDecimal direction = BigDecimal.valueOf(in ? sign : -sign);
            boolean typeD = isStandard(key);
            if (countedEntries.add(r[n + 5])) {
                Line q = new Line();
                q.key = key;
                q.periodId = periodId;
                q.qty = Expr.toDecimal(r[n + 6]).multiply(direction);
                q.qtyIn = in ? q.qty : BigDecimal.ZERO;
                lines.add(q);
            }
            Long element = toLong(r[n + 10]);
            Long subElement = toLong(r[n + 11]);
            BigDecimal std;
            BigDecimal act;
            if (subElement == 0L) {
                element = CalAppData.DEFAULT_ELEMENT;
                subElement = CalAppData.DEFAULT_SUBELEMENT;
                std = Expr.toDecimal(r[n + 8]);
                act = Expr.toDecimal(r[n + 9]);
            } else {
                std = Expr.toDecimal(r[n + 12]);
                act = Expr.toDecimal(r[n + 13]);
            }
            Line c = new Line();
            c.key = key;
            c.periodId = periodId;
            c.element = Arrays.asList(element, subElement);
            c.std = enableStd || typeD ? std.multiply(direction) : BigDecimal.ZERO;
            c.act = !typeD ? act.multiply(direction) : forward ? std.multiply(direction) : BigDecimal.ZERO;
            c.actIn = in ? c.act : BigDecimal.ZERO;
            lines.add(c);
        }
        return lines;
    }

    private static List<Line> adjustLines(QFilter[] filters) {
        String select = dimSelect(ADJUST_HEAD_DIMS, "entryentity")
                + "period as periodid,biztype,entryentity.id as entryid,entryentity.signnum as signnum,entryentity.adjustamt as eamt,"
                + "entryentity.subentryentity.costelement as element,entryentity.subentryentity.costsubelement as subelement,"
                + "entryentity.subentryentity.sub_adjustamt as samt";
        Table t = Orm.query("cal_costadjust_subentity", select, filters, null, -1);
        int n = DIMS.length;
        List<Line> lines = new ArrayList<>();
        for (Object[] r : t.rows) {
            Long subElement = toLong(r[n + 6]);
            boolean noDetail = subElement == 0L;
            lines.add(adjustLine(key(r), (Long) r[n], (String) r[n + 1], r[n + 3],
                    noDetail ? CalAppData.DEFAULT_ELEMENT : toLong(r[n + 5]), noDetail ? CalAppData.DEFAULT_SUBELEMENT : subElement,
                    Expr.toDecimal(noDetail ? r[n + 4] : r[n + 7])));
        }
        return lines;
    }

    /** Standard cost difference bills keep their sub-element rows as JSON, so they are read as objects. */
    private static List<Line> stdDiffLines(QFilter[] filters) {
        List<Line> lines = new ArrayList<>();
        for (DynamicObject bill : Orm.load("cal_stdcostdiffbill", filters)) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                List<Object> key = new ArrayList<>(DIMS.length);
                for (String d : DIMS) {
                    Object v = ADJUST_HEAD_DIMS.contains(d) ? bill.get(d) : entry.get(d);
                    key.add(normalize(d, v));
                }
                Long periodId = bill.getLong("period");
                String bizType = bill.getString("biztype");
                int from = lines.size();
                if (entry.getDynamicObjectCollection("subentryentity").isEmpty()) {
                    Line line = adjustLine(key, periodId, bizType, entry.get("signnum"), CalAppData.DEFAULT_ELEMENT,
                            CalAppData.DEFAULT_SUBELEMENT, entry.getBigDecimal("adjustamt"));
                    line.diffs = diffs(line, entry, "diff_", bizType, entry.get("signnum"));
                    lines.add(line);
                }
                for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
                    Line line = adjustLine(key, periodId, bizType, entry.get("signnum"), sub.getLong("costelement"),
                            sub.getLong("costsubelement"), sub.getBigDecimal("sub_adjustamt"));
                    line.diffs = diffs(line, sub, "ddiff_", bizType, entry.get("signnum"));
                    lines.add(line);
                }
                // a standard cost adjustment (create type G) moves the standard cost, not the difference
                if ("G".equals(String.valueOf(bill.get("createtype")).trim())) {
                    for (Line line : lines.subList(from, lines.size())) {
                        line.std = line.act;
                        line.diff = BigDecimal.ZERO;
                        line.diffs = null;
                    }
                }
            }
        }
        return lines;
    }

    private static Line adjustLine(List<Object> key, Long periodId, String bizType, Object signnum, Long element, Long subElement,
                                   BigDecimal amount) {
        Line c = new Line();
        c.key = key;
        c.periodId = periodId;
        c.element = Arrays.asList(element, subElement);
        c.act = amount.multiply(direction(bizType, signnum));
        // the cost difference is kept for standard cost (account type D) only
        c.diff = isStandard(key) ? c.act : BigDecimal.ZERO;
        c.actIn = isIn(bizType) ? c.act : BigDecimal.ZERO;
        return c;
    }

    private static boolean isIn(String bizType) {
        return "A".equals(bizType == null ? null : bizType.trim());
    }

    /** An adjustment moves in for business type A and out otherwise, signed by signnum. */
    private static BigDecimal direction(String bizType, Object signnum) {
        int sign = signnum(signnum);
        return BigDecimal.valueOf(isIn(bizType) ? sign : -sign);
    }

    /** The difference by type a line of a standard cost difference bill moves: the row's amounts prefix + type, at standard cost only. */
    private static BigDecimal[] diffs(Line line, DynamicObject row, String prefix, String bizType, Object signnum) {
        if (!isStandard(line.key)) {
            return null;
        }
        BigDecimal direction = direction(bizType, signnum);
        BigDecimal[] diffs = new BigDecimal[DIFF_TYPES.length];
        for (int t = 0; t < DIFF_TYPES.length; t++) {
            diffs[t] = row.getBigDecimal(prefix + DIFF_TYPES[t]).multiply(direction);
        }
        return diffs;
    }

    /** An unset sign (0) counts as 1. */
    private static int signnum(Object v) {
        int sign = v == null ? 0 : Expr.toDecimal(v).intValue();
        return sign == 0 ? 1 : sign;
    }

    /** The dimension values at the start of a row, made comparable: ids as longs, texts trimmed. */
    private static List<Object> key(Object[] r) {
        List<Object> key = new ArrayList<>(DIMS.length);
        for (int d = 0; d < DIMS.length; d++) {
            key.add(normalize(DIMS[d], r[d]));
        }
        return key;
    }

    private static Object normalize(String dim, Object v) {
        if (TEXT_DIMS.contains(dim)) {
            return v == null ? "" : v.toString().trim();
        }
        return toLong(v);
    }

    private static Long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : ((Number) Expr.convert(v, kd.bos.algo.DataType.LongType)).longValue();
    }
}
