/*
 * Runs a standard-cost out calculation against the j3-standardcost demo data, either from the
 * calculate-out form or as a group cost task sent straight to CalculateOutTask. It then checks two
 * things: the actual cost of cost-record entries, split over the two cost sub-elements S01 and
 * S02, and the audited difference bills the run created. Every test reloads the demo data first,
 * so no test sees another's results. Both run helpers end with JobClient.runPending, so the
 * calculation has finished before any assertion reads the store. Costs and bill amounts are
 * rendered as "total = S01 + S02" strings, so one equality compares all three figures.
 */
package kd.fi.calx.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.standin.FormHost;
import kd.bos.standin.Orm;
import kd.bos.standin.Store;
import kd.fi.calx.DemoStore;
import kd.fi.calx.algox.CalCulateOutParams;

/**
 * Job J3: out-cost calculation at standard cost, started from the calculate-out form (and, for the
 * group cost account, as the calculation task of a group cost run).
 */
class StandardCostJobTest {

    private static final long S01 = 773175233367685120L;
    private static final long S02 = 43101L;

    /**
     * Picks the cost account in row 0 and triggers distributcal. runPending then runs whatever job
     * the operation queued, so the costs are written before the caller reads them.
     */
    private static void calculateFromForm(long costAccountId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cal_out_calculate");
        FormHost form = FormHost.open(p, new CalculateOutCostPlugin());
        form.userSetValue("costaccount", costAccountId, 0);
        form.userOperate("distributcal");
        JobClient.runPending();
    }

    /** The calculation task 9001 of the demo data run for the group cost account with calGroupAcct on. */
    private static void calculateGroupCostRun() throws Exception {
        // All three running modes are 0 and calGroupAcct is true. The single entry names cost
        // account 1002, the account the second test first calculates from the form.
        CalCulateOutParams param = new CalCulateOutParams();
        param.setWeightavgRunningMode(0);
        param.setSppriceRunningMode(0);
        param.setFifoPeriodRunningMode(0);
        param.setCalGroupAcct(true);
        param.addEntry(1002L, 3002L, null);
        Map<String, Object> params = new HashMap<>();
        params.put("taskid", "9001");
        params.put("calnumber", "9001");
        // The parameters travel as a JSON string under "param", next to task id and calculation
        // number 9001. That is the task the first test leaves out with fid <> 9001.
        params.put("param", JSONUtils.toString(param));
        JobInfo job = new JobInfo();
        job.setTaskClassname(CalculateOutTask.class.getName());
        job.setParams(params);
        // The job goes straight to CalculateOutTask without the form. runPending runs it before
        // this method returns.
        JobClient.dispatch(job);
        JobClient.runPending();
    }

    /** The entry's actual cost, then its S01 and S02 actual costs. */
    private static String costs(long entryId) {
        // The total comes from the record entry table. It is null when the entry has no row, and
        // plain renders null as "-".
        BigDecimal total = Store.query("SELECT factualcost FROM t_cal_calcostrecordentry WHERE fentryid = ?",
                new Object[]{entryId}, rs -> rs.next() ? rs.getBigDecimal(1) : null);
        // Collects every sub-element row of the entry, keyed by sub-element id. Sub-elements other
        // than S01 and S02 are read but never shown.
        Map<Long, BigDecimal> details = Store.query("SELECT fcostsubelementid, factualcost FROM t_cal_costrecord_detail WHERE fentryid = ?",
                new Object[]{entryId}, rs -> {
                    Map<Long, BigDecimal> m = new HashMap<>();
                    while (rs.next()) {
                        m.put(rs.getLong(1), rs.getBigDecimal(2));
                    }
                    return m;
                });
        // Example: a total of 20.00 with S01 16 and S02 4 gives "20 = 16 + 4"; a missing
        // sub-element row shows as "-".
        return plain(total) + " = " + plain(details.get(S01)) + " + " + plain(details.get(S02));
    }

