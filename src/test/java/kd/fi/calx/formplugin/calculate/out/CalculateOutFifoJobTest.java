/*
 * Runs the calculate-out form's distributcal operation with the FIFO or FIFO-per-period option on
 * the "j4-fifo" demo data, then checks what the job wrote. Every test reloads that data first, so
 * no test sees another's writes, and some tests edit or add cost-record rows before calculating.
 * calculate fills the form and ends with JobClient.runPending, because the assertions read tables
 * that only the run fills. assertCost, layers and report turn rows of the cost records, the FIFO
 * balance tables and the out-cost report into values or strings, which are compared with the
 * worked FIFO traces in the comments.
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
 * Job J4: out-cost calculation by FIFO (cost account 1001) and by FIFO per period (cost account
 * 1002), started from the calculate-out form on the data of stubs/demo/j4-fifo.sql.
 */
class CalculateOutFifoJobTest {

    /**
     * Ticks the checkbox named by accountType and asks for the out-cost report but not the error
     * report. It then puts the cost account into row 0 of the entry, which also fills that row's
     * period and org; distributcal starts the calculation and runPending carries it out before the
     * method returns.
     */
    private static void calculate(String accountType, long costAccountId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cal_out_calculate");
        FormHost form = FormHost.open(p, new CalculateOutCostPlugin());
        form.userSetValue(accountType, 1, -1);
        form.userSetValue("cbxwriterpt", true, -1);
        form.userSetValue("cbxwriteerrrpt", false, -1);
        form.userSetValue("costaccount", costAccountId, 0);
        form.userOperate("distributcal");
        JobClient.runPending();
    }

    /**
     * compareTo ignores scale, so "80" matches a stored 80.00 where equals would not; unit costs
     * are written to ten places, as in 80 / 15 = 5.3333333333.
     */
    private static void assertCost(String unit, String amount, long entryId) {
        BigDecimal[] c = Store.query("SELECT funitactualcost, factualcost FROM t_cal_calcostrecordentry WHERE fentryid = ?",
                new Object[]{entryId}, rs -> rs.next() ? new BigDecimal[]{rs.getBigDecimal(1), rs.getBigDecimal(2)} : null);
        assertEquals(0, new BigDecimal(unit).compareTo(c[0]), "unit cost of " + entryId);
        assertEquals(0, new BigDecimal(amount).compareTo(c[1]), "cost of " + entryId);
    }

