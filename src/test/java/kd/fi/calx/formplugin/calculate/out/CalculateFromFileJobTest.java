/*
 * Tests the out-cost run when its data goes through files. Each test loads J1's weighted-average
 * data, then the file-mode settings from the j19 script. It points the file service and the
 * calculation's local and server folders into the JUnit temporary folder. The tests drive the
 * calculate-out form's distributcal or call the file functions directly, then check the file
 * registry tables, the Parquet files and the cost tables. The checks go through rows(), which
 * turns each result row into one space-separated string.
 */
package kd.fi.calx.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.standin.FormHost;
import kd.bos.standin.Launcher;
import kd.bos.standin.Store;
import kd.fi.calx.DemoStore;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.function.CostRecordUpdateCalFlagByFileFunction;
import kd.fi.file.gen.Data2DbByFileHelper;
import kd.fi.file.parquet.read.ParquetFileReader;

/**
 * Job J19: out-cost calculation through data files (DATA_FROM_FILE on, concurrent), on J1's data.
 */
class CalculateFromFileJobTest {

    /**
     * JUnit gives each test a new empty folder here, so files written by one test never reach the
     * next.
     */
    @TempDir
    Path dir;

    /**
     * Local file root, always ending in "/cal/calculate/" with forward slashes; the server root is
     * this plus "server/", and the flag-file test writes under it.
     */
    private String base;

    @BeforeEach
    void load() throws Exception {
        // J1's data goes in first so that the j19 script can add to it.
        DemoStore.load("j1-weightedavg");
        Launcher.load(new File("stubs/demo/j19-fromfile.sql"));
        // The file service and the calculation's folders lie in this test's folder.
        System.setProperty("calx.files", dir.resolve("files").toString());
        // Backslashes become slashes so the folder can be joined with '/' on every platform, e.g.
        // C:\tmp\x gives C:/tmp/x/cal/calculate/.
        base = dir.toString().replace('\\', '/') + "/cal/calculate/";
        // Rows 861 and 862 register the two roots as database parameters, which the run looks up
        // by key.
        Store.execute("INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (?, ?, ?)", new Object[]{861L, "cal_local_file_path", base});
        Store.execute("INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (?, ?, ?)", new Object[]{862L, "cal_server_file_path", base + "server/"});
    }

    @AfterEach
    void restore() {
        // The property named this test's folder, which JUnit deletes after the test, so it must
        // not stay set for later tests.
        System.clearProperty("calx.files");
    }