    /** The difference bills the calculation made (created from bill groups, F), audited: cost record entry -> amounts. */
    private static Map<Long, String> differenceBills() {
        // A TreeMap keeps the entries in record-entry-id order, so a failure message lists them in
        // that order. Equality with map(...) depends only on content.
        Map<Long, String> bills = new TreeMap<>();
        // Every loaded bill must be in status C. An unaudited bill therefore fails inside this
        // helper rather than in the caller's comparison.
        for (DynamicObject bill : Orm.load("cal_stdcostdiffbill", new QFilter("createtype", "=", "F").toArray())) {
            assertEquals("C", bill.getString("billstatus"));
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                Map<Long, BigDecimal> sub = new HashMap<>();
                for (DynamicObject detail : entry.getDynamicObjectCollection("subentryentity")) {
                    sub.put(detail.getLong("costsubelement_id"), detail.getBigDecimal("sub_adjustamt"));
                }
                // Keyed by invbillentryid. A second bill entry for the same record entry would
                // overwrite the first in this map.
                bills.put(entry.getLong("invbillentryid"), plain(entry.getBigDecimal("adjustamt")) + " = "
                        + plain(sub.get(S01)) + " + " + plain(sub.get(S02)));
            }
        }
        return bills;
    }

    private static String plain(BigDecimal v) {
        // stripTrailingZeros followed by toPlainString prints 20.00 and 2E+1 both as 20, so the
        // scale of stored amounts never breaks the string comparison.
        return v == null ? "-" : v.stripTrailingZeros().toPlainString();
    }

    /**
     * Expects alternating key/value arguments. Keys must be Long (11003L), or the cast throws; an
     * odd number of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Map<Long, String> map(Object... keysAndValues) {
        Map<Long, String> m = new TreeMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((Long) keysAndValues[i], (String) keysAndValues[i + 1]);
        }
        return m;
    }

    @Test
    void distributcalCostsTheAssemblyProductsAndBooksTheirDifferencesToStandard() throws Exception {
        DemoStore.load("j3-standardcost");
        calculateFromForm(1001L);

        // The products take the cost of the components issued for them: IN-002 2 x M2, IN-003 3 x M2.
        assertEquals("20 = 16 + 4", costs(11003));
        assertEquals("30 = 24 + 6", costs(11005));
        // The issues and the receipt keep the costs they are booked at.
        assertEquals("20 = 16 + 4", costs(11002));
        assertEquals("30 = 24 + 6", costs(11004));
        assertEquals("24 = 18 + 6", costs(11006));
        assertEquals("104 = 83 + 21", costs(11001));
        // IN-002 against its standard 24 = 18 + 6; IN-003's 30 - 24 was booked by SCD-001 already.
        assertEquals(map(11003L, "-4 = -2 + -2"), differenceBills());
        // Every calculation task except the group cost task 9001 should end in status A. Only the
        // first row returned is checked.
        assertEquals("A", Store.query("SELECT fstatus FROM t_cal_task WHERE fid <> 9001", null, rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void aGroupCostAccountIsCostedByTheGroupCostRunOnly() throws Exception {
        DemoStore.load("j3-standardcost");
        // From the form (calGroupAcct off) standard cost leaves the rows of a group cost account alone.
        calculateFromForm(1002L);
        assertEquals("24 = 18 + 6", costs(11102));

        calculateGroupCostRun();
        // The group cost run costs the product with its components' cost and makes no difference bills.
        assertEquals("20 = 16 + 4", costs(11102));
        // map() with no arguments is an empty TreeMap. The group run must therefore leave no
        // F-created bill at all, and the earlier form run must not have created one either.
        assertEquals(map(), differenceBills());
    }

    @Test
    void anAdjustmentNotAuditedDoesNotCountAsOldCost() throws Exception {
        DemoStore.load("j3-standardcost");
        // Moving adjustment 5001 to status B means it no longer counts as old cost, so 11005's
        // full difference is booked. Against its standard 24 = 18 + 6: S01 24 - 18 = 6, and S02 6
        // - 6 = 0, which gets no detail row and shows as "-".
        Store.execute("UPDATE t_cal_stdcostdiff SET fbillstatus = 'B' WHERE fid = 5001", null);
        calculateFromForm(1001L);
        assertEquals(map(11003L, "-4 = -2 + -2", 11005L, "6 = 6 + -"), differenceBills());
    }

    @Test
    void aProductWhoseComponentsAreNotSettledKeepsItsBookedCost() throws Exception {
        DemoStore.load("j3-standardcost");
        // OUT-002 not posted: standard cost does not settle a source itself, so IN-003's group stays open.
        Store.execute("UPDATE t_cal_calcostrecord SET fisvoucher = '0' WHERE fid = 10004", null);
        calculateFromForm(1001L);
        // With its components not settled, the product keeps its booked cost instead of taking 30
        // = 24 + 6 from its components.
        assertEquals("24 = 18 + 6", costs(11005));
        // Its booked 24 against standard 24 plus SCD-001's 6.
        assertEquals(map(11003L, "-4 = -2 + -2", 11005L, "-6 = -6 + -"), differenceBills());
    }
}
