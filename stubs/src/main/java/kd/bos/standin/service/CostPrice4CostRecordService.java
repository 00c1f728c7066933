// Stand-in for the host API: the cal app's service that sets the cost of cost records from cost prices.
package kd.bos.standin.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Balances;
import kd.bos.standin.CalAppData;
import kd.bos.standin.Meta;
import kd.bos.standin.Orm;
import kd.bos.standin.Store;
import kd.bos.standin.Table;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.helper.CostPrice4CalxHelper;

/**
 * Prices the cost records of a price object and writes the price into them. For the rework price
 * object (K), these are the audited rework entries (entry.isrework) of each cost account's current
 * period, of the materials given for the account (none: all). Each is priced by the price schemes
 * of the object, with the same cost price lookup as the calculation's
 * ({@link CostPrice4CalxHelper}); a priced entry gets the unit cost of each cost sub-element (a
 * price without sub-elements goes to the default material sub-element), its cost (quantity times
 * unit cost, in the account's amount precision), the price object as its cost price source, and
 * is posted into the balance again. The result maps each entry to its unit cost, or to the reason
 * it got no price.
 */
public class CostPrice4CostRecordService {
    private static final String COST_RECORD = "cal_costrecord_subentity";
    private static final String REWORK = "K";

    public Map<Object, Object> updateCostFromCostPrice(Map<?, ? extends Collection<?>> costAccountMaterials, Map<String, Object> commonParam) {
        Map<Object, Object> result = new LinkedHashMap<>();
        String priceObject = commonParam == null || commonParam.get("priceobject") == null ? null : commonParam.get("priceobject").toString();
        if (!REWORK.equals(priceObject)) {
            throw new IllegalArgumentException("cost records of price object " + priceObject + " are not priced by this service");
        }
        if (costAccountMaterials == null) {
            return result;
        }
        CostPrice4CalxHelper helper = null;
        Set<Object> priced = new LinkedHashSet<>();
        for (Map.Entry<?, ? extends Collection<?>> e : costAccountMaterials.entrySet()) {
            Long costAccountId = Long.valueOf(e.getKey().toString());
            Long periodId = CalAppData.currentPeriod(costAccountId);
            if (periodId == null) {
                continue;
            }
            QFilter filter = new QFilter("costaccount", "=", costAccountId).and("period", "=", periodId).and("billstatus", "=", "C");
            filter.and("entry.isrework", "=", Boolean.TRUE);
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                filter.and("entry.material", "in", e.getValue());
            }
            Table entries = Orm.query(COST_RECORD, "id,entry.id as entryid,entry.baseqty as baseqty,entry.material as material,"
                    + "entry.baseunit as baseunit,localcurrency,costaccount.calpolicy.currency.amtprecision as amtprecision",
                    filter.toArray(), "id", -1);
            for (Object[] r : entries.rows) {
                if (helper == null) {
                    helper = new CostPrice4CalxHelper();
                }
                CostPriceResultInfo price = helper.getPriceFromEntryId(COST_RECORD, (Long) r[0], (Long) r[1], priceObject,
                        false, false, false, false);
                if (price == null || !price.isSuccess()) {
                    result.put(r[1], price == null ? "no price" : price.getErrMsg());
                    continue;
                }
                Map<Long, BigDecimal> units = new LinkedHashMap<>();
                if (price.isDetail() && price.getCostSubElementUnitcostMap() != null && !price.getCostSubElementUnitcostMap().isEmpty()) {
                    units.putAll(price.getCostSubElementUnitcostMap());
                } else {
                    units.put(CalAppData.DEFAULT_SUBELEMENT, price.getTotalUnitCost() == null ? BigDecimal.ZERO : price.getTotalUnitCost());
                }
                int precision = r[6] == null ? 2 : ((Number) r[6]).intValue();
                result.put(r[1], write(r, units, precision, priceObject));
                priced.add(r[0]);
            }
        }
        if (!priced.isEmpty()) {
            Balances.post(COST_RECORD, priced, null);
        }
        return result;
    }

    /** Writes the unit costs into the entry's sub-element rows and the entry; returns the entry's unit cost. */
    private static BigDecimal write(Object[] r, Map<Long, BigDecimal> units, int precision, String priceObject) {
        Long entryId = (Long) r[1];
        BigDecimal qty = r[2] == null ? BigDecimal.ZERO : (BigDecimal) r[2];
        Map<Long, Long> rows = new HashMap<>();
        for (Object[] d : Orm.query("cal_costrecord_detail", "id,costsubelement", new QFilter("entryid", "=", entryId).toArray(), null, -1).rows) {
            rows.put((Long) d[1], (Long) d[0]);
        }
        BigDecimal unitTotal = BigDecimal.ZERO;
        BigDecimal costTotal = BigDecimal.ZERO;
        List<DynamicObject> added = new ArrayList<>();
        for (Map.Entry<Long, BigDecimal> u : units.entrySet()) {
            BigDecimal unit = u.getValue() == null ? BigDecimal.ZERO : u.getValue();
            BigDecimal cost = qty.multiply(unit).setScale(precision, RoundingMode.HALF_UP);
            unitTotal = unitTotal.add(unit);
            costTotal = costTotal.add(cost);
            Long rowId = rows.remove(u.getKey());
            if (rowId != null) {
                Store.execute("UPDATE t_cal_costrecord_detail SET funitactualcost = ?, factualcost = ? WHERE fdetailid = ?",
                        new Object[]{unit, cost, rowId});
            } else {
                DynamicObject detail = new DynamicObject(Meta.type("cal_costrecord_detail"));
                detail.set("entryid", entryId);
                detail.set("material", r[3]);
                detail.set("baseunit", r[4]);
                detail.set("currency", r[5]);
                detail.set("costelement", elementOf(u.getKey()));
                detail.set("costsubelement", u.getKey());
                detail.set("baseqty", qty);
                detail.set("unitactualcost", unit);
                detail.set("actualcost", cost);
                added.add(detail);
            }
        }
        // sub-elements the price does not name carry no cost any more
        for (Long rowId : rows.values()) {
            Store.execute("UPDATE t_cal_costrecord_detail SET funitactualcost = 0, factualcost = 0 WHERE fdetailid = ?", new Object[]{rowId});
        }
        if (!added.isEmpty()) {
            Orm.save(added.toArray(new DynamicObject[0]));
        }
        Store.execute("UPDATE t_cal_calcostrecordentry SET funitactualcost = ?, factualcost = ?, fcostpricesource = ? WHERE fentryid = ?",
                new Object[]{unitTotal, costTotal, priceObject, entryId});
        Store.execute("UPDATE t_cal_calcostrecord SET fcostupdatetime = ? WHERE fid = ?", new Object[]{new Date(), r[0]});
        return unitTotal;
    }

    private static Long elementOf(Long subElement) {
        if (subElement == CalAppData.DEFAULT_SUBELEMENT) {
            return CalAppData.DEFAULT_ELEMENT;
        }
        Table t = Orm.query("cad_elementdetail", "element", new QFilter("subelement", "=", subElement).toArray(), null, 1);
        return t.rows.isEmpty() ? 0L : (Long) t.rows.get(0)[0];
    }
}
