/*
 * Checks the matrix pricing of transfers between warehouses on "j7-matrix" and the tail difference
 * left at quantity zero on "j8-taildiff", both under weighted average. openForm fills the form,
 * adding expdiffbal only when it is given, and calculate operates and runs the pending job. One
 * test instead builds the parameter from the form's data and calls CalculateOutService directly.
 * Results are read back through assertCost, strings, closingBalance and adjustBills.
 */
package kd.fi.calx.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.schedule.executor.JobClient;
import kd.bos.standin.FormHost;
import kd.bos.standin.Store;
import kd.fi.calx.DemoStore;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalculateOutService;
import kd.fi.calx.algox.helper.CalculateParamHelper;

/**
 * Jobs J7 (out-cost calculation by matrix) and J8 (tail difference after the calculation), started
 * from the calculate-out form.
 */
class MatrixAndTailDiffJobTest {

    private static FormHost openForm(String expdiffbal) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cal_out_calculate");
        FormHost form = FormHost.open(p, new CalculateOutCostPlugin());
        form.userSetValue("weightavg", 1, -1);
        form.userSetValue("cbxwriterpt", true, -1);
        form.userSetValue("cbxwriteerrrpt", false, -1);
        // With null, the expdiffbal field keeps whatever value the form starts with, which is the
        // run without that option.
        if (expdiffbal != null) {
            form.userSetValue("expdiffbal", expdiffbal, -1);
        }
        form.userSetValue("costaccount", 1001L, 0);
        return form;
    }

    private static void calculate(String expdiffbal) throws Exception {
        openForm(expdiffbal).userOperate("distributcal");
        JobClient.runPending();
    }

    private static void assertCost(String unit, String amount, long entryId) {
        BigDecimal[] c = Store.query("SELECT funitactualcost, factualcost FROM t_cal_calcostrecordentry WHERE fentryid = ?",
                new Object[]{entryId}, rs -> rs.next() ? new BigDecimal[]{rs.getBigDecimal(1), rs.getBigDecimal(2)} : null);
        // A null unit skips the unit check, for tests that only care about the rounded amounts.
        if (unit != null) {
            assertEquals(0, new BigDecimal(unit).compareTo(c[0]), "unit cost of " + entryId);
        }
        assertEquals(0, new BigDecimal(amount).compareTo(c[1]), "cost of " + entryId);
    }

    /**
     * Returns the first column of every row as text; params go to the query as given, and are an
     * empty array when none are passed.
     */
    private static List<String> strings(String sql, Object... params) {
        return Store.query(sql, params, rs -> {
            List<String> l = new ArrayList<>();
            while (rs.next()) {
                l.add(rs.getString(1));
            }
            return l;
        });
    }

    /** Quantity and cost of M1's balance of 2025-01. */
    private static String closingBalance() {
        BigDecimal[] b = Store.query("SELECT fbaseqty_bal, factualcost_bal FROM t_cal_bal WHERE fmaterialid = ? AND fperiod = ?",
                new Object[]{7001L, 202501}, rs -> rs.next() ? new BigDecimal[]{rs.getBigDecimal(1), rs.getBigDecimal(2)} : null);
        return b[0].stripTrailingZeros().toPlainString() + "@" + b[1].stripTrailingZeros().toPlainString();
    }

    private static long adjustBills() {
        return Store.query("SELECT COUNT(*) FROM t_cal_costadjustbill", null, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Test
    void distributcalPricesTheTransfersBetweenWarehousesByMatrix() throws Exception {
        DemoStore.load("j7-matrix");
        calculate(null);

        // p1 = (50 + 122 + 4 p2) / 34, p2 = (40 + 96 + 8 p1) / 23: p1 = 6, p2 = 8
        assertCost("6", "48", 11003);
        // The equations hold with p1 = 6 and p2 = 8: (50 + 122 + 32) / 34 = 204 / 34 = 6 and (40 +
        // 96 + 48) / 23 = 184 / 23 = 8. Issues of 8 at 6 cost 48, and issues of 4 and 12 at 8 cost
        // 32 and 96.
        assertCost("6", "48", 11004);
        assertCost("8", "32", 11005);
        assertCost("8", "32", 11006);
        assertCost("8", "96", 11007);
        assertCost("0", "122", 11001);
        assertEquals(List.of("A"), strings("SELECT fstatus FROM t_cal_task"));
        // one report for each warehouse, the matrix result among its rows
        assertEquals(List.of("301_", "302_"), strings("SELECT fcaldimensionvalue FROM t_cal_caloutrpt WHERE fmatrix = ? ORDER BY fcaldimensionvalue", "1"));
        // The matrix result row's finstr reads price=amount/quantity: 48 / 8 = 6 and 128 / 16 = 8.
        assertEquals(List.of("6.0000=48.00/8.00", "8.0000=128.00/16.00"), strings("SELECT e.finstr FROM t_cal_caloutrptentry e"
                + " JOIN t_cal_caloutrpt r ON r.fid = e.fid WHERE e.fbilltype = ? ORDER BY r.fcaldimensionvalue", "矩阵计算结果"));
        // Closing balance per warehouse: 26 * 6 = 156 and 7 * 8 = 56.
        assertEquals(List.of("26.00*6.0000=156.00", "7.00*8.0000=56.00"), strings("SELECT e.fbalancestr FROM t_cal_caloutrptentry e"
                + " JOIN t_cal_caloutrpt r ON r.fid = e.fid WHERE e.fbilltype = ? ORDER BY r.fcaldimensionvalue", "期末结存"));
    }

    @Test
    void theMatrixOptionOfTheParametersTakesTheMatrixPathUnderTheNormalModel() throws Exception {
        DemoStore.load("j7-matrix");
        // Sets calculateout_model to A and then bypasses the form's operation: the parameter is
        // built from the opened form's data entity and handed to the service, and runPending runs
        // any job that is left pending.
        Store.execute("UPDATE t_cal_dbparam SET fvalue = ? WHERE fkey = ?", new Object[]{"A", "calculateout_model"});
        CalCulateOutParams param = CalculateParamHelper.buildDistributedParam(true, false, openForm(null).getModel().getDataEntity(), 0L);
        new CalculateOutService().calCulateOut(param);
        JobClient.runPending();

        assertCost("6", "48", 11004);
        assertCost("8", "96", 11007);
    }

    @Test
    void theRoundingDifferenceOfADomainsIssuesGoesToItsLargestIssue() throws Exception {
        DemoStore.load("j7-matrix");
        // W2's receipt costs 93: p1 = 5.984, p2 = 7.864; W2 issues 4 -> 31.46 and 12 -> 94.37, but 16 -> 125.82
        Store.execute("UPDATE t_cal_calcostrecordentry SET factualcost = ?, fmaterialcost = ? WHERE fentryid = ?", new Object[]{93, 93, 11002});
        Store.execute("UPDATE t_cal_costrecord_detail SET factualcost = ? WHERE fentryid = ?", new Object[]{93, 11002});
        calculate(null);

        assertCost(null, "47.87", 11003);
        // W1's two issues of 8 give 47.872 each, rounded to 47.87, and 95.74 together, so no
        // difference moves.
        assertCost(null, "47.87", 11004);
        assertCost(null, "31.46", 11005);
        assertCost(null, "31.46", 11006);
        // 31.46 + 94.37 = 125.83 is 0.01 above the rounded 125.82 of all 16, so the largest issue,
        // 11007, takes 94.36.
        assertCost(null, "94.36", 11007);
    }

    @Test
    void distributcalWithExpdiffbalReportsTheTailLeftAtQuantityZero() throws Exception {
        DemoStore.load("j8-taildiff");
        calculate("D");

        // 10.00 / 3 = 3.3333333333: three issues of 3.33 leave 0.01 at quantity 0, reported as a zero unit cost at the end
        assertCost("3.3333333333", "3.33", 11004);
        assertEquals(List.of("7001 B 期末零单价\n"), strings("SELECT fmaterialid || ' ' || fcalstatus || ' ' || flog FROM t_cal_caloutrpt"));
        // The report entry with the highest fseq holds the balance 10.00 - 3 * 3.33 = 0.01 at
        // quantity 0, followed by a warning line after CRLF.
        assertEquals(List.of("0.00*0.0000=0.01\r\n警告：期末数量为0但期末成本不为0，请确认。"),
                strings("SELECT fbalancestr FROM t_cal_caloutrptentry WHERE fseq = (SELECT MAX(fseq) FROM t_cal_caloutrptentry)"));
    }

    @Test
    void withoutExpdiffbalOrWithAnotherDiffBillTypeTheTailStaysInTheBalance() throws Exception {
        DemoStore.load("j8-taildiff");
        calculate(null);
        assertEquals("0@0.01", closingBalance());
        assertEquals(0L, adjustBills());

        // Reloading resets the store before the second case, which runs with expdiffbal D but with
        // the app parameter creatediffbilltype set to diffbalance for org 100.
        DemoStore.load("j8-taildiff");
        Store.execute("INSERT INTO t_bas_appparam (fid, fappid, forg, fkey, fvalue, fvaluetype) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{803L, "/KIUHEXROK3D", 100L, "creatediffbilltype", "diffbalance", "text"});
        calculate("D");
        assertEquals("0@0.01", closingBalance());
        assertEquals(0L, adjustBills());
    }
}
