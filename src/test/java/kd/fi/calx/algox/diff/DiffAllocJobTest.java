/*
 * Tests difference allocation end to end on demo data j10-diffalloc. load adds a t_cal_taskparam
 * row, and allocate runs DiffAllocNewTask through JobClient with that row's id. The helpers then
 * read the created W bills, the balances and the task parameter status back with SQL. Tests cover
 * the allocation figures, rerunning, the off switch, the tail pass that empties a zero balance,
 * and PartitionTaskService splitting materials into one task per batch. Each test reloads a fresh
 * database first, because runs change balances and bills.
 */
package kd.fi.calx.algox.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.standin.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.calx.DemoStore;

/**
 * Job J10, difference allocation: DiffAllocNewTask as the schedule runs it, and PartitionTaskService
 * sending one task per batch of materials.
 */
class DiffAllocJobTest {

    /**
     * Dispatches the job, runs every pending job in this thread, and returns the schedule status
     * stored under the returned id, or null if there is no such row.
     */
    private static String runTask(Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setTaskClassname(DiffAllocNewTask.class.getName());
        job.setParams(params);
        String id = JobClient.dispatch(job);
        JobClient.runPending();
        return Store.query("SELECT fstatus FROM t_sch_task WHERE fid = ?", new Object[]{Long.valueOf(id)}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * paramid 9101 is the t_cal_taskparam row that load inserts. batchInfo "1/1" names the only
     * batch.
     */
    private static String allocate() {
        Map<String, Object> params = new HashMap<>();
        params.put("paramid", 9101L);
        params.put("batchInfo", "1/1");
        return runTask(params);
    }

    /** Out-bound entry (cost record entry) to the difference the allocation's bills give it. */
    private static Map<Long, BigDecimal> allocated() {
        // Only bills of create type W are read, and they come back ordered by entry id. Trailing
        // zeros are stripped because BigDecimal.equals counts scale, so 3.380 would not equal 3.38
        // inside a map comparison.
        return Store.query("SELECT e.finvbillentryid, e.fadjustamt FROM t_cal_stdcostdiffentry e JOIN t_cal_stdcostdiff b ON b.fid = e.fid"
                + " WHERE b.fcreatetype = ? ORDER BY e.finvbillentryid", new Object[]{"W"}, rs -> {
                    Map<Long, BigDecimal> m = new LinkedHashMap<>();
                    while (rs.next()) {
                        m.put(rs.getLong(1), rs.getBigDecimal(2).stripTrailingZeros());
                    }
                    return m;
                });
    }

    /** The difference the material's balance keeps at the end of 2025-01. */
    private static BigDecimal endingDiff(long material) {
        // Returns null when the material has no 202501 balance row.
        return Store.query("SELECT fcostdiff_bal FROM t_cal_bal WHERE fmaterialid = ? AND fperiod = ?",
                new Object[]{material, 202501}, rs -> rs.next() ? rs.getBigDecimal(1).stripTrailingZeros() : null);
    }

    /** Each cal_bal row's difference beside the difference of type P of its cal_standcost_bal row: material, period, both. */
    private static List<String> balances() {
        // The inner join drops any balance row that has no matching standard cost balance row for
        // the same material and period.
        return Store.query("SELECT b.fmaterialid, b.fperiod, b.fcostdiff_bal, s.fdiff_p_bal FROM t_cal_bal b JOIN t_cal_standcost_bal s"
                + " ON s.fmaterialid = b.fmaterialid AND s.fperiod = b.fperiod ORDER BY 1, 2", new Object[0], rs -> {
                    List<String> l = new java.util.ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getLong(1) + " " + rs.getInt(2) + " " + rs.getBigDecimal(3).stripTrailingZeros().toPlainString() + " "
                                + rs.getBigDecimal(4).stripTrailingZeros().toPlainString());
                    }
                    return l;
                });
    }