    /** The layers of a balance table with quantity left, as "billno period qty cost", in id order. */
    private static List<String> layers(String table, long costAccountId) {
        // Keeps only rows with quantity left, ordered by material and then id, so all of M1's
        // layers come before M2's. stripTrailingZeros alone turns 80.00 into 8E+1; toPlainString
        // prints it as "80" and 5.000 as "5", which keeps the expected strings short.
        return Store.query("SELECT fbillno, fperiodid, fendqty, fendcost FROM " + table
                + " WHERE fcostaccountid = ? AND fendqty <> 0 ORDER BY fmaterialid, fid", new Object[]{costAccountId}, rs -> {
                    List<String> l = new ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getString(1) + " " + rs.getLong(2) + " " + rs.getBigDecimal(3).stripTrailingZeros().toPlainString()
                                + " " + rs.getBigDecimal(4).stripTrailingZeros().toPlainString());
                    }
                    return l;
                });
    }

    /** The report lines of a material, as "billno|in|out". */
    private static List<String> report(long costAccountId, long materialId) {
        // Joins each entry to its report header by fid so the filter can use the header's cost
        // account and material; the in and out columns may hold several lines, one per layer drawn
        // on.
        return Store.query("SELECT e.fbillnumber, e.finstr, e.foutstr FROM t_cal_caloutrptentry e JOIN t_cal_caloutrpt r ON r.fid = e.fid"
                + " WHERE r.fcostaccountid = ? AND r.fmaterialid = ? ORDER BY e.fseq", new Object[]{costAccountId, materialId}, rs -> {
                    List<String> l = new ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
                    }
                    return l;
                });
    }

    private static String taskStatus() {
        return Store.query("SELECT fstatus FROM t_cal_task", null, rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void fifoCostsEachIssueFromTheOldestLayersAndKeepsTheRestAsLayers() throws Exception {
        DemoStore.load("j4-fifo");
        calculate("fifo", 1001L);

        assertEquals("A", taskStatus());
        // M1: OUT-001 15 = OB-001 10 @ 5 + OB-002 5 @ 6; OUT-002 20 = OB-002 5 @ 6 + IN-001 15 @ 7
        assertCost("5.3333333333", "80", 11005);
        assertCost("6.75", "135", 11007);
        // M2: OUT-001 8 = OB-003 4 @ 5 + OB-004 4 @ 5.5; OUT-002 7 = OB-004 2 @ 5.5 + IN-001 5 @ 8
        assertCost("5.25", "42", 11006);
        assertCost("7.2857142857", "51", 11008);
        // In the out column the first line is the issue as quantity*unit cost to four
        // places=amount, and each further line is one layer as billno:quantity*price=amount;
        // contains is used because M1's report holds other lines too.
        assertTrue(report(1001L, 7001L).contains("OUT-001||15.00*5.3333=80.00\nOB-001:10.00*5.0000=50.00\nOB-002:5.00*6.0000=30.00"));
        // The opening layers are used up; what is left of the receipts is the opening of the next period.
        assertEquals(List.of("IN-001 202501 5 35", "IN-002 202501 10 80", "IN-003 202501 6 54", "IN-002 202501 7 42"),
                layers("t_cal_balance_fifo", 1001L));
        // New layers carry the org and range the next period reads them by.
        assertEquals(0L, (long) Store.query("SELECT COUNT(*) FROM t_cal_balance_fifo WHERE fcalorgid <> ? OR fcalrangeid <> ?",
                new Object[]{100L, 3001L}, rs -> rs.next() ? rs.getLong(1) : -1L));
    }

    @Test
    void fifoPerPeriodPutsAllReceiptsOfThePeriodBeforeTheIssues() throws Exception {
        DemoStore.load("j4-fifo");
        calculate("fifo_period", 1002L);

        assertEquals("A", taskStatus());
        // Per period, IN-001 and IN-003 are listed before both issues, yet OUT-002 still takes
        // OB-004 and then IN-001, the older layers, and leaves IN-003 alone. The first and last
        // lines carry no bill and no figures.
        assertEquals(List.of("||", "IN-001|5.00*8.0000=40.00|", "IN-003|6.00*9.0000=54.00|",
                "OUT-001||8.00*5.2500=42.00\nOB-003:4.00*5.0000=20.00\nOB-004:4.00*5.5000=22.00",
                "OUT-002||7.00*7.2857=51.00\nOB-004:2.00*5.5000=11.00\nIN-001:5.00*8.0000=40.00", "||"),
                report(1002L, 7002L));
        assertCost("5.3333333333", "80", 11105);
        assertCost("6.75", "135", 11107);
        // The layers of 2024-12 keep their figures; those of 2025-01 start from them and end with what is left.
        assertEquals(List.of("OB-001 202412 10 50", "OB-002 202412 10 60", "IN-001 202501 5 35", "IN-002 202501 10 80",
                "OB-003 202412 4 20", "OB-004 202412 6 33", "IN-003 202501 6 54"), layers("t_cal_balance_fifo_period", 1002L));
    }

    @Test
    void anIssueBeyondAllLayersGoesNegativeByFifoButTakesTheLaterReceiptPerPeriod() throws Exception {
        DemoStore.load("j4-fifo");
        // M2's OUT-002 issues 9 where 7 are in stock on its date; IN-003 comes three days later.
        Store.execute("UPDATE t_cal_calcostrecordentry SET fbaseqty = ? WHERE fentryid IN (?, ?)", new Object[]{9, 11008L, 11108L});
        // Both the entry and its detail row of OUT-002 are changed, in each cost account (11008
        // under 1001, 11108 under 1002), so both runs below see the same issue of 9.
        Store.execute("UPDATE t_cal_costrecord_detail SET fbaseqty = ? WHERE fentryid IN (?, ?)", new Object[]{9, 11008L, 11108L});
        calculate("fifo", 1001L);
        calculate("fifo_period", 1002L);

        // FIFO: OB-004 2 @ 5.5 + IN-001 5 @ 8, the missing 2 at the last issue unit cost 8.
        assertCost("7.4444444444", "67", 11008);
        // The shortage of 2 is costed at IN-001's 8: 11 + 40 + 16 = 67 and 67 / 9 = 7.4444444444,
        // and the report shows the shortage as a third layer line.
        assertTrue(report(1001L, 7002L).contains("OUT-002||9.00*7.4444=67.00\nOB-004:2.00*5.5000=11.00\nIN-001:5.00*8.0000=40.00"
                + "\n负库存:2.00*8.0000=16.00"));
        // IN-003 fills the negative stock at 9; the difference of 2 is passed out by an audited adjustment.
        BigDecimal adjusted = Store.query("SELECT d.fadjustamt FROM t_cal_costadjust_detail d JOIN t_cal_costadjustbillentry e"
                + " ON e.fentryid = d.fentryid JOIN t_cal_costadjustbill b ON b.fid = e.fid"
                + " WHERE b.fcostaccount = ? AND b.fbillstatus = 'C' AND b.fbiztype = 'B' AND e.fmaterialid = ?", new Object[]{1001L, 7002L},
                rs -> rs.next() ? rs.getBigDecimal(1) : null);
        // The 2 short were filled later at 9 instead of the 8 booked: 2 * (9 - 8) = 2. Only the
        // first matching row is read, from a bill of account 1001 with status C and type B for M2.
        assertEquals(0, new BigDecimal("2").compareTo(adjusted));
        assertTrue(layers("t_cal_balance_fifo", 1001L).contains("IN-003 202501 4 36"));
        // FIFO per period: OB-004 2 @ 5.5 + IN-001 5 @ 8 + IN-003 2 @ 9.
        assertCost("7.6666666667", "69", 11108);
        // Per period, IN-003 counts before the issue, so there is no shortage: 11 + 40 + 2 * 9 =
        // 69 and 69 / 9 = 7.6666666667. As under FIFO, IN-003 keeps 4 at 36.
        assertTrue(layers("t_cal_balance_fifo_period", 1002L).contains("IN-003 202501 4 36"));
    }

    @Test
    void aSecondCalculationReplacesTheAdjustmentBillOfTheFirst() throws Exception {
        DemoStore.load("j4-fifo");
        calculate("fifo", 1001L);
        // The second run on the same data must leave one adjustment bill for M3 rather than add
        // another beside the first one's.
        calculate("fifo", 1001L);

        // M3's one bill: the 6 of its filled shortage, in the range the rerun finds it by.
        assertEquals(List.of("3001 E 6"), Store.query("SELECT e.fcalrangeid, e.faccounttype, e.fadjustamt FROM t_cal_costadjustbillentry e"
                + " WHERE e.fmaterialid = ?", new Object[]{7003L}, rs -> {
                    List<String> l = new ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getLong(1) + " " + rs.getString(2) + " " + rs.getBigDecimal(3).stripTrailingZeros().toPlainString());
                    }
                    return l;
                }));
        // The bill is booked in M3's own balance row: 5 @ 20 + 10 @ 60 - 8 @ 32 - 6.
        assertEquals(List.of("7 42"), Store.query("SELECT fbaseqty_bal, factualcost_bal FROM t_cal_bal WHERE fmaterialid = ? AND fperiod = ?",
                new Object[]{7003L, 202501L}, rs -> {
                    List<String> l = new ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getBigDecimal(1).stripTrailingZeros().toPlainString() + " " + rs.getBigDecimal(2).stripTrailingZeros().toPlainString());
                    }
                    return l;
                }));
        assertTrue(layers("t_cal_balance_fifo", 1001L).contains("IN-002 202501 7 42"));
    }

    @Test
    void aReturnComesBackAtTheLastIssueUnitCostAsANewLayer() throws Exception {
        DemoStore.load("j4-fifo");
        // RET-001 (2025-01-18) returns 3 of M1, after OUT-001 took its last quantity from OB-002 at 6.
        Store.execute("INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate,"
                + " fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{10006L, "RET-001", 100L, 1001L, 202501L,
                java.sql.Timestamp.valueOf("2025-01-18 00:00:00"), java.sql.Timestamp.valueOf("2025-01-18 00:00:00"),
                java.sql.Timestamp.valueOf("2025-01-18 00:00:00"), "C", "OUT", "im_saloutbill", 1L, 100L, 61L, 82L});
        // The entry sits on an OUT bill with sign 1 but quantity -3, which makes it a return of M1
        // in range 3001; its detail row below carries the same -3.
        Store.execute("INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid,"
                + " faccounttype, fsignnum, fbaseqty, fqueuetype, fbizbillentryid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{10006L, 11010L, 1, 71L, 7001L, 11L, 3001L, "E", 1, -3, "1", 21010L});
        Store.execute("INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid,"
                + " fcurrencyid, fbaseunitid, fbaseqty) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{12010L, 11010L, 1, 773126985240072192L, 773175233367685120L, 7001L, 1L, 11L, -3});
        calculate("fifo", 1001L);

        // The return comes back at OB-002's 6, the last price OUT-001 drew on, and its quantity of
        // -3 makes the cost -3 * 6 = -18.
        assertCost("6", "-18", 11010);
        // OUT-002 still takes the older layers first; the returned 3 stay in stock between IN-001 and IN-002.
        assertCost("6.75", "135", 11007);
        // RET-001's 3 at 18 now sits among M1's layers, while OUT-002 still costs 5 * 6 + 15 * 7 =
        // 135 from OB-002 and IN-001.
        assertEquals(List.of("IN-001 202501 5 35", "RET-001 202501 3 18", "IN-002 202501 10 80", "IN-003 202501 6 54", "IN-002 202501 7 42"),
                layers("t_cal_balance_fifo", 1001L));
    }
}
