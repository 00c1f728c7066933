// Stand-in for the host API: the cal app's service for group standard cost difference bills (cal_costdiffgroupbill).
package kd.bos.standin.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.standin.Meta;
import kd.bos.standin.Orm;
import kd.bos.standin.Store;

/**
 * Standard cost difference bills are gathered into group bills: one audited group bill per cost
 * account and book date, whose amount is the sum of the entries it gathers; each gathered entry
 * points to its group bill (groupdiffbillid). A group bill has a voucher when one of its difference
 * bills has.
 */
public class CalGroupDiffBillService {
    private static final String GROUP_BILL = "cal_costdiffgroupbill";
    private static final String DIFF_BILL = "cal_stdcostdiffbill";

    /**
     * Gathers the difference bills under "diffbillid" whose entries are in no group bill yet.
     *
     * @return the ids of the group bills made
     */
    public Set<Long> createDiffGroupBill(Map<String, ? extends Collection<?>> diffBillIds) {
        Set<Long> made = new HashSet<>();
        Collection<?> ids = diffBillIds == null ? null : diffBillIds.get("diffbillid");
        if (ids == null || ids.isEmpty()) {
            return made;
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : Orm.query(DIFF_BILL, "costaccount,bookdate,entryentity.id as entryid,entryentity.adjustamt as adjustamt,"
                + "entryentity.groupdiffbillid as groupid", new QFilter("id", "in", ids).toArray(), "id", -1).rows) {
            if (r[2] == null || r[4] != null && ((Number) r[4]).longValue() != 0L) {
                continue;
            }
            Date day = r[1] == null ? null : dayOf((Date) r[1]);
            List<Object> key = new ArrayList<>();
            key.add(r[0]);
            key.add(day);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        for (Map.Entry<List<Object>, List<Object[]>> g : groups.entrySet()) {
            DynamicObject bill = new DynamicObject(Meta.type(GROUP_BILL));
            BigDecimal amount = BigDecimal.ZERO;
            for (Object[] r : g.getValue()) {
                amount = amount.add(r[3] == null ? BigDecimal.ZERO : (BigDecimal) r[3]);
            }
            bill.set("costaccount", g.getKey().get(0));
            bill.set("bookdate", g.getKey().get(1));
            bill.set("adjustamt", amount);
            bill.set("billstatus", "C");
            bill.set("billno", CodeRuleServiceHelper.getNumber(GROUP_BILL, bill, null));
            Orm.save(new DynamicObject[]{bill});
            Long groupId = (Long) bill.getPkValue();
            made.add(groupId);
            List<Object[]> params = new ArrayList<>();
            for (Object[] r : g.getValue()) {
                params.add(new Object[]{groupId, r[2]});
            }
            Store.executeBatch("UPDATE t_cal_stdcostdiffentry SET fgroupdiffbillid = ? WHERE fentryid = ?", params);
        }
        return made;
    }

    /**
     * Deletes the group bills that have no voucher and frees their difference bills.
     *
     * @param groupBillIds       the group bills
     * @param diffBillGroupBills difference bill id to the group bills of its entries
     * @return "hasvoucherdiffbill": the difference bills in a group bill with a voucher, which stay;
     * "deletedgroupbill": the group bills deleted
     */
    public Map<String, Set<Long>> DeleteSingleDimDiffGroupBill(Collection<?> groupBillIds, Map<?, ? extends Collection<?>> diffBillGroupBills) {
        Map<String, Set<Long>> result = new HashMap<>();
        Set<Long> hasVoucher = new HashSet<>();
        Set<Long> deleted = new HashSet<>();
        result.put("hasvoucherdiffbill", hasVoucher);
        result.put("deletedgroupbill", deleted);
        if (groupBillIds == null || groupBillIds.isEmpty()) {
            return result;
        }
        Set<Long> groups = new HashSet<>();
        for (Object id : groupBillIds) {
            if (id != null && ((Number) id).longValue() != 0L) {
                groups.add(((Number) id).longValue());
            }
        }
        // group bills with a voucher: one of their difference bills has one
        Set<Long> voucherGroups = new HashSet<>();
        for (Object[] r : Orm.query(DIFF_BILL, "entryentity.groupdiffbillid as groupid,isvoucher",
                new QFilter("entryentity.groupdiffbillid", "in", groups).toArray(), null, -1).rows) {
            if (Boolean.TRUE.equals(r[1]) || r[1] != null && "1".equals(r[1].toString())) {
                voucherGroups.add((Long) r[0]);
            }
        }
        if (diffBillGroupBills != null) {
            for (Map.Entry<?, ? extends Collection<?>> e : diffBillGroupBills.entrySet()) {
                for (Object g : e.getValue()) {
                    if (g != null && voucherGroups.contains(((Number) g).longValue())) {
                        hasVoucher.add(((Number) e.getKey()).longValue());
                    }
                }
            }
        }
        for (Long group : groups) {
            if (voucherGroups.contains(group)) {
                continue;
            }
            Store.execute("UPDATE t_cal_stdcostdiffentry SET fgroupdiffbillid = 0 WHERE fgroupdiffbillid = ?", new Object[]{group});
            Orm.delete(GROUP_BILL, new Object[]{group});
            deleted.add(group);
        }
        return result;
    }

    private static Date dayOf(Date date) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
