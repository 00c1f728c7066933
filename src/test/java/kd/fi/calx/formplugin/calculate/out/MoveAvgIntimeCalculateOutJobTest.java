/*
 * Runs the calculate-out form with the moving-average option on the "j2-movedavg" demo data and
 * checks each issue's cost against the running average at its place in time. distributcal ticks
 * every method name it is given, fills the rest of the form, operates and runs the pending job, so
 * the same helper serves single-method runs and the refused combination. setQty changes an entry
 * and its detail row before a run, and rows renders the rows of any query as strings.
 */
package kd.fi.calx.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.schedule.executor.JobClient;
import kd.bos.standin.FormHost;
import kd.bos.standin.Store;
import kd.fi.calx.DemoStore;

/**
 * Job J2: out-cost calculation by moving average in time (calculation model A or B), started from
 * the calculate-out form.
 */
class MoveAvgIntimeCalculateOutJobTest {

    private static FormHost distributcal(String... methods) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cal_out_calculate");
        FormHost form = FormHost.open(p, new CalculateOutCostPlugin());
        // Each name is a checkbox field set to 1, so passing two names ticks both methods at once.
        for (String method : methods) {
            form.userSetValue(method, 1, -1);
        }
        form.userSetValue("cbxwriterpt", true, -1);
        form.userSetValue("cbxwriteerrrpt", false, -1);
        form.userSetValue("costaccount", 1001L, 0);
        form.userOperate("distributcal");
        JobClient.runPending();
        return form;
    }

    private static void assertCost(String unit, String amount, long entryId) {
        BigDecimal[] c = Store.query("SELECT funitactualcost, factualcost FROM t_cal_calcostrecordentry WHERE fentryid = ?",
                new Object[]{entryId}, rs -> rs.next() ? new BigDecimal[]{rs.getBigDecimal(1), rs.getBigDecimal(2)} : null);
        assertEquals(0, new BigDecimal(unit).compareTo(c[0]), "unit cost of " + entryId);
        assertEquals(0, new BigDecimal(amount).compareTo(c[1]), "cost of " + entryId);
    }

    private static List<String> rows(String sql) {
        return Store.query(sql, null, rs -> {
            List<String> l = new ArrayList<>();
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                // Columns are joined by single spaces; BigDecimals lose their trailing zeros, and
                // other values go through StringBuilder.append(Object), so a null shows as "null".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    b.append(i > 1 ? " " : "").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
                }
                l.add(b.toString());
            }
            return l;
        });
    }

    private static void setQty(long entryId, int qty) {
        Store.execute("UPDATE t_cal_calcostrecordentry SET fbaseqty = ? WHERE fentryid = ?", new Object[]{qty, entryId});
        Store.execute("UPDATE t_cal_costrecord_detail SET fbaseqty = ? WHERE fentryid = ?", new Object[]{qty, entryId});
    }

    @Test
    void distributcalCostsEachIssueAtTheRunningAverageOfItsPlace() throws Exception {
        DemoStore.load("j2-movedavg");
        FormHost form = distributcal("movedavg");

        // M1: (50 + 120) / 30 for the first issue, then (85 + 70) / 25 = 6.2 for the second.
        assertCost("5.6666666667", "85", 11005);
        // After OUT-001, 30 - 15 = 15 remain at 170 - 85 = 85. The receipt of 10 at 70 makes 25 at
        // 155, and 12 issued at 6.2 cost 74.40, which leaves 13 at 80.60.
        assertCost("6.2", "74.40", 11007);
        // M2: (20 + 45) / 10 = 6.5, then (45.50 + 32) / 12 = 6.4583...
        assertCost("6.5", "19.50", 11006);
        // After 3 issued at 6.5, 7 remain at 45.50. Adding 5 at 32 gives 12 at 77.50; 7 issued
        // cost 45.21, which leaves 5 at 32.29.
        assertCost("6.4583333333", "45.21", 11008);
        assertCost("0", "120", 11001);
        assertEquals(List.of("85"), rows("SELECT factualcost FROM t_cal_costrecord_detail WHERE fentryid = 11005"));
        // The last price, quantity and cost of each material.
        assertEquals(List.of("7001 6.2 13 80.6", "7002 6.458 5 32.29"),
                rows("SELECT fmaterialid, fprice, frecentqty, frecentcost FROM t_cal_recentcost ORDER BY fmaterialid"));
        List<String> balances = rows("SELECT e.fbalancestr FROM t_cal_caloutrptentry e JOIN t_cal_caloutrpt r ON r.fid = e.fid"
                + " WHERE r.fmaterialid = 7001 AND e.fbillnumber = 'OUT-002'");
        // OUT-002's balance cell shows the stock before and after the issue: 25 at 155, then 13 at
        // 80.60.
        assertEquals("25.00*6.2000=155.00\n13.00*6.2000=80.60", balances.get(0));
        assertEquals(List.of("A"), rows("SELECT fstatus FROM t_cal_task"));
        assertTrue(kd.bos.servicehelper.workflow.MessageCenterServiceHelper.sent().stream()
                .anyMatch(m -> "出库核算计算成功。".equals(m.getContent())));
        assertTrue(form.getShown().stream().anyMatch(s -> s.startsWith("SHOWFORM BaseShowParameter{formId=cal_progress")));
    }

    @Test
    void movingAverageWithWeightedAverageIsRefusedOnlyUnderModelAOrB() throws Exception {
        DemoStore.load("j2-movedavg");
        // Under calc_model B the pair is refused with a tip, the operation is cancelled and no
        // task row is written. Once the key is deleted, the same pair runs to status A.
        Store.execute("UPDATE t_cal_dbparam SET fvalue = 'B' WHERE fkey = 'calc_model'", null);
        List<String> shown = distributcal("movedavg", "weightavg").getShown();
        assertEquals("OPERATION distributcal cancelled", shown.get(shown.size() - 1));
        assertEquals("TIP 出库核算界面不允许同时选实时移动和其它计价方法。", shown.get(shown.size() - 2));
        assertEquals(List.of(), rows("SELECT fid FROM t_cal_task"));

        Store.execute("DELETE FROM t_cal_dbparam WHERE fkey = 'calc_model'", null);
        distributcal("movedavg", "weightavg");
        assertEquals(List.of("A"), rows("SELECT fstatus FROM t_cal_task"));
    }

    @Test
    void aNegativeBalanceTurnedPositiveIsAdjustedAndAnIssueFromNegativeStockNeedsAPrice() throws Exception {
        DemoStore.load("j2-movedavg");
        setQty(11005, 35);
        setQty(11006, 20);
        distributcal("movedavg");

        // M1: 35 out of 30 at 5.6667 leaves -5 = -28.33; the receipt of 10 = 70 gives 5 = 41.67, which an
        // out-bound adjustment of 6.67 brings to the receipt's price 7 (5 = 35); the last issue goes out at 7.
        assertCost("5.6666666667", "198.33", 11005);
        // 12 issued at 7 make 84 and leave 5 - 12 = -7 at 35 - 84 = -49, the figures of M1's
        // recent-cost row below.
        assertCost("7", "84", 11007);
        assertEquals(List.of("C B 7001 6.67"), rows("SELECT b.fbillstatus, b.fbiztype, e.fmaterialid, e.fadjustamt"
                + " FROM t_cal_costadjustbill b JOIN t_cal_costadjustbillentry e ON e.fid = b.fid"));
        // M2: 20 out of 10 and the receipt of 5 leave -5, so the last issue needs a price for negative
        // stock; there is none, the material's calculation fails and its issues keep no cost.
        assertCost("0", "0", 11006);
        assertCost("0", "0", 11008);
        // M1's report gets status B and M2's gets status C, and only M1 gets a recent-cost row.
        assertEquals(List.of("7001 B", "7002 C"), rows("SELECT fmaterialid, fcalstatus FROM t_cal_caloutrpt ORDER BY fmaterialid"));
        assertEquals(List.of("7001 7 -7 -49"),
                rows("SELECT fmaterialid, fprice, frecentqty, frecentcost FROM t_cal_recentcost"));
    }

    @Test
    void atTheSameTimeAnIssueGoesBeforeAReceipt() throws Exception {
        DemoStore.load("j2-movedavg");
        // Gives bill 10002 an audit time equal to OUT-001's, so the order of the two rests on the
        // rule for ties alone.
        Store.execute("UPDATE t_cal_calcostrecord SET fauditdate = TIMESTAMP '2025-01-08 00:00:00' WHERE fid = 10002", null);
        distributcal("movedavg");

        // IN-002 has the lower id, yet OUT-001 goes first: 15 at (50 + 120) / 30, not at (50 + 120 + 70) / 40 = 6.
        assertCost("5.6666666667", "85", 11005);
    }
}
