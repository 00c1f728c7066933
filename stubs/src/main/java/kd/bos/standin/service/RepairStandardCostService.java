// Stand-in for the host API: the cal app's service that repairs standard costs before the difference allocation.
package kd.bos.standin.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.CalAppData;
import kd.bos.standin.Meta;
import kd.bos.standin.Orm;
import kd.bos.standin.Table;

/**
 * Standard cost entries (account type D) of a cost account's audited cost records of the period
 * must carry, per cost sub-element, their quantity times their unit standard cost. Where one does
 * not, the difference goes on a standard cost difference bill made for it (create type W, like the
 * difference allocation's own bills, which the allocation deletes before it runs again): on the in
 * side (business type A) for in-bound entries and on the out side (B) for out-bound ones, with the
 * entry's sign, so the actual cost the balance moves for the entry becomes its repaired standard
 * cost. The bills are audited and posted into the balance.
 * <p>
 * The repair covers the materials given (none: all) and, when key columns are given, only the
 * dimension combinations whose key is among them: the SHA-256 (Base64) of the values of the
 * dimensions (allDims, sorted by name) that make the key — calorg and costaccount from the call,
 * configuredcode, assist, tracknumber, project, lot, material and wbs from the entry — as the
 * difference allocation builds its key columns.
 */
public class RepairStandardCostService {
    private static final String DIFF_BILL = "cal_stdcostdiffbill";
    /** The bill type of standard cost difference bills made by the cal app. */
    private static final long DIFF_BILL_TYPE = 452682831861140480L;
    private static final Set<String> KEY_DIMS = new HashSet<>(Arrays.asList("configuredcode", "assist", "tracknumber", "project",
            "lot", "costaccount", "material", "calorg", "wbs"));
    /** Entry fields copied from the cost record entry to the bill entry. */
    private static final String[] ENTRY_DIMS = {"material", "mversion", "assist", "lot", "baseunit", "warehouse", "location", "invtype",
            "invstatus", "ownertype", "owner", "project", "tracknumber", "configuredcode", "calrange", "caldimension", "accounttype", "wbs",
            "stocktype", "productline", "ecostcenter", "requiretype", "profitcenter", "cprofitcenter"};