    /**
     * Starts a concurrent weighted-average run on cost account 1001 with one material per batch.
     * With J1's two materials this gives two batches, which is why the first test expects the six
     * file types twice. JobClient.runPending runs the queued job before the method returns, so
     * callers can assert at once.
     */
    private static void distributcal() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cal_out_calculate");
        FormHost form = FormHost.open(p, new CalculateOutCostPlugin());
        form.userSetValue("weightavg", 1, -1);
        form.userSetValue("isconcurrency", true, -1);
        form.userSetValue("concurrency", 1, -1);
        form.userSetValue("batchmatsize", 1, -1);
        form.userSetValue("batchrowsize", 100, -1);
        form.userSetValue("costaccount", 1001L, 0);
        form.userOperate("distributcal");
        JobClient.runPending();
    }

    /**
     * Each BigDecimal loses trailing zeros and is written without exponent, e.g. 19.40 gives
     * "19.4" and 6.0000000000 gives "6". Other values are written as they come, so null prints
     * "null".
     */
    private static List<String> rows(String sql, Object... params) {
        return Store.query(sql, params, rs -> {
            List<String> l = new ArrayList<>();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    // No separator before the first column, one space before each later one.
                    sb.append(i == 1 ? "" : " ").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
                }
                l.add(sb.toString());
            }
            return l;
        });
    }

    @Test
    void distributcalFromDataFilesReachesJ1sCostsThroughTheFiles() throws Exception {
        distributcal();

        // One batch a material: its input files (records A, splits C, balances B) and the result
        // files the calculation wrote (flags D, entries E, details F), all applied (isdelete 1).
        assertEquals(List.of("A", "C", "B", "D", "E", "F", "A", "C", "B", "D", "E", "F"),
                rows("SELECT ffiletype FROM t_cal_datafileinfoentry ORDER BY fid, fseq"));
        // A single distinct value means every registered file was marked applied, none left
        // pending.
        assertEquals(List.of("1"), rows("SELECT DISTINCT isdelete FROM t_file_info"));
        // Business months are year-months: the period's for the input files, the run's for the
        // result files.
        assertEquals(List.of("202501", YearMonth.now().format(DateTimeFormatter.ofPattern("yyyyMM"))),
                rows("SELECT DISTINCT bizmonth FROM t_file_info ORDER BY bizmonth"));
        // The detail files name their columns after what they hold, as the entry files do.
        List<String> details = new ArrayList<>();
        // Values read straight from Parquet are not normalised like the SQL rows, so "6.0000000000
        // 90.00" keeps its scale.
        for (String file : rows("SELECT flocalpath FROM t_cal_datafileinfoentry WHERE ffiletype = 'F'")) {
            for (Row r : ParquetFileReader.readAsDataSet(file, null)) {
                details.add(r.get("recordId") + " " + r.get("unitactualcost") + " " + r.get("actualcost"));
            }
        }
        // Natural string order, because the concurrent batches can write their detail files in any
        // order.
        details.sort(null);
        assertEquals(List.of("11005 6.0000000000 90.00", "11006 6.4666666667 19.40", "11007 6.0000000000 72.00",
                "11008 6.4666666667 45.27"), details);
        // J1's costs: M1 at 6, M2 at 6.4666666667. The receipts are in no entry file: their flag
        // comes from the D files.
        assertEquals(List.of("11001 0 120 1", "11002 0 45 1", "11003 0 70 1", "11004 0 32 1",
                        "11005 6 90 1", "11006 6.4666666667 19.4 1", "11007 6 72 1", "11008 6.4666666667 45.27 1"),
                rows("SELECT fentryid, funitactualcost, factualcost, fiscalculated FROM t_cal_calcostrecordentry ORDER BY fentryid"));
        assertEquals(List.of("11005 6 90", "11006 6.4666666667 19.4", "11007 6 72", "11008 6.4666666667 45.27"),
                rows("SELECT fentryid, funitactualcost, factualcost FROM t_cal_costrecord_detail WHERE fentryid > 11004 ORDER BY fentryid"));
        // Closing balances: M1 has 240 in, minus 90 and 72 out, which leaves 78. M2 has 97, minus
        // 19.40 and 45.27, which leaves 32.33.
        assertEquals(List.of("7001 13 78", "7002 5 32.33"),
                rows("SELECT fmaterialid, fbaseqty_bal, factualcost_bal FROM t_cal_bal WHERE fendperiod = 999999 ORDER BY fmaterialid"));
    }

    @Test
    void anIssueOfZeroQuantityIsWrittenBackFromItsFileWithoutFailingTheRun() throws Exception {
        // Adds issue entry 11009 of material 7001 with quantity 0 to bill 10004.
        Store.execute("INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid,"
                + " faccounttype, fsignnum, fbaseqty, fqueuetype, fbizbillentryid) VALUES (10004, 11009, 3, 71, 7001, 11, 3001, 'A', 1, 0, '1', 21009)", null);
        // The detail row also has quantity 0, so the file path meets the zero in both tables.
        Store.execute("INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid,"
                + " fcurrencyid, fbaseunitid, fbaseqty) VALUES (12009, 11009, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 0)", null);

        distributcal();

        // Entry 11009 takes M1's unit cost of 6; 6 × 0 gives a cost of 0, and the entry is still
        // flagged as calculated.
        assertEquals(List.of("11005 6 90 1", "11009 6 0 1"), rows("SELECT fentryid, funitactualcost, factualcost, fiscalculated"
                + " FROM t_cal_calcostrecordentry WHERE fentryid IN (11005, 11009) ORDER BY fentryid"));
    }

    @Test
    void aCancelledFileGenerationStopsTheRunBeforeAnyCalculation() throws Exception {
        // Setting is_continue to false makes file generation report a failure, which should stop
        // the run before it creates a task.
        Store.execute("UPDATE t_cal_dbparam SET fvalue = ? WHERE fkey = ?", new Object[]{"false", "is_continue"});
        // The count taken first lets the check search only the messages this run sends.
        int sent = MessageCenterServiceHelper.sent().size();

        distributcal();

        assertTrue(MessageCenterServiceHelper.sent().subList(sent, MessageCenterServiceHelper.sent().size()).stream()
                .anyMatch(m -> "生成文件数据失败，请稍后再试。".equals(m.getContent())));
        assertEquals(List.of(), rows("SELECT fid FROM t_cal_task"));
        // A single distinct "0" shows that no entry was flagged as calculated.
        assertEquals(List.of("0"), rows("SELECT DISTINCT fiscalculated FROM t_cal_calcostrecordentry"));
        // the input files were written, no result file
        assertEquals(List.of("A", "B", "C"), rows("SELECT DISTINCT ffiletype FROM t_cal_datafileinfoentry ORDER BY ffiletype"));
    }

    @Test
    void theFlagFileIsSavedAsTypeDAndAppliedToTheFlagOnly() throws Exception {
        // Saving gives the data-file record its id, which the function and the helper both key on.
        DynamicObject dataFile = BusinessDataServiceHelper.newDynamicObject("calx_datafile");
        dataFile.set("costaccount", 1001L);
        dataFile.set("period", 202501L);
        SaveServiceHelper.save(new DynamicObject[]{dataFile});
        long id = dataFile.getLong("id");
        CalCulateOutParams params = new CalCulateOutParams();
        params.setDataFileId(id);
        params.setWriteCostRcrdELocpath(base + "server/out/costrecorde/1/1001/");
        // Column layout of the rows given to the function: entry id and calculated flag, in the
        // order of the RowX arrays.
        RowMeta meta = new RowMeta(new Field[]{new Field("entryid", DataType.LongType), new Field("iscalculated", DataType.BooleanType)});

        // The function writes the flags to a file under the server path and registers it as type D
        // under the data-file id, without touching the cost table yet.
        new CostRecordUpdateCalFlagByFileFunction(meta, params)
                .reduce(List.of(new RowX(new Object[]{11001L, true}), new RowX(new Object[]{11005L, true})), null);
        assertEquals(List.of("D"), rows("SELECT ffiletype FROM t_cal_datafileinfoentry WHERE fid = ?", id));
        // Applying the registered files for the data file is what changes the database.
        new Data2DbByFileHelper().updateCostRecordData(id);

        // Only entries 11001 and 11005 are flagged; 11005 keeps cost 0, because a D file carries
        // the flag and no amounts.
        assertEquals(List.of("11001 120 1", "11003 70 0", "11005 0 1", "11007 0 0"),
                rows("SELECT fentryid, factualcost, fiscalculated FROM t_cal_calcostrecordentry WHERE fmaterialid = 7001 ORDER BY fentryid"));
        assertEquals(List.of("1"), rows("SELECT DISTINCT isdelete FROM t_file_info"));
    }
}
