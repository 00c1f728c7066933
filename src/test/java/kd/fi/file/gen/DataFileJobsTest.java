/*
 * Drives the data-file wizard through its gen, update and clearserpath clicks, and the
 * calculate-out form through a calculation over data files. It then compares the store's file-info
 * rows, task logs and cost records with the parquet files read back from the file service. Before
 * each test, the j16-datafiles demo data is loaded. The calx.files property and two t_cal_dbparam
 * rows then point the file service and the calculation's local and server folders into the JUnit
 * temp directory. The property is cleared after each test so it does not carry over into later
 * tests. Database and file values both pass through norm, so numeric scale differences never cause
 * a mismatch.
 */
package kd.fi.file.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.FormHost;
import kd.bos.standin.Store;
import kd.fi.calx.DemoStore;
import kd.fi.calx.formplugin.calculate.out.CalculateOutCostPlugin;
import kd.fi.file.FileUtils;
import kd.fi.file.parquet.read.ParquetFileReader;

/**
 * Jobs J16 (generate), J17 (apply) and J18 (clear) of the cost-record data files, started from the
 * data-file wizard (GenDataWizardPlugin).
 */
class DataFileJobsTest {

    /**
     * JUnit gives each test a fresh directory, so files from one test never show up in another.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void load() throws Exception {
        DemoStore.load("j16-datafiles");
        // The file service and the calculation's local folders lie in this test's folder.
        System.setProperty("calx.files", dir.resolve("files").toString());
        // Backslashes become forward slashes so the path is usable on Windows as well. The
        // trailing slash matters because further paths are appended to it, as server/ is on the
        // next rows.
        String base = dir.toString().replace('\\', '/') + "/cal/calculate/";
        // The ids 861 and 862 are fixed, so these inserts need a demo data set without rows of
        // those ids in t_cal_dbparam.
        Store.execute("INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (?, ?, ?)", new Object[]{861L, "cal_local_file_path", base});
        Store.execute("INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (?, ?, ?)", new Object[]{862L, "cal_server_file_path", base + "server/"});
    }

    @AfterEach
    void restore() {
        System.clearProperty("calx.files");
    }

    /**
     * Sets cost account 1001, the period and the two batch limits at row index -1. matsize caps
     * the materials per batch and rowsize the rows per batch. A null limit is passed through
     * unchanged, which the batch test uses to make gen fail.
     */
    private static FormHost wizard(long period, Integer matsize, Integer rowsize) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("calx_gendatawizard");
        FormHost form = FormHost.open(p, new GenDataWizardPlugin());
        form.userSetValue("costaccount", 1001L, -1);
        form.userSetValue("period", period, -1);
        form.userSetValue("matsize", matsize, -1);
        form.userSetValue("rowsize", rowsize, -1);
        return form;
    }

    /**
     * Renders each result row as its normalized column values joined by single spaces. For
     * example, fperiodid 202501 with ffiletype A gives "202501 A".
     */
    private static List<String> rows(String sql, Object... params) {
        return Store.query(sql, params, rs -> {
            List<String> l = new ArrayList<>();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    sb.append(i == 1 ? "" : " ").append(norm(rs.getObject(i)));
                }
                l.add(sb.toString());
            }
            return l;
        });
    }

    /**
     * Anything that parses as a number prints without trailing zeros or exponent, so a stored
     * 50.0000000000 and a file value 50 both become "50". Non-numbers, null included, keep their
     * String.valueOf form.
     */
    private static String norm(Object v) {
        try {
            return new BigDecimal(String.valueOf(v).trim()).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return String.valueOf(v);
        }
    }

    /** The rows of a data file, as the file service gives it back. */
    private List<String> readBack(String remotePath, String... fields) throws Exception {
        // Every read downloads into its own local file, named by nanoTime under read/, so reading
        // the same remote path twice does not reuse a file.
        String local = dir.resolve("read").resolve(String.valueOf(System.nanoTime())).toString();
        FileUtils.downLoadFile(remotePath, local);
        List<String> l = new ArrayList<>();
        try (DataSet ds = ParquetFileReader.readAsDataSet(local, null)) {
            for (Row row : ds) {
                StringBuilder sb = new StringBuilder();
                for (String f : fields) {
                    sb.append(sb.length() == 0 ? "" : " ").append(norm(row.get(f)));
                }
                l.add(sb.toString());
            }
        }
        // Rows are sorted as strings. The SQL side's ORDER BY fentryid matches this only while the
        // ids have equal digit counts, as the five-digit demo ids do.
        l.sort(null);
        return l;
    }

    /** The remote path of the file of that type in the batch of that material. */
    private static String file(long material, String type) {
        // Matches the exact JSON tag of a one-material batch. It works only when each batch holds
        // a single material, as with matsize 1, and returns null when nothing matches.
        return Store.query("SELECT e.fremotepath FROM t_cal_datafileinfo h JOIN t_cal_datafileinfoentry e ON e.fid = h.fid"
                + " WHERE e.ffiletype = ? AND e.fexfileinfo_tag = ?", new Object[]{type, "{\"materialids\":[" + material + "]}"},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * A path counts as present only when the attachment service can open a stream for it. Either
     * kind of IOException, checked or unchecked, means absent.
     */
    private static boolean inFileService(String remotePath) {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(remotePath)) {
            return true;
        } catch (UncheckedIOException | java.io.IOException e) {
            return false;
        }
    }

    @Test
    void genWritesTheRecordSplitAndBalanceFilesOfEachBatch() throws Exception {
        FormHost form = wizard(202501L, 1, 100);
        form.userClick("gen");

        // One batch (one calx_datafile) per material, each with a record, a split and a balance file.
        assertEquals(List.of("202501 A", "202501 C", "202501 B", "202501 A", "202501 C", "202501 B"),
                rows("SELECT h.fperiodid, e.ffiletype FROM t_cal_datafileinfo h JOIN t_cal_datafileinfoentry e ON e.fid = h.fid ORDER BY h.fid, e.fseq"));
        // One row with fismaintask 1 and two with 0, as many as there are batches, all ending in
        // status A.
        assertEquals(List.of("1 A", "0 A", "0 A"),
                rows("SELECT fismaintask, ftaskstatus FROM t_msbd_tasklog ORDER BY fid"));
        // matsize 1 gives each of the two materials its own batch. Each file is compared with the
        // table rows it should hold.
        for (long material : new long[]{7001, 7002}) {
            // the batch's own records of the period, not split-created ones
            assertEquals(rows("SELECT e.fentryid, e.fmaterialid, e.fbaseqty, e.factualcost FROM t_cal_calcostrecord h"
                            + " JOIN t_cal_calcostrecordentry e ON e.fid = h.fid WHERE h.fperiodid = 202501 AND h.fissplitcreate = '0'"
                            + " AND e.fmaterialid = ? ORDER BY e.fentryid", material),
                    readBack(file(material, "A"), "entryid", "material", "baseqty", "actualcost"));
            // The split file C covers the material's split-created records of any period, while A
            // is limited to period 202501.
            assertEquals(rows("SELECT e.fentryid, e.fmaterialid, e.fbaseqty, h.fwriteoffstatus FROM t_cal_calcostrecord h"
                            + " JOIN t_cal_calcostrecordentry e ON e.fid = h.fid WHERE h.fissplitcreate = '1' AND e.fmaterialid = ?"
                            + " ORDER BY e.fentryid", material),
                    readBack(file(material, "C"), "entryid", "material", "baseqty", "writeoffstatus"));
            // The balance file B is compared with t_cal_bal, whose fid appears in the file as
            // entryid.
            assertEquals(rows("SELECT fid, fmaterialid, fbaseqty_bal, factualcost_bal FROM t_cal_bal WHERE fmaterialid = ?", material),
                    readBack(file(material, "B"), "entryid", "material", "baseqty", "actualcost"));
        }
        // Pins the actual content of 7002's split file, since the loop only proves that file and
        // table agree.
        assertEquals(List.of("11007 7002 1 A"), readBack(file(7002, "C"), "entryid", "material", "baseqty", "writeoffstatus"));
    }

    @Test
    void updateAppliesTheFlagEntryAndDetailFilesOfACalculation() throws Exception {
        // A calculation from data files, one sub-task a material, writes the D, E and F files.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cal_out_calculate");
        FormHost calc = FormHost.open(p, new CalculateOutCostPlugin());
        // weightavg 1 with concurrency on, one worker, one material per batch and at most 100 rows
        // per batch.
        calc.userSetValue("weightavg", 1, -1);
        calc.userSetValue("isconcurrency", true, -1);
        calc.userSetValue("concurrency", 1, -1);
        calc.userSetValue("batchmatsize", 1, -1);
        calc.userSetValue("batchrowsize", 100, -1);
        calc.userSetValue("costaccount", 1001L, 0);
        // runPending runs the queued calculation jobs, so the file rows checked next already
        // exist.
        calc.userOperate("distributcal");
        JobClient.runPending();
        // Each of the two batches now has A, C and B from generation followed by D, E and F from
        // the calculation, in file sequence.
        assertEquals(List.of("A", "C", "B", "D", "E", "F", "A", "C", "B", "D", "E", "F"),
                rows("SELECT e.ffiletype FROM t_cal_datafileinfoentry e ORDER BY e.fid, e.fseq"));
        // Undo what the calculation wrote back from them, as if its write-back had not run.
        Store.execute("UPDATE t_cal_calcostrecordentry SET fiscalculated = ?", new Object[]{"0"});
        // Costs of 11005 to 11007 are zeroed in both the entry and the detail table, and
        // fiscalculated is cleared everywhere. Any non-zero value after the update can then only
        // come from the files.
        for (long entry : new long[]{11005, 11006, 11007}) {
            Store.execute("UPDATE t_cal_calcostrecordentry SET funitactualcost = ?, factualcost = ? WHERE fentryid = ?", new Object[]{0, 0, entry});
            Store.execute("UPDATE t_cal_costrecord_detail SET funitactualcost = ?, factualcost = ? WHERE fentryid = ?", new Object[]{0, 0, entry});
        }
        // Resetting every file row to isdelete 0 means the later check that all rows are 1 proves
        // the update marked them.
        Store.execute("UPDATE t_file_info SET isdelete = ?", new Object[]{"0"});

        wizard(202501L, 1, 100).userClick("update");

        // M1: (50 + 120) / (10 + 20); M2: (20 + 45) / (4 + 6); the receipts are flagged calculated.
        assertEquals(List.of("11000 0 50 0", "11001 0 120 1", "11002 0 45 1", "11005 5.6666666667 85 1", "11006 6.5 19.5 1", "11007 6.5 6.5 1"),
                rows("SELECT fentryid, funitactualcost, factualcost, fiscalculated FROM t_cal_calcostrecordentry ORDER BY fentryid"));
        // The detail rows must carry the same unit and actual cost as their entries. Worked: 170 /
        // 30 = 5.6666666667 at ten decimals, and 15 x 170 / 30 = 85, so 11005 covers 15 units.
        // 11006 and 11007 cover 3 and 1 units at 65 / 10 = 6.5.
        assertEquals(List.of("11005 5.6666666667 85", "11006 6.5 19.5", "11007 6.5 6.5"),
                rows("SELECT fentryid, funitactualcost, factualcost FROM t_cal_costrecord_detail WHERE fentryid > 11004 ORDER BY fentryid"));
        // DISTINCT returning only "1" means no file row was left undeleted.
        assertEquals(List.of("1"), rows("SELECT DISTINCT isdelete FROM t_file_info"));
        // Filtering by fschemenumber keeps the calculation's own task logs out. The update logs
        // one main task plus one per material.
        assertEquals(List.of("1 A", "0 A", "0 A"),
                rows("SELECT fismaintask, ftaskstatus FROM t_msbd_tasklog WHERE fschemenumber = 'cal_updatebyfiledata' ORDER BY fid"));
    }

    @Test
    void clearserpathRemovesTheFilesAndRowsOfThatPeriodOnly() throws Exception {
        // The same form generates December first and then January, so both periods have files
        // before the clear.
        FormHost form = wizard(202412L, 1, 100);
        form.userClick("gen");
        form.userSetValue("period", 202501L, -1);
        form.userClick("gen");
        List<String> december = rows("SELECT e.fremotepath FROM t_cal_datafileinfo h JOIN t_cal_datafileinfoentry e ON e.fid = h.fid WHERE h.fperiodid = 202412");
        List<String> january = rows("SELECT e.fremotepath FROM t_cal_datafileinfo h JOIN t_cal_datafileinfoentry e ON e.fid = h.fid WHERE h.fperiodid = 202501");
        // With one material per batch and three files per batch, December has one batch and
        // January two.
        assertEquals(3, december.size());
        assertEquals(6, january.size());
        assertTrue(january.stream().allMatch(DataFileJobsTest::inFileService));

        // clearserpath uses the wizard's current period, 202501 after the second gen, so
        // December's rows and files must survive.
        form.userClick("clearserpath");

        assertEquals(List.of("202412"), rows("SELECT fperiodid FROM t_cal_datafileinfo"));
        assertTrue(december.stream().allMatch(DataFileJobsTest::inFileService));
        assertTrue(january.stream().noneMatch(DataFileJobsTest::inFileService));
    }

    @Test
    void batchesAreCutByMaterialCountAndRowCountAndAnEmptySizeIsReported() throws Exception {
        FormHost form = wizard(202501L, 5, 100);
        form.userClick("gen");
        // matsize 5 lets both materials into one batch, whose tag lists both ids.
        assertEquals(List.of("{\"materialids\":[7001,7002]}"), rows("SELECT DISTINCT fexfileinfo_tag FROM t_cal_datafileinfoentry"));
        // M1 has two entries and M2 three, so a batch of two rows holds one material.
        form.userSetValue("rowsize", 2, -1);
        form.userClick("gen");
        assertEquals(2, rows("SELECT fid FROM t_cal_datafileinfo").size());

        // A null matsize makes gen fail. The error is shown as a message and the header count
        // stays at 2, so the failed run adds no rows.
        form.userSetValue("matsize", null, -1);
        form.userClick("gen");
        // getShown keeps what the form displayed, in order; the last entry is the error. Its fixed
        // prefix is checked, and the full text is the assertion's failure message.
        String shown = form.getShown().get(form.getShown().size() - 1);
        assertTrue(shown.startsWith("MESSAGE 生成数据过程发生异常：==>【"), shown);
        assertEquals(2, rows("SELECT fid FROM t_cal_datafileinfo").size());
    }

    @Test
    void f7ListsOfferEnabledAccountsOfPermittedOrgsAndPeriodsFromTheStartPeriod() throws Exception {
        FormHost form = wizard(202501L, 1, 100);
        // At first only 1001 is offered, because the user's org rows and 1002's system-control
        // entry both still apply.
        assertEquals(List.of(1001L), ids(form.userF7("costaccount", -1)));
        // Without org rows the user may use all orgs: only the system control filters.
        Store.execute("DELETE FROM t_perm_userorg WHERE fuser = ?", new Object[]{1L});
        // With the org rows gone, enabling 1002's system-control entry is enough to make both
        // accounts appear.
        Store.execute("UPDATE t_cal_sysctrlentityentry SET fisenabled = ? WHERE fcostaccountid = ?", new Object[]{"1", 1002L});
        assertEquals(List.of(1001L, 1002L), ids(form.userF7("costaccount", -1)));
        // The period list holds exactly 202412 and 202501 for this account.
        assertEquals(List.of(202412L, 202501L), ids(form.userF7("period", -1)));
    }

    /**
     * Runs the F7 list's own filter against its bill form and returns the ids in id order. The
     * check therefore covers exactly the rows the list would offer.
     */
    private static List<Long> ids(ListShowParameter list) {
        List<Long> ids = new ArrayList<>();
        for (Row row : QueryServiceHelper.queryDataSet("", list.getBillFormId(), "id",
                list.getListFilterParameter().getFilter().toArray(), "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Test
    void dispatchBySyncReportsTheSubTasksOutcomeOrACancel() throws Exception {
        GenDataContext context = new GenDataContext();
        context.setCostAccountId(1001L);
        context.setPeriodId(202501L);
        context.setPeriod(202501);
        context.setStartDate(Timestamp.valueOf("2025-01-01 00:00:00"));
        context.setEndDate(Timestamp.valueOf("2025-01-31 23:59:59"));
        context.setBatchmatsize(1);
        context.setRowsize(100);
        // The task number passed in is stamped on every file-info header, which the next query
        // confirms.
        assertEquals("SUCCESS", new GenDataDispatcher(context).dispatchBySync("42"));
        assertEquals(List.of("42"), rows("SELECT DISTINCT ftasknumber FROM t_cal_datafileinfo"));
        // Setting is_continue to false in t_cal_dbparam makes the next dispatch return FAIL
        // instead of SUCCESS.
        Store.execute("UPDATE t_cal_dbparam SET fvalue = ? WHERE fkey = ?", new Object[]{"false", "is_continue"});
        assertEquals("FAIL", new GenDataDispatcher(context).dispatchBySync("43"));
    }
}
