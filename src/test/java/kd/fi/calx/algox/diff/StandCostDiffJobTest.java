/*
 * Tests the standard cost difference job on demo data j11-standcostdiff. load adds a batch row for
 * material 7001, and runTask runs StandCostDiffTask on it through JobClient. The helpers read the
 * G bills, the ending balances and the batch status back. Later tests widen the batch, rerun it,
 * switch to group bills, and call DiffAllocServiceNew.standCostDiffAdjust, which writes and
 * dispatches its own batch.
 */
package kd.fi.calx.algox.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.standin.Store;
import kd.fi.calx.DemoStore;

/**
 * Job J11, standard-cost difference for zero balances: StandCostDiffTask as the schedule runs it,
 * and DiffAllocServiceNew.standCostDiffAdjust dispatching it.
 */
class StandCostDiffJobTest {

    /**
     * The paramid is passed as a String. The missing-row test uses this to name a row that does
     * not exist.
     */
    private static String runTask(String paramId) {
        JobInfo job = new JobInfo();
        job.setTaskClassname(StandCostDiffTask.class.getName());
        Map<String, Object> params = new HashMap<>();
        params.put("paramid", paramId);
        params.put("batchInfo", "1/1");
        job.setParams(params);
        String id = JobClient.dispatch(job);
        JobClient.runPending();
        return Store.query("SELECT fstatus FROM t_sch_task WHERE fid = ?", new Object[]{Long.valueOf(id)}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The G-type bills: "material adjustamt biztype taskid" per entry. */
    private static List<String> gBills() {
        // One line per entry, ordered by bill id. taskid holds the id of the task parameter that
        // made the bill.
        return Store.query("SELECT e.fmaterialid, e.fadjustamt, b.fbiztype, b.ftaskid FROM t_cal_stdcostdiffentry e"
                + " JOIN t_cal_stdcostdiff b ON b.fid = e.fid WHERE b.fcreatetype = ? ORDER BY b.fid", new Object[]{"G"}, rs -> {
                    List<String> l = new ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getLong(1) + " " + rs.getBigDecimal(2).stripTrailingZeros().toPlainString() + " " + rs.getString(3)
                                + " " + rs.getLong(4));
                    }
                    return l;
                });
    }

    /** The material's balance at the end of 2025-01: "quantity standard actual". */
    private static String endingBalance(long material) {
        // Returns null if the material has no 202501 balance.
        return Store.query("SELECT fbaseqty_bal, fstandardcost_bal, factualcost_bal FROM t_cal_bal WHERE fmaterialid = ? AND fperiod = ?",
                new Object[]{material, 202501}, rs -> rs.next() ? plain(rs.getBigDecimal(1)) + " " + plain(rs.getBigDecimal(2)) + " "
                        + plain(rs.getBigDecimal(3)) : null);
    }

    private static String plain(BigDecimal v) {
        return v.stripTrailingZeros().toPlainString();
    }

