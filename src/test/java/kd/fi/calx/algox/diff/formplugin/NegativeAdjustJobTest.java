/*
 * Tests the negative unit price adjustment form after a difference allocation has left material
 * 7001's last piece at a negative actual cost. Each test first calls allocated, which reloads the
 * demo data and runs DiffAllocNewTask through JobClient. It then opens cal_negativeadjust with
 * NegativeAdjustPlugin, sets org, cost account and any materials, and clicks OK. Results are read
 * back from the standard cost difference bills carrying the adjustment's remark and from the
 * period 202501 balances in t_cal_bal.
 */
package kd.fi.calx.algox.diff.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.standin.FormHost;
import kd.bos.standin.Store;
import kd.fi.calx.DemoStore;
import kd.fi.calx.algox.diff.DiffAllocNewTask;

/**
 * Job J14, negative unit price adjustment of the last layer, from its form after the difference
 * allocation (J10) left M1's last piece at a negative actual cost.
 */
class NegativeAdjustJobTest {

    /** Loads the demo data and runs the allocation that leaves M1's last layer negative. */
    private static void allocated() throws Exception {
        // The demo data is loaded again on every call, so a test can call allocated twice and
        // start from the same state both times.
        DemoStore.load("j14-negativeadjust");
        JobInfo job = new JobInfo();
        job.setTaskClassname(DiffAllocNewTask.class.getName());
        Map<String, Object> params = new HashMap<>();
        params.put("paramid", 9101L);
        params.put("batchInfo", "1/1");
        job.setParams(params);
        // dispatch only queues the job; runPending runs it, so the allocation has finished when
        // this method returns.
        JobClient.dispatch(job);
        JobClient.runPending();
    }