    public Set<Long> repairStandardCostCreateDiffBill(Long calOrgId, Long costAccountId, Long periodId, Long calRangeId,
                                                      Collection<?> materialIds, Collection<?> keyCols, String allDims) {
        Set<Long> billIds = new LinkedHashSet<>();
        QFilter filter = new QFilter("costaccount", "=", costAccountId).and("period", "=", periodId).and("billstatus", "=", "C");
        filter.and("entry.accounttype", "=", "D");
        if (materialIds != null && !materialIds.isEmpty()) {
            filter.and("entry.material", "in", materialIds);
        }
        if (calRangeId != null && calRangeId != 0L) {
            filter.and("entry.calrange", "=", calRangeId);
        }
        StringBuilder select = new StringBuilder("id,billno,calorg,localcurrency as currency,storageorgunit,calbilltype,entry.id as entryid,"
                + "entry.signnum as signnum,entry.seq as entryseq");
        for (String d : ENTRY_DIMS) {
            select.append(",entry.").append(d).append(" as ").append(d);
        }
        Table entries = Orm.query("cal_costrecord_subentity", select.toString(), filter.toArray(), "id", -1);
        if (entries.rows.isEmpty()) {
            return billIds;
        }
        List<String> names = Arrays.asList(entries.meta.getFieldNames());
        Set<String> keys = keyCols == null ? Collections.emptySet() : new HashSet<>();
        if (keyCols != null) {
            keyCols.forEach(k -> keys.add(String.valueOf(k)));
        }
        Map<Object, Object[]> entryRows = new LinkedHashMap<>();
        for (Object[] r : entries.rows) {
            if (keys.isEmpty() || keys.contains(keyCol(r, names, calOrgId, costAccountId, allDims))) {
                entryRows.put(r[names.indexOf("entryid")], r);
            }
        }
        if (entryRows.isEmpty()) {
            return billIds;
        }
        int precision = amountPrecision(costAccountId);
        // per in / out side: entry id -> sub-element {element, sub-element} -> difference
        Map<String, Map<Object, Map<List<Long>, BigDecimal>>> sides = new LinkedHashMap<>();
        for (Object[] d : Orm.query("cal_costrecord_detail", "entryid,costelement,costsubelement,baseqty,unitstandardcost,standardcost",
                new QFilter("entryid", "in", entryRows.keySet()).toArray(), "entryid", -1).rows) {
            BigDecimal unit = CalAppData.decimal(d[4]);
            if (unit.signum() == 0) {
                continue;
            }
            BigDecimal stored = CalAppData.decimal(d[5]);
            BigDecimal should = CalAppData.decimal(d[3]).multiply(unit).setScale(precision, RoundingMode.HALF_UP);
            BigDecimal difference = should.subtract(stored);
            if (difference.signum() == 0) {
                continue;
            }
            Object[] entry = entryRows.get(d[0]);
            String side = "IN".equalsIgnoreCase(String.valueOf(entry[names.indexOf("calbilltype")]).trim()) ? "A" : "B";
            sides.computeIfAbsent(side, k -> new LinkedHashMap<>()).computeIfAbsent(d[0], k -> new LinkedHashMap<>())
                    .merge(Arrays.asList((Long) d[1], (Long) d[2]), difference, BigDecimal::add);
        }
        Date[] dates = CalAppData.periodDates(periodId);
        Date now = new Date();
        Date bookDate = dates != null && now.after(dates[1]) ? dates[1] : now;
        for (Map.Entry<String, Map<Object, Map<List<Long>, BigDecimal>>> side : sides.entrySet()) {
            Object[] first = entryRows.get(side.getValue().keySet().iterator().next());
            DynamicObject bill = new DynamicObject(Meta.type(DIFF_BILL));
            bill.set("calorg", calOrgId != null ? calOrgId : first[names.indexOf("calorg")]);
            bill.set("costaccount", costAccountId);
            bill.set("currency", first[names.indexOf("currency")]);
            bill.set("period", periodId);
            bill.set("bookdate", bookDate);
            bill.set("bizdate", bookDate);
            bill.set("billstatus", "C");
            bill.set("biztype", side.getKey());
            bill.set("createtype", "W");
            bill.set("isupdatecost", true);
            bill.set("srcsys", "A");
            bill.set("calstatus", "A");
            bill.set("billtype", DIFF_BILL_TYPE);
            bill.set("createtime", now);
            bill.set("auditdate", now);
            DynamicObjectCollection billEntries = bill.getDynamicObjectCollection("entryentity");
            for (Map.Entry<Object, Map<List<Long>, BigDecimal>> e : side.getValue().entrySet()) {
                Object[] r = entryRows.get(e.getKey());
                DynamicObject entry = billEntries.addNew();
                entry.set("storageorgunit", r[names.indexOf("storageorgunit")]);
                for (String dim : ENTRY_DIMS) {
                    entry.set(dim, r[names.indexOf(dim)]);
                }
                entry.set("queuetype", "A".equals(side.getKey()) ? "0" : "1");
                entry.set("signnum", r[names.indexOf("signnum")]);
                entry.set("entrystatus", "C");
                entry.set("ecalstatus", "A");
                entry.set("invbillid", r[names.indexOf("id")]);
                entry.set("invbillentryid", e.getKey());
                entry.set("invbillnum", r[names.indexOf("billno")]);
                entry.set("inventryseq", r[names.indexOf("entryseq")]);
                entry.set("invbizentityobject", "cal_costrecord_subentity");
                BigDecimal total = BigDecimal.ZERO;
                for (Map.Entry<List<Long>, BigDecimal> sub : e.getValue().entrySet()) {
                    DynamicObject subEntry = entry.getDynamicObjectCollection("subentryentity").addNew();
                    subEntry.set("sub_material", r[names.indexOf("material")]);
                    subEntry.set("costelement", sub.getKey().get(0));
                    subEntry.set("costsubelement", sub.getKey().get(1));
                    subEntry.set("sub_currency", first[names.indexOf("currency")]);
                    subEntry.set("sub_adjustamt", sub.getValue());
                    total = total.add(sub.getValue());
                }
                entry.set("adjustamt", total);
            }
            bill.set("billno", CodeRuleServiceHelper.getNumber(DIFF_BILL, bill, String.valueOf(bill.getLong("calorg"))));
            Orm.save(new DynamicObject[]{bill});
            billIds.add((Long) bill.getPkValue());
        }
        if (!billIds.isEmpty()) {
            OperationServiceHelper.executeOperate("updatebal", DIFF_BILL, billIds.toArray(), OperateOption.create());
        }
        return billIds;
    }

    /** The key column of an entry's dimension combination, as the difference allocation builds it. */
    private static String keyCol(Object[] r, List<String> names, Long calOrgId, Long costAccountId, String allDims) {
        List<String> dims = new ArrayList<>();
        if (allDims != null) {
            for (String d : allDims.split(",")) {
                if (!d.trim().isEmpty()) {
                    dims.add(d.trim());
                }
            }
        }
        Collections.sort(dims);
        StringBuilder sb = new StringBuilder();
        for (String d : dims) {
            if ("calorg".equals(d)) {
                sb.append(calOrgId);
            } else if ("costaccount".equals(d)) {
                sb.append(costAccountId);
            } else if (KEY_DIMS.contains(d)) {
                int i = names.indexOf(d);
                sb.append(i < 0 ? null : r[i]);
            }
        }
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int amountPrecision(Long costAccountId) {
        Table t = Orm.query("cal_bd_costaccount", "calpolicy.currency.amtprecision as amtprecision",
                new QFilter("id", "=", costAccountId).toArray(), null, 1);
        return t.rows.isEmpty() || t.rows.get(0)[0] == null ? 2 : ((Number) t.rows.get(0)[0]).intValue();
    }
}