    private static String taskParamStatus(long id) {
        return Store.query("SELECT fstatus FROM t_cal_taskparam WHERE fid = ?", new Object[]{id}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Returns 0 when the query gives no row.
     */
    private static int count(String sql, Object... params) {
        return Store.query(sql, params, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /** J11's data with the task parameter standCostDiffAdjust writes for its one batch, the materials whose ending quantity is zero. */
    private static void load() throws Exception {
        DemoStore.load("j11-standcostdiff");
        // onlyAdjustDiff and lastLayer are true, and matIdSet holds only 7001, the material whose
        // ending quantity is zero.
        Store.execute("INSERT INTO t_cal_taskparam (fid, ffunctionnum, fparam, ftaskgroupno, fstatus, fretrycount, fparam_tag)"
                + " VALUES (9201, 'standcostdiff', 'currbatch:1/1', 9501, 'A', 0, "
                + "'{\"allocDims\":\"costaccount,material\",\"equationSetDims\":\"costaccount,material\",\"reportId\":9501,\"precision\":2,\"lastLayer\":true,\"onlyAdjustDiff\":true,"
                + "\"entityEntry\":{\"1001@3001\":{\"calOrgId\":100,\"costAccountId\":1001,\"costAccountName\":\"Account one\",\"calRangeId\":3001,\"periodId\":202501,\"period\":202501,"
                + "\"startDate\":\"2025-01-01 00:00:00\",\"endDate\":\"2025-01-31 23:59:59\",\"matIdSet\":[7001]}}}')", null);
    }

    @Test
    void taskClearsTheStandardCostLeftOnAZeroQuantityBalanceWithOneGBill() throws Exception {
        load();
        assertEquals("COMPLETED", runTask("9201"));
        // M1 keeps 50 + 96 - 144 = 2.00 at quantity 0: one out-bound bill of 2.00 clears it; M2 (7 in stock) gets none
        assertEquals(Arrays.asList("7001 2 B 9201"), gBills());
        // After the G bill, M1's quantity, standard cost and actual cost are all zero.
        assertEquals("0 0 0", endingBalance(7001L));
        // M2 keeps 7 units at 56, since it has stock.
        assertEquals("7 56 56", endingBalance(7002L));
        assertEquals("B", taskParamStatus(9201L));
        // The new bill is added to the white list once, for the audit operation on
        // cal_stdcostdiffbill.
        assertEquals(1, count("SELECT COUNT(*) FROM t_cal_whitelist WHERE fentityobject = ? AND foperatekey = ?", "cal_stdcostdiffbill", "audit"));
    }

    @Test
    void aBatchThatCannotBeProcessedFailsTheTask() throws Exception {
        load();
        // no task parameter row 9299: the batch cannot be read, and the schedule must learn it
        assertEquals("FAILED", runTask("9299"));
        assertEquals(0, gBills().size());
    }

    @Test
    void onlyZeroQuantityKeysGetABillAndASecondRunFindsNothingLeftToClear() throws Exception {
        load();
        // both materials in the batch: M2's 56.00 of standard cost is stock, not a remainder
        Store.execute("UPDATE t_cal_taskparam SET fparam_tag = REPLACE(fparam_tag, ?, ?) WHERE fid = ?",
                new Object[]{"\"matIdSet\":[7001]", "\"matIdSet\":[7001,7002]", 9201L});
        assertEquals("COMPLETED", runTask("9201"));
        assertEquals(Arrays.asList("7001 2 B 9201"), gBills());
        // the G bill of the first run is netted out: nothing remains, no new bill
        Store.execute("UPDATE t_cal_taskparam SET fstatus = ? WHERE fid = ?", new Object[]{"A", 9201L});
        assertEquals("COMPLETED", runTask("9201"));
        assertEquals(Arrays.asList("7001 2 B 9201"), gBills());
        assertEquals("0 0 0", endingBalance(7001L));
        assertEquals("B", taskParamStatus(9201L));
    }

    @Test
    void withGroupBillsOnTheBillGoesIntoAGroupBillInsteadOfTheWhiteList() throws Exception {
        load();
        // With isgroupdiffbill on, the 2 goes into one group bill. The white list stays empty, and
        // M1's entry points to the group bill.
        Store.execute("UPDATE t_cal_dbparam SET fvalue = ? WHERE fkey = ?", new Object[]{"true", "isgroupdiffbill"});
        assertEquals("COMPLETED", runTask("9201"));
        assertEquals(0, count("SELECT COUNT(*) FROM t_cal_whitelist"));
        assertEquals(1, count("SELECT COUNT(*) FROM t_cal_costdiffgroupbill WHERE fadjustamt = ?", new BigDecimal("2")));
        assertEquals(1, count("SELECT COUNT(*) FROM t_cal_stdcostdiffentry WHERE fmaterialid = ? AND fgroupdiffbillid <> 0", 7001L));
    }

    @Test
    void standCostDiffAdjustDispatchesTheTaskForTheZeroQuantityMaterialsWhenSwitchedOn() throws Exception {
        load();
        String json = Store.query("SELECT fparam_tag FROM t_cal_taskparam WHERE fid = ?", new Object[]{9201L}, rs -> rs.next() ? rs.getString(1) : null);
        // Reads the batch tag back into a parameter, then turns onlyAdjustDiff off and widens
        // matIdSet to both materials.
        DiffAllocParamter param = SerializationUtils.fromJsonString(json, DiffAllocParamter.class);
        param.setOnlyAdjustDiff(Boolean.FALSE);
        param.getEntityEntry().get("1001@3001").setMatIdSet(new HashSet<>(Arrays.asList(7001L, 7002L)));

        // With isdo_standcostadjust off, the service dispatches no task.
        Store.execute("UPDATE t_cal_dbparam SET fvalue = ? WHERE fkey = ?", new Object[]{"false", "isdo_standcostadjust"});
        new DiffAllocServiceNew().standCostDiffAdjust(param);
        assertEquals(0, count("SELECT COUNT(*) FROM t_sch_task"));

        Store.execute("UPDATE t_cal_dbparam SET fvalue = ? WHERE fkey = ?", new Object[]{"true", "isdo_standcostadjust"});
        new DiffAllocServiceNew().standCostDiffAdjust(param);
        assertEquals(1, count("SELECT COUNT(*) FROM t_sch_task WHERE ftaskclassname = ? AND fstatus = ?",
                StandCostDiffTask.class.getName(), "COMPLETED"));
        // Reads the new batch row, whose id is not 9201. Its matIdSet is narrowed to 7001, the
        // only zero-quantity material.
        String batch = Store.query("SELECT fparam || ' ' || fstatus || ' ' || fparam_tag FROM t_cal_taskparam WHERE ffunctionnum = ? AND fid <> ?",
                new Object[]{"standcostdiff", 9201L}, rs -> rs.next() ? rs.getString(1) : null);
        assertTrue(batch.startsWith("currbatch:1/1 B "), batch);
        assertTrue(batch.contains("\"matIdSet\":[7001]"), batch);
        assertEquals(1, gBills().size());
        assertTrue(gBills().get(0).startsWith("7001 2 B "));
        assertEquals("0 0 0", endingBalance(7001L));
    }
}
