// Stand-in for the host API: the cal app's service that makes adjustment bills for anomalous end-of-period balances.
package kd.bos.standin.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.CalAppData;
import kd.bos.standin.Meta;
import kd.bos.standin.Orm;
import kd.bos.standin.Table;

/**
 * Looks at the balance (cal_bal) of a cost account at the end of a period and clears the anomalies
 * asked for (exptype, comma separated) with one difference adjustment bill (cost adjustment bill,
 * create type N), which is audited and so posted into the balance:
 * <ul>
 * <li>B: a dimension combination whose end quantity and end cost are both 0 while its element rows
 * hold costs of both signs: each element row's cost is cleared;</li>
 * <li>D: an element row whose end quantity is 0 but whose end cost is not: its cost is cleared;</li>
 * <li>E: an element row whose end unit actual cost is negative: its cost is cleared.</li>
 * </ul>
 * The balance looked at can be narrowed by calculation ranges, materials and a balance filter. The
 * bill adjusts on the side the business type says (A in, otherwise out), so a cost c is cleared by
 * an out adjustment of c or an in adjustment of -c. The result lists the bill made
 * ("costAdjustBillIds") and its number of entries ("adjustEntryCount").
 */
public class CalExceCostSummaryService {
    private static final String BALANCE = "cal_bal";
    private static final String ADJUST_BILL = "cal_costadjust_subentity";
    private static final String[] HEAD_DIMS = {"calorg", "costaccount", "currency"};
    private static final String[] ENTRY_DIMS = {"storageorgunit", "material", "mversion", "assist", "lot", "baseunit", "warehouse",
            "location", "invtype", "invstatus", "ownertype", "owner", "project", "tracknumber", "configuredcode", "calrange",
            "caldimension", "accounttype", "wbs", "stocktype", "productline", "ecostcenter", "requiretype", "profitcenter",
            "cprofitcenter"};