    private static String taskParamStatus(long id) {
        return Store.query("SELECT fstatus FROM t_cal_taskparam WHERE fid = ?", new Object[]{id}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Strips trailing zeros to match the helpers, so equality checks ignore scale.
     */
    private static BigDecimal dec(String v) {
        return new BigDecimal(v).stripTrailingZeros();
    }

    /** J10's data with the task parameter PartitionTaskService writes for one batch of both materials. */
    private static void load() throws Exception {
        DemoStore.load("j10-diffalloc");
        // The tag is the serialized parameter. Key "1001@3001" holds cost account 1001 and
        // calculation range 3001, with precision 2 and both materials in matIdSet. Status 'A' and
        // retry count 0 mark the batch as not yet done.
        Store.execute("INSERT INTO t_cal_taskparam (fid, ffunctionnum, fparam, ftaskgroupno, fstatus, fretrycount, fparam_tag)"
                + " VALUES (9101, 'diffalloc', 'currbatch:1/1', 9501, 'A', 0, "
                + "'{\"allocDims\":\"costaccount,material\",\"reportId\":9501,\"precision\":2,\"writerpt\":true,"
                + "\"entityEntry\":{\"1001@3001\":{\"calOrgId\":100,\"costAccountId\":1001,\"costAccountName\":\"Account one\",\"calRangeId\":3001,\"periodId\":202501,\"period\":202501,"
                + "\"startDate\":\"2025-01-01 00:00:00\",\"endDate\":\"2025-01-31 23:59:59\",\"matIdSet\":[7001,7002]}}}')", null);
    }

    @Test
    void allocationSpreadsEachMaterialsDifferenceOverItsIssuesAndEndingBalanceByQuantity() throws Exception {
        load();
        // The message count is taken first, so only messages from this run are counted.
        int sent = MessageCenterServiceHelper.sent().size();
        assertEquals("COMPLETED", allocate());
        // M1: rate 9 / 40 on the issues 15 (11005) and 12 (11007); M2: rate 6.5 / 15 on 3 (11006) and 7 (11008)
        Map<Long, BigDecimal> expected = new LinkedHashMap<>();
        // M1's rate is 9 / 40 = 0.225, so 15 x 0.225 = 3.375 rounds to 3.38 and 12 x 0.225 = 2.70.
        // M2's rate is 6.5 / 15, so 3 gives 1.30 and 7 gives 3.0333, which rounds to 3.03.
        expected.put(11005L, dec("3.38"));
        expected.put(11006L, dec("1.3"));
        expected.put(11007L, dec("2.7"));
        expected.put(11008L, dec("3.03"));
        assertEquals(expected, allocated());
        // the ending balances keep the rest: 13 x 0.225 and 5 x 0.4333
        assertEquals(dec("2.92"), endingDiff(7001L));
        assertEquals(dec("2.17"), endingDiff(7002L));
        assertEquals(0, dec("9").compareTo(dec("3.38").add(dec("2.7")).add(endingDiff(7001L))));
        assertEquals(0, dec("6.5").compareTo(dec("1.3").add(dec("3.03")).add(endingDiff(7002L))));
        // A successful batch moves the task parameter from A to B.
        assertEquals("B", taskParamStatus(9101L));
        List<MessageInfo> messages = MessageCenterServiceHelper.sent();
        assertEquals(sent + 1, messages.size());
        // The one new message reads "difference allocation succeeded, batch 1/1".
        assertEquals("差异分摊成功，1/1批", messages.get(sent).getContent());
    }

    @Test
    void aSecondRunRemovesTheFirstRunsBillsAndGivesTheSameBillsAndBalances() throws Exception {
        load();
        assertEquals("COMPLETED", allocate());
        Map<Long, BigDecimal> bills = allocated();
        List<String> balances = balances();
        // the standard cost difference balance keeps what cal_bal keeps, so the second run's balance check passes
        assertEquals(Arrays.asList("7001 202412 4 4", "7001 202501 2.92 2.92", "7002 202412 1 1", "7002 202501 2.17 2.17"), balances);
        // The second run has to remove the W bills of the first. The count of 4 shows that no
        // entries are left doubled.
        assertEquals("COMPLETED", allocate());
        assertEquals(bills, allocated());
        assertEquals(4, (int) Store.query("SELECT COUNT(*) FROM t_cal_stdcostdiffentry e JOIN t_cal_stdcostdiff b ON b.fid = e.fid"
                + " WHERE b.fcreatetype = ?", new Object[]{"W"}, rs -> rs.next() ? rs.getInt(1) : -1));
        assertEquals(balances, balances());
    }

    @Test
    void withTheTaskSwitchOffTheTaskReturnsWithoutAllocatingOrMessaging() throws Exception {
        load();
        // With isdo_diffalloc_by_task off, the job still completes. It creates no bills, sends no
        // message and leaves the parameter at A.
        Store.execute("UPDATE t_cal_dbparam SET fvalue = ? WHERE fkey = ?", new Object[]{"false", "isdo_diffalloc_by_task"});
        int sent = MessageCenterServiceHelper.sent().size();
        assertEquals("COMPLETED", allocate());
        assertEquals(sent, MessageCenterServiceHelper.sent().size());
        assertTrue(allocated().isEmpty());
        assertEquals("A", taskParamStatus(9101L));
    }

    @Test
    void tailPassPutsWhatAZeroBalanceStillHoldsOnTheLatestAllocatedIssue() throws Exception {
        load();
        // After the change, M2's issues are 3 + 12 = 15, so its ending quantity is 0.
        issueM2ToZero();
        assertEquals("COMPLETED", allocate());
        // rate 6.5 / 15: 1.30 and 5.20, of which the last issue gives back the 0.50 the manual bill took
        assertEquals(dec("1.3"), allocated().get(11006L));
        // The last issue takes 12 x 6.5 / 15 = 5.20, less the manual 0.50, giving 4.70. Then 1.3 +
        // 4.7 + 0.5 = 6.5, and M2's balance ends at 0.
        assertEquals(dec("4.7"), allocated().get(11008L));
        assertEquals(dec("0"), endingDiff(7002L));
        // M1 is outside the tail pass and keeps its figure from the plain run.
        assertEquals(dec("2.92"), endingDiff(7001L));
    }

    @Test
    void theTailPassLeavesOutTheOpeningDifferenceOfAnotherCalculationRange() throws Exception {
        load();
        issueM2ToZero();
        // Copies standard cost balance row 952 as row 955 in calculation range 3002, with a type P
        // difference of 10. The result matches the previous test, so that 10 does not reach the
        // tail of range 3001.
        Store.execute("INSERT INTO t_cal_standcost_bal (fid, fcalorgid, fcostaccountid, fmaterialid, fperiod, fendperiod, fcurrencyid,"
                + " fcostelementid, fcostsubelementid, fdiff_p_bal, fbaseunitid, fstorageorgunitid, fcalrangeid, faccounttype, finvtypeid)"
                + " SELECT 955, fcalorgid, fcostaccountid, fmaterialid, fperiod, fendperiod, fcurrencyid, fcostelementid, fcostsubelementid,"
                + " 10, fbaseunitid, fstorageorgunitid, 3002, faccounttype, finvtypeid FROM t_cal_standcost_bal WHERE fid = 952", null);
        assertEquals("COMPLETED", allocate());
        assertEquals(dec("4.7"), allocated().get(11008L));
        assertEquals(dec("0"), endingDiff(7002L));
    }

    /**
     * Changes the data so that M2 is fully issued and already carries a manual difference bill.
     */
    private static void issueM2ToZero() {
        // M2 is issued to zero (7 -> 12 on 11008) and issue 11006 already carries a manual difference of 0.50
        Store.execute("UPDATE t_cal_calcostrecordentry SET fbaseqty = ?, fstandardcost = ?, factualcost = ? WHERE fentryid = ?",
                new Object[]{12, 96, 96, 11008L});
        // The cost record detail row 12008 is updated too, so it matches entry 11008.
        Store.execute("UPDATE t_cal_costrecord_detail SET fbaseqty = ?, fstandardcost = ?, factualcost = ? WHERE fdetailid = ?",
                new Object[]{12, 96, 96, 12008L});
        // Bill 2003 is not of create type W, so allocated() never lists it, but its 0.50 on issue
        // 11006 counts toward M2's difference.
        Store.execute("INSERT INTO t_cal_stdcostdiff (fid, fbillno, forgid, fcostaccount, fperiodid, fbookdate, fbizdate, fbillstatus,"
                + " fbiztype, fcreatetype, fcurrencyid) VALUES (?,?,?,?,?,?,?,?,?,?,?)", new Object[]{2003L, "SCD-003", 100L, 1001L,
                202501L, java.sql.Timestamp.valueOf("2025-01-20 00:00:00"), java.sql.Timestamp.valueOf("2025-01-20 00:00:00"), "C", "B", "A", 1L});
        // The sub-entry JSON lists column names in index and one row in data. Its sub_adjustamt
        // and ddiff_p of 0.5 match the entry's fadjustamt and fdiff_p.
        String detail = "{\"data\":[[2311,1,7002,773126985240072192,773175233367685120,1,0.5,0,0,0,0.5,0,0,0,0,0,0,0,0,0]],"
                + "\"index\":[\"id\",\"seq\",\"sub_material\",\"costelement\",\"costsubelement\",\"sub_currency\",\"sub_adjustamt\","
                + "\"ddiff_g\",\"ddiff_h\",\"ddiff_k\",\"ddiff_p\",\"ddiff_q\",\"ddiff_r\",\"ddiff_m\",\"ddiff_s\",\"ddiff_t\",\"ddiff_c\","
                + "\"ddiff_x\",\"ddiff_w\",\"ddiff_y\"]}";
        Store.execute("INSERT INTO t_cal_stdcostdiffentry (fid, fentryid, fseq, fstorageorgunitid, fmaterialid, fbaseunitid, finvtypeid,"
                + " fcalrangeid, faccounttype, fqueuetype, fsignnum, finvbillid, finvbillentryid, fadjustamt, fdiff_p, fsubentryentity)"
                + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{2003L, 2301L, 1, 100L, 7002L, 11L, 71L, 3001L, "D", "1", 1,
                10003L, 11006L, new BigDecimal("0.5"), new BigDecimal("0.5"), detail});
        // Balance 904 drops to quantity 0 and keeps a difference of 6. Row 954 below gets the same
        // 6, so the two balances agree.
        Store.execute("UPDATE t_cal_bal SET fbaseqty_bal = ?, fstandardcost_bal = ?, fcostdiff_bal = ?, factualcost_bal = ? WHERE fid = ?",
                new Object[]{0, 0, 6, 6, 904L});
        Store.execute("UPDATE t_cal_standcost_bal SET fdiff_p_bal = ? WHERE fid = ?", new Object[]{6, 954L});
        // The isdo_dealtaildiff parameter is added as true.
        Store.execute("INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (?,?,?)", new Object[]{3L, "isdo_dealtaildiff", "true"});
    }

    @Test
    void partitionServiceSendsOneAllocationTaskPerBatchOfMaterials() throws Exception {
        DemoStore.load("j10-diffalloc");
        DiffAllocParamter param = new DiffAllocParamter();
        param.setReportId(9501L);
        param.setEquationSetDims("costaccount,material");
        List<Map<String, Object>> dimVals = new java.util.ArrayList<>();
        for (long material : new long[]{7001L, 7002L}) {
            Map<String, Object> vals = new HashMap<>();
            vals.put("costaccount", 1001L);
            vals.put("material", material);
            dimVals.add(vals);
        }
        // The entry key uses the same account@range form as the tag that load writes.
        param.addEntry("1001@3001", new HashSet<>(Arrays.asList(7001L, 7002L)), new HashSet<>(), dimVals);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("partialDm", new HashSet<Object>(Arrays.asList(7001L, 7002L)));
        paramMap.put("fixedParam", param);
        paramMap.put("batchSize", 1);
        paramMap.put("isSynchronous", true);
        paramMap.put("taskName", "diffalloc");
        paramMap.put("appId", "calx");
        paramMap.put("taskClass", DiffAllocNewTask.class.getName());
        paramMap.put("taskdefineid", "diffalloc");
        int sent = MessageCenterServiceHelper.sent().size();

        Set<String> taskIds = new PartitionTaskService().execute(paramMap);

        List<String> tasks = Store.query("SELECT fid, fstatus FROM t_sch_task WHERE ftaskclassname = ? ORDER BY fid",
                new Object[]{DiffAllocNewTask.class.getName()}, rs -> {
                    List<String> l = new java.util.ArrayList<>();
                    while (rs.next()) {
                        // Every dispatched task's id must be in the set the service returned.
                        assertTrue(taskIds.contains(rs.getString(1)));
                        l.add(rs.getString(2));
                    }
                    return l;
                });
        assertEquals(Arrays.asList("COMPLETED", "COMPLETED"), tasks);
        List<String> batches = Store.query("SELECT fparam || ' ' || fstatus FROM t_cal_taskparam WHERE ffunctionnum = ?"
                + " ORDER BY fparam", new Object[]{"diffalloc"}, rs -> {
                    List<String> l = new java.util.ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getString(1));
                    }
                    return l;
                });
        assertEquals(Arrays.asList("currbatch:1/2 B", "currbatch:2/2 B"), batches);
        // Each batch sends its own success message.
        assertEquals(sent + 2, MessageCenterServiceHelper.sent().size());
        // Together the two batches allocate the same four issues and leave the same ending
        // balances as the single-batch run.
        assertEquals(Arrays.asList(11005L, 11006L, 11007L, 11008L), new java.util.ArrayList<>(allocated().keySet()));
        assertEquals(dec("2.92"), endingDiff(7001L));
        assertEquals(dec("2.17"), endingDiff(7002L));
    }
}
