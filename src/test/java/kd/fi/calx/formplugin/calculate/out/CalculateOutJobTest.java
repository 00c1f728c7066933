/*
 * Tests J1, the weighted-average out-cost run started from the calculate-out form. Most tests load
 * the J1 demo data, fill the form through calculate(), let JobClient run the queued job, and then
 * read unit costs, task status, report rows and sent messages back through Store queries. Other
 * tests cover the refusals: an account locked by another run, both FIFO methods at once, and an
 * uninitialised account. They also check how the form fills and locks its own fields. Form
 * reactions are read from getShown(), the list of UI actions as strings, with the newest last.
 */
package kd.fi.calx.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.schedule.executor.JobClient;
import kd.bos.standin.FormHost;
import kd.bos.standin.Store;
import kd.fi.calx.DemoStore;

/**
 * Job J1: out-cost calculation by weighted average, started from the calculate-out form.
 */
class CalculateOutJobTest {

    private static FormHost openForm() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cal_out_calculate");
        return FormHost.open(p, new CalculateOutCostPlugin());
    }

    /**
     * Newest UI action the form recorded; fails with an index error if it recorded none.
     */
    private static String last(FormHost form) {
        List<String> shown = form.getShown();
        return shown.get(shown.size() - 1);
    }

    /**
     * Returns null when the entry does not exist, so assertCost would then fail with a
     * NullPointerException, not an assertion.
     */
    private static BigDecimal[] cost(long entryId) {
        return Store.query("SELECT funitactualcost, factualcost FROM t_cal_calcostrecordentry WHERE fentryid = ?", new Object[]{entryId},
                rs -> rs.next() ? new BigDecimal[]{rs.getBigDecimal(1), rs.getBigDecimal(2)} : null);
    }

    private static void assertCost(String unit, String amount, long entryId) {
        BigDecimal[] c = cost(entryId);
        // compareTo ignores scale, so "6" matches a stored 6.0000000000.
        assertEquals(0, new BigDecimal(unit).compareTo(c[0]), "unit cost of " + entryId);
        assertEquals(0, new BigDecimal(amount).compareTo(c[1]), "cost of " + entryId);
    }

    @Test
    void distributcalCostsTheIssuesAtTheWeightedAverage() throws Exception {
        DemoStore.load("j1-weightedavg");
        FormHost form = calculate();

        // M1: (50 + 120 + 70) / (10 + 20 + 10) = 6; M2: (20 + 45 + 32) / (4 + 6 + 5) = 6.4666...
        assertCost("6", "90", 11005);
        assertCost("6", "72", 11007);
        // 19.40 is the rounded cost of the issue at the unrounded average, not 6.4666666667
        // multiplied as printed.
        assertCost("6.4666666667", "19.40", 11006);
        assertCost("6.4666666667", "45.27", 11008);
        assertEquals(0, new BigDecimal("45.27").compareTo(Store.query(
                "SELECT factualcost FROM t_cal_costrecord_detail WHERE fentryid = 11008", null, rs -> rs.next() ? rs.getBigDecimal(1) : null)));
        // The receipts keep their costs.
        assertCost("0", "120", 11001);
        String status = Store.query("SELECT fstatus FROM t_cal_task", null, rs -> rs.next() ? rs.getString(1) : null);
        // "A" is the task status the successful run leaves; the failure tests check other
        // statuses.
        assertEquals("A", status);
        List<String> balanceLines = Store.query("SELECT fbalancestr FROM t_cal_caloutrptentry e JOIN t_cal_caloutrpt r ON r.fid = e.fid"
                + " WHERE r.fmaterialid = 7002 ORDER BY e.fseq", null, rs -> {
                    List<String> l = new java.util.ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getString(1));
                    }
                    return l;
                });
        // M2's closing line is 97 − 19.40 − 45.27 = 32.33 for 5 units, with the unit cost shown to
        // four places.
        assertEquals("5.00*6.4660=32.33", balanceLines.get(balanceLines.size() - 1));
        assertTrue(kd.bos.servicehelper.workflow.MessageCenterServiceHelper.sent().stream()
                .anyMatch(m -> "出库核算计算成功。".equals(m.getContent())));
        // The run opens the progress form, so a form id starting with cal_progress must have been
        // shown.
        assertTrue(form.getShown().stream().anyMatch(s -> s.startsWith("SHOWFORM BaseShowParameter{formId=cal_progress")));
    }

    /** Adds an entry of material 7001 to cost record bill, with its detail row. */
    private static void addEntry(long bill, long entryId, int qty, Object cost, String queueType) {
        // The detail id is entryId + 1000 and the business bill entry id is entryId + 10000, so
        // these never clash with the demo rows. The cost goes into both the actual and the
        // material cost, and null leaves both empty.
        Store.execute("INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype,"
                + " fsignnum, fbaseqty, factualcost, fmaterialcost, fqueuetype, fbizbillentryid) VALUES (?,?,3,71,7001,11,3001,'A',1,?,?,?,?,?)",
                new Object[]{bill, entryId, qty, cost, cost, queueType, entryId + 10000});
        Store.execute("INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid,"
                + " fbaseunitid, fbaseqty, factualcost) VALUES (?,?,1,773126985240072192,773175233367685120,7001,1,11,?,?)",
                new Object[]{entryId + 1000, entryId, qty, cost});
    }

    /**
     * Runs on cost account 1001 with the report on and the error report off, as set on the form.
     * The account is set last, once the options are in place.
     */
    private static FormHost calculate() {
        FormHost form = openForm();
        form.userSetValue("weightavg", 1, -1);
        form.userSetValue("cbxwriterpt", true, -1);
        form.userSetValue("cbxwriteerrrpt", false, -1);
        form.userSetValue("costaccount", 1001L, 0);
        form.userOperate("distributcal");
        JobClient.runPending();
        return form;
    }

    @Test
    void anIssueOfZeroQuantityIsCostedWithoutFailingTheRun() throws Exception {
        DemoStore.load("j1-weightedavg");
        // Entry 11009 is an issue with quantity 0 (queue type "1") on bill 10004.
        addEntry(10004L, 11009L, 0, null, "1");
        calculate();
        assertEquals("A", Store.query("SELECT fstatus FROM t_cal_task", null, rs -> rs.next() ? rs.getString(1) : null));
        assertCost("6", "90", 11005);
        assertCost("6", "0", 11009);
    }

    @Test
    void aReceiptAtANegativeUnitCostIsAnErrorOfItsMaterialAndLeavesItsIssuesUncosted() throws Exception {
        DemoStore.load("j1-weightedavg");
        // Entry 11009 is a receipt of 5 units at −10 (queue type "0") on bill 10002, which makes
        // M1's unit cost negative.
        addEntry(10002L, 11009L, 5, -10, "0");
        calculate();
        // Status "C" on M1's report row marks the error. M2 is still costed below, which shows
        // that the error stays within its own material.
        assertEquals("C", Store.query("SELECT fcalstatus FROM t_cal_caloutrpt WHERE fmaterialid = 7001", null, rs -> rs.next() ? rs.getString(1) : null));
        assertEquals(0, BigDecimal.ZERO.compareTo(cost(11005)[1]));
        assertCost("6.4666666667", "19.40", 11006);
    }

    @Test
    void aCostAccountLockedByAnotherRunIsNotCalculated() throws Exception {
        DemoStore.load("j1-weightedavg");
        // held makes sure the other thread owns the lock before the run starts. done keeps the
        // lock until the run has finished.
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Thread other = new Thread(() -> {
            // The lock name ends with the account id 1001, and the test expects the run to take
            // the same name.
            try (kd.bos.dlock.DLock lock = kd.bos.dlock.DLock.create("calx_calculateout#1001")) {
                lock.lock();
                held.countDown();
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        other.start();
        held.await();
        try {
            calculate();
        } finally {
            done.countDown();
            other.join();
        }
        // A cost of 0 on issue 11005 shows that the run never reached the calculation.
        assertEquals(0, BigDecimal.ZERO.compareTo(cost(11005)[1]));
    }

    @Test
    void bothFifoMethodsTogetherAreRefused() throws Exception {
        DemoStore.load("j1-weightedavg");
        FormHost form = openForm();
        form.userSetValue("fifo", 1, -1);
        form.userSetValue("fifo_period", 1, -1);
        form.userSetValue("costaccount", 1001L, 0);
        form.userOperate("distributcal");
        assertEquals("OPERATION distributcal cancelled", last(form));
        // The tip comes just before the cancellation, as the second-last action.
        assertTrue(form.getShown().get(form.getShown().size() - 2).startsWith("TIP 为确保成本计算一致"));
        assertEquals(0L, (long) Store.query("SELECT COUNT(*) FROM t_cal_task", null, rs -> rs.next() ? rs.getLong(1) : 0L));
    }

    @Test
    void aReportWrittenToFilesIsFiledUnderTheYearAndMonthOfTheRun(@TempDir Path dir) throws Exception {
        DemoStore.load("j1-weightedavg");
        // Rows 871 and 872 switch report entries to file output and set the local root to this
        // test's folder.
        Store.execute("INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (?, ?, ?)", new Object[]{871L, "calrpt_entry_write_mode", "FILE"});
        Store.execute("INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (?, ?, ?)", new Object[]{872L, "cal_local_file_path", dir.toString()});
        calculate();

        assertEquals(List.of(YearMonth.now().format(DateTimeFormatter.ofPattern("yyyyMM"))), Store.query(
                "SELECT DISTINCT bizmonth FROM t_file_info WHERE descr = 'caloutrpt'", null, rs -> rs.next() ? List.of(rs.getString(1)) : null));
    }

    @Test
    void anUninitialisedCostAccountIsRefusedWithTheMessageAndTheFormGoesOn() throws Exception {
        DemoStore.load("j1-weightedavg");
        FormHost form = openForm();
        form.userSetValue("weightavg", 1, -1);
        form.userSetValue("costaccount", 1002L, 0);
        // The refusal appears as soon as the account is chosen, before any operation.
        assertEquals("ERROR 成本账簿“Account two”尚未初始化完成，不能参与出库核算。", last(form));
        form.userSetValue("costaccount", 1001L, 0);
        // Choosing a valid account afterwards fills its period, 202501, into entry row 0, and
        // distributcal then goes ahead.
        assertEquals(202501L, form.getModel().getEntryRowEntity("entry", 0).getDynamicObject("period").getLong("id"));
        form.userOperate("distributcal");
        JobClient.runPending();
        assertCost("6", "90", 11005);
    }

    @Test
    void choosingACostAccountFillsItsPeriodAndOrgAndTheCheckBoxesLockEachOther() throws Exception {
        DemoStore.load("j1-weightedavg");
        FormHost form = openForm();
        form.userSetValue("costaccount", 1001L, 0);
        DynamicObject row = form.getModel().getEntryRowEntity("entry", 0);
        assertEquals(202501L, row.getDynamicObject("period").getLong("id"));
        assertEquals(100L, row.getDynamicObject("calorg").getLong("id"));
        // Ticking this box disables coverdesigoutcost and sets it to false, and the form then
        // refreshes it as its last action.
        form.userSetValue("desigoutweightedavgat", true, -1);
        assertEquals("UPDATEVIEW coverdesigoutcost", last(form));
        assertTrue(form.getShown().contains("ENABLE coverdesigoutcost=false"));
        assertEquals(false, form.getModel().getValue("coverdesigoutcost"));
    }
}