    public Map<String, Object> doService(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        List<Long> billIds = new ArrayList<>();
        result.put("costAdjustBillIds", billIds);
        result.put("adjustEntryCount", 0);
        Set<String> types = new HashSet<>();
        Object exptype = params.get("exptype");
        if (exptype != null) {
            for (String t : exptype.toString().split(",")) {
                if (!t.trim().isEmpty()) {
                    types.add(t.trim());
                }
            }
        }
        if (types.isEmpty()) {
            return result;
        }
        Long costAccountId = toLong(params.get("costAccountId"));
        Long periodId = toLong(params.get("periodId"));
        int period = params.get("periodYear") != null && params.get("periodNumber") != null
                ? toInt(params.get("periodYear")) * 100 + toInt(params.get("periodNumber")) : CalAppData.periodCode(periodId);
        int precision = params.get("amtprecision") == null ? 2 : toInt(params.get("amtprecision"));

        QFilter filter = new QFilter("costaccount", "=", costAccountId).and("period", "<=", period).and("endperiod", ">", period);
        if (params.get("calRangeIds") instanceof Collection && !((Collection<?>) params.get("calRangeIds")).isEmpty()) {
            filter.and("calrange", "in", params.get("calRangeIds"));
        }
        if (params.get("materialIds") instanceof Collection && !((Collection<?>) params.get("materialIds")).isEmpty()) {
            filter.and("material", "in", params.get("materialIds"));
        }
        if (params.get("balanceFilter") instanceof QFilter) {
            filter.and((QFilter) params.get("balanceFilter"));
        }
        List<String> dims = new ArrayList<>(Arrays.asList(HEAD_DIMS));
        dims.addAll(Arrays.asList(ENTRY_DIMS));
        String select = String.join(",", dims) + ",costelement,costsubelement,baseqty_bal,actualcost_bal";
        Table t = Orm.query(BALANCE, select, filter.toArray(), "id", -1);
        int n = dims.size();
        boolean compressed = CalAppData.isOn("cal_bal_data_compression");
        Map<List<Object>, List<Object[]>> combinations = new LinkedHashMap<>();
        for (Object[] r : t.rows) {
            combinations.computeIfAbsent(new ArrayList<>(Arrays.asList(r).subList(0, n)), k -> new ArrayList<>()).add(r);
        }

        // combination -> element rows to clear
        Map<List<Object>, List<Object[]>> clear = new LinkedHashMap<>();
        for (Map.Entry<List<Object>, List<Object[]>> c : combinations.entrySet()) {
            BigDecimal qty = null;
            BigDecimal cost = BigDecimal.ZERO;
            boolean positive = false;
            boolean negative = false;
            for (Object[] r : c.getValue()) {
                BigDecimal rowQty = CalAppData.decimal(r[n + 2]);
                qty = qty == null ? rowQty : compressed ? qty.add(rowQty) : qty;
                BigDecimal rowCost = CalAppData.decimal(r[n + 3]);
                cost = cost.add(rowCost);
                positive |= rowCost.signum() > 0;
                negative |= rowCost.signum() < 0;
            }
            qty = qty == null ? BigDecimal.ZERO : qty;
            List<Object[]> rows = new ArrayList<>();
            for (Object[] r : c.getValue()) {
                BigDecimal rowCost = CalAppData.decimal(r[n + 3]);
                if (rowCost.signum() == 0) {
                    continue;
                }
                boolean b = types.contains("B") && qty.signum() == 0 && cost.signum() == 0 && positive && negative;
                boolean d = types.contains("D") && qty.signum() == 0;
                boolean e = types.contains("E") && qty.signum() != 0 && rowCost.signum() != qty.signum();
                if (b || d || e) {
                    rows.add(r);
                }
            }
            if (!rows.isEmpty()) {
                clear.put(c.getKey(), rows);
            }
        }
        if (clear.isEmpty()) {
            return result;
        }

        String bizType = params.get("bizType") == null ? "B" : params.get("bizType").toString().trim();
        boolean inSide = "A".equals(bizType);
        Long billType = params.get("billType") == null ? 0L : Long.valueOf(params.get("billType").toString().trim());
        Long currencyId = params.get("currencyId") == null ? null : toLong(params.get("currencyId"));
        Long userId = params.get("userId") == null ? 0L : toLong(params.get("userId"));
        Date[] dates = CalAppData.periodDates(periodId);
        Date now = new Date();
        Date bookDate = dates != null && now.after(dates[1]) ? dates[1] : now;

        DynamicObject bill = new DynamicObject(Meta.type(ADJUST_BILL));
        List<Object> firstKey = clear.keySet().iterator().next();
        bill.set("calorg", params.get("calOrgId") != null ? toLong(params.get("calOrgId")) : firstKey.get(0));
        bill.set("costaccount", costAccountId);
        bill.set("period", periodId);
        bill.set("currency", currencyId != null && currencyId != 0L ? currencyId : firstKey.get(2));
        bill.set("bizdate", bookDate);
        bill.set("bookdate", bookDate);
        bill.set("biztype", bizType);
        bill.set("billtype", billType);
        bill.set("createtype", "N");
        bill.set("cstype", "bd_customer");
        bill.set("billstatus", "B");
        bill.set("creator", userId);
        bill.set("modifier", userId);
        bill.set("createtime", now);
        bill.set("modifytime", now);
        int entries = 0;
        for (Map.Entry<List<Object>, List<Object[]>> c : clear.entrySet()) {
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            for (int i = 0; i < ENTRY_DIMS.length; i++) {
                entry.set(ENTRY_DIMS[i], c.getKey().get(HEAD_DIMS.length + i));
            }
            entry.set("invbilltype", billType);
            entry.set("queuetype", inSide ? "0" : "1");
            entry.set("signnum", 1);
            entry.set("entrystatus", "C");
            BigDecimal total = BigDecimal.ZERO;
            for (Object[] r : c.getValue()) {
                BigDecimal amount = CalAppData.decimal(r[n + 3]).setScale(precision, RoundingMode.HALF_UP);
                if (inSide) {
                    amount = amount.negate();
                }
                DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").addNew();
                sub.set("sub_material", c.getKey().get(dims.indexOf("material")));
                sub.set("costelement", r[n]);
                sub.set("costsubelement", r[n + 1]);
                sub.set("sub_currency", bill.get("currency"));
                sub.set("sub_adjustamt", amount);
                total = total.add(amount);
            }
            entry.set("adjustamt", total);
            entries++;
        }
        bill.set("billno", CodeRuleServiceHelper.getNumber(ADJUST_BILL, bill, String.valueOf(bill.getLong("calorg"))));
        Orm.save(new DynamicObject[]{bill});
        OperationResult audit = OperationServiceHelper.executeOperate("audit", ADJUST_BILL, new Object[]{bill.getPkValue()}, OperateOption.create());
        if (!audit.isSuccess()) {
            throw new IllegalStateException("the adjustment bill " + bill.getString("billno") + " could not be audited: "
                    + audit.getAllErrorOrValidateInfo());
        }
        billIds.add((Long) bill.getPkValue());
        result.put("adjustEntryCount", entries);
        return result;
    }

    private static Long toLong(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    private static int toInt(Object v) {
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }
}