    private static FormHost open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cal_negativeadjust");
        return FormHost.open(p, new NegativeAdjustPlugin());
    }

    /** Picks org and cost account (and the materials, if any) and clicks OK; returns the last view line. */
    private static String run(FormHost form, Object... materials) {
        // Row -1 addresses a header field rather than an entry row.
        form.userSetValue("calorg", 100L, -1);
        form.userSetValue("costaccount", 1001L, -1);
        // With no materials given, the field stays empty, which the form treats as every material.
        if (materials.length > 0) {
            form.userSetValue("materials", materials, -1);
        }
        form.userOperate("btnok");
        return last(form);
    }

    private static String last(FormHost form) {
        // Throws if the form has shown nothing yet.
        return form.getShown().get(form.getShown().size() - 1);
    }

    /** The adjustment's bills: "material queuetype createtype adjustamt taskid" per entry. */
    private static List<String> adjustments() {
        // Bills are ordered by bill id, so they appear in the order they were created. Amounts
        // have trailing zeros stripped, so 6.010 prints as 6.01. Only bills carrying this remark
        // are counted, so bills from the demo data are left out.
        return Store.query("SELECT e.fmaterialid, e.fqueuetype, b.fcreatetype, e.fadjustamt, b.ftaskid FROM t_cal_stdcostdiff b"
                + " JOIN t_cal_stdcostdiffentry e ON e.fid = b.fid WHERE b.fremark = ? ORDER BY b.fid", new Object[]{"负单价调差"}, rs -> {
                    List<String> l = new ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getLong(1) + " " + rs.getString(2) + " " + rs.getString(3) + " "
                                + rs.getBigDecimal(4).stripTrailingZeros().toPlainString() + " " + rs.getLong(5));
                    }
                    return l;
                });
    }

    private static BigDecimal endingActualCost(long material) {
        // Returns null when the material has no balance row for period 202501.
        return Store.query("SELECT factualcost_bal FROM t_cal_bal WHERE fmaterialid = ? AND fperiod = ?",
                new Object[]{material, 202501}, rs -> rs.next() ? rs.getBigDecimal(1).stripTrailingZeros() : null);
    }

    /**
     * The last line the form shows after a successful run.
     */
    private static final String DONE = "SUCCESS 负单价调整执行完成。";

    @Test
    void adjustmentBillsTheMaterialWhoseLastLayerIsNegativeOnly() throws Exception {
        allocated();
        // Before the adjustment, M1's ending actual cost is -0.78.
        assertEquals(new BigDecimal("-0.78"), endingActualCost(7001L));
        FormHost form = open();
        assertEquals(DONE, run(form, 7001L, 7002L));
        // M1: 5.225 a piece over opening and receipts (209 / 40); its 39 issued pieces held 209.78
        assertEquals(List.of("7001 1 W -6.01 0"), adjustments());
        // The -6.01 bill lifts -0.78 to 5.23. This agrees with a total of 209 less the issues'
        // corrected 209.78 - 6.01 = 203.77.
        assertEquals(new BigDecimal("5.23"), endingActualCost(7001L));
        // M2 was picked but is left at 42.17, since its last layer is not negative.
        assertEquals(new BigDecimal("42.17"), endingActualCost(7002L));
        // After the run, the diffalloc_is_debug parameter reads "false".
        assertEquals("false", Store.query("SELECT fvalue FROM t_cal_dbparam WHERE fkey = ?", new Object[]{"diffalloc_is_debug"},
                rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void withNoMaterialPickedEveryMaterialIsCheckedAndAFineMaterialAloneGetsNoBill() throws Exception {
        allocated();
        // With nothing picked, the run still bills M1 and only M1.
        assertEquals(DONE, run(open()));
        assertEquals(List.of("7001 1 W -6.01 0"), adjustments());

        // The reload wipes the first run's bill, so the empty result below comes from the second
        // run alone.
        allocated();
        assertEquals(DONE, run(open(), 7002L));
        assertTrue(adjustments().isEmpty());
    }

    @Test
    void aNegativeEndingStandardCostIsFirstBroughtToZeroByAStandardCostBill() throws Exception {
        allocated();
        // A standard cost bill (G) of +10.00 on M1's issue OUT-002 leaves its last piece at -5.00 standard cost
        Store.execute("INSERT INTO t_cal_stdcostdiff (fid, fbillno, forgid, fcostaccount, fperiodid, fbookdate, fbizdate, fbillstatus,"
                + " fbiztype, fcreatetype, fcurrencyid, fisupdatecost, fcalstatus) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{2004L,
                "SCD-004", 100L, 1001L, 202501L, java.sql.Timestamp.valueOf("2025-01-25 00:00:00"), java.sql.Timestamp.valueOf("2025-01-25 00:00:00"),
                "C", "B", "G", 1L, "1", "A"});
        // The entry and its sub-entry JSON both carry an adjustment of 10 in ddiff_t. The bill
        // head marks it create type G on the same org, cost account and period as the allocation.
        Store.execute("INSERT INTO t_cal_stdcostdiffentry (fid, fentryid, fseq, fstorageorgunitid, fmaterialid, fbaseunitid, finvtypeid,"
                + " fcalrangeid, faccounttype, fqueuetype, fsignnum, finvbillid, finvbillentryid, fadjustamt, fdiff_t, fsubentryentity)"
                + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{2004L, 2401L, 1, 100L, 7001L, 11L, 71L, 3001L, "D", "1", 1,
                10004L, 11007L, new BigDecimal("10"), new BigDecimal("10"), "{\"data\":[[2411,1,7001,773126985240072192,773175233367685120,1,10,"
                + "0,0,0,0,0,0,0,0,10,0,0,0,0]],\"index\":[\"id\",\"seq\",\"sub_material\",\"costelement\",\"costsubelement\",\"sub_currency\","
                + "\"sub_adjustamt\",\"ddiff_g\",\"ddiff_h\",\"ddiff_k\",\"ddiff_p\",\"ddiff_q\",\"ddiff_r\",\"ddiff_m\",\"ddiff_s\",\"ddiff_t\","
                + "\"ddiff_c\",\"ddiff_x\",\"ddiff_w\",\"ddiff_y\"]}"});
        // The run now writes two bills: a G bill bringing standard cost to zero and a W bill for
        // actual cost. 5.225 x 39 = 203.775, less 214.78, is -11.005, shown as -11.01.
        assertEquals(DONE, run(open(), 7001L));
        // first the standard cost bill of -5.00, then the actual cost one: 5.225 x 39 - (200 + 14.78)
        assertEquals(List.of("7001 1 G -5 0", "7001 1 W -11.01 0"), adjustments());
    }

    @Test
    void okNeedsOrgAndCostAccount() throws Exception {
        allocated();
        FormHost form = open();
        // With no org chosen, OK shows an error and the operation is cancelled before anything is
        // written.
        form.userOperate("btnok");
        assertEquals(List.of("ERROR 核算组织不能为空。", "OPERATION btnok cancelled"), form.getShown());
        form.userSetValue("calorg", 100L, -1);
        form.userOperate("btnok");
        // Index 2 is the first line shown after the two lines of the failed attempt.
        assertEquals("ERROR 成本账簿不能为空。", form.getShown().get(2));
        assertTrue(adjustments().isEmpty());
    }

    @Test
    void costAccountF7ListsTheOrgsEnabledAccountsAndAnOrgChangeClearsTheAccount() throws Exception {
        allocated();
        FormHost form = open();
        // Before an org is chosen, the cost-account F7 has no filter at all.
        assertNull(form.userF7("costaccount", -1).getListFilterParameter().getFilter());
        form.userSetValue("calorg", 100L, -1);
        ListShowParameter list = form.userF7("costaccount", -1);
        // Once org 100 is set, the F7 lists its one enabled account, 1001.
        assertEquals("(id in (1001))", list.getListFilterParameter().toString());
        form.userSetValue("costaccount", 1001L, -1);
        // Setting calorg again, even to the same org, clears the chosen cost account.
        form.userSetValue("calorg", 100L, -1);
        assertNull(form.getModel().getValue("costaccount"));
    }
}
