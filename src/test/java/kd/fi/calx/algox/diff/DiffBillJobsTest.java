/*
 * Tests two jobs on demo data. The diff bill check form is driven through FormHost by typing bill
 * numbers and clicking OK. Two delete tasks run through JobClient, and the bill tables are read
 * back by id afterwards. Each test reloads its own database, and some rewrite a task parameter's
 * retry count and bill list to choose how the task treats each bill.
 */
package kd.fi.calx.algox.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.standin.FormHost;
import kd.bos.standin.Store;
import kd.fi.calx.DemoStore;
import kd.fi.calx.algox.diff.formplugin.DiffBillCheckPlugin;

/**
 * Jobs J13 (diff bill consistency check) and J12 (deleting allocation bills), started as the host
 * starts them.
 */
class DiffBillJobsTest {

    private static FormHost openCheckForm() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cal_diffbillcheck");
        return FormHost.open(p, new DiffBillCheckPlugin());
    }

    /**
     * Row index -1 sets a header field. The result is the latest output after the click.
     */
    private static String check(FormHost form, String billNos) {
        form.userSetValue("billnos_tag", billNos, -1);
        form.userClick("btnok");
        return form.getShown().get(form.getShown().size() - 1);
    }

    @Test
    void checkNamesTheBillWhoseEntryDiffersFromItsSubEntries() throws Exception {
        DemoStore.load("j13-diffbillcheck");
        FormHost form = openCheckForm();
        // Checking both bills names the out-bound bill OUT-007, entry 1201, whose entry amount
        // differs from its sub-entries. SCD-001 alone passes, with a message that every entry's
        // adjustment amount matches its carry-over detail differences. Blank input asks for bill
        // numbers. An unknown number reports that no standard cost difference bill was found.
        assertEquals("MESSAGE diffInfo BillNos:[invBillNo:OUT-007entryId:1201]", check(form, "SCD-001,SCD-002"));
        assertEquals("MESSAGE 校验通过，所有分录的调整金额与结转明细差异金额一致", check(form, "SCD-001"));
        assertEquals("MESSAGE 请输入单据编号", check(form, " "));
        assertEquals("MESSAGE 未查询到对应的标准成本差异单", check(form, "SCD-999"));
    }

    /**
     * params alternate key and value. An odd count throws ArrayIndexOutOfBoundsException on the
     * missing value.
     */
    private static String run(String taskClass, Object... params) {
        JobInfo job = new JobInfo();
        job.setTaskClassname(taskClass);
        java.util.Map<String, Object> map = new java.util.HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        job.setParams(map);
        String id = JobClient.dispatch(job);
        JobClient.runPending();
        return Store.query("SELECT fstatus FROM t_sch_task WHERE fid = ?", new Object[]{Long.valueOf(id)}, rs -> rs.next() ? rs.getString(1) : null);
    }

    private static List<Long> ids(String table) {
        return ids(table, "fid");
    }

    /**
     * The table and key are pasted into the SQL as text, and no parameters are bound.
     */
    private static List<Long> ids(String table, String key) {
        return Store.query("SELECT " + key + " FROM " + table + " ORDER BY " + key, null, rs -> {
            List<Long> l = new java.util.ArrayList<>();
            while (rs.next()) {
                l.add(rs.getLong(1));
            }
            return l;
        });
    }

    @Test
    void deleteTasksRemoveTheListedBillsTheirStatusAllows() throws Exception {
        DemoStore.load("j12-deletebills");
        // First run: every listed bill is unaudited; only the audited one succeeds and is deleted.
        assertEquals("COMPLETED", run(DeleteStdCostDiffBillTask.class.getName(), "paramid", 9001L, "entity", "cal_stdcostdiffbill"));
        assertEquals(Arrays.asList(2002L, 2003L), ids("t_cal_stdcostdiff"));
        assertEquals(Arrays.asList(2003L), ids("t_cal_stdcostdiffentry"));
        // Retried run: the audited bill is unaudited, the submitted one unsubmitted, both deleted.
        assertEquals("COMPLETED", run(DeleteCostAdjustBillTask.class.getName(), "paramid", 9002L));
        assertEquals(Arrays.asList(3003L), ids("t_cal_costadjustbill"));
        assertEquals(0, ids("t_cal_costadjust_detail", "fdetailid").size());
    }

    @Test
    void aFirstRunOfTheAdjustmentBillDeleteUnauditsEveryListedBill() throws Exception {
        DemoStore.load("j12-deletebills");
        // Retry count 0 with only bill 3001 listed: a first run removes 3001 and leaves the other
        // two bills.
        Store.execute("UPDATE t_cal_taskparam SET fretrycount = 0, fparam_tag = '[3001]' WHERE fid = 9002", null);
        assertEquals("COMPLETED", run(DeleteCostAdjustBillTask.class.getName(), "paramid", 9002L));
        assertEquals(Arrays.asList(3002L, 3003L), ids("t_cal_costadjustbill"));
    }

    @Test
    void retriedStdBillDeleteSortsBillsByStatusAndAFailingUnauditFailsTheTask() throws Exception {
        DemoStore.load("j12-deletebills");
        Store.execute("UPDATE t_cal_taskparam SET fretrycount = 1, fparam_tag = '[2002,2003]' WHERE fid = 9001", null);
        // 2002 is only saved: deleted without an operation; 2003 audited: unaudited and deleted.
        assertEquals("COMPLETED", run(DeleteStdCostDiffBillTask.class.getName(), "paramid", 9001L, "entity", "cal_stdcostdiffbill"));
        assertEquals(Arrays.asList(2001L), ids("t_cal_stdcostdiff"));
        // A first run whose only bill cannot be unaudited throws, and the bill stays.
        Store.execute("UPDATE t_cal_stdcostdiff SET fbillstatus = 'B' WHERE fid = 2001", null);
        Store.execute("UPDATE t_cal_taskparam SET fretrycount = 0, fparam_tag = '[2001]' WHERE fid = 9001", null);
        assertEquals("FAILED", run(DeleteStdCostDiffBillTask.class.getName(), "paramid", 9001L, "entity", "cal_stdcostdiffbill"));
        assertEquals(Arrays.asList(2001L), ids("t_cal_stdcostdiff"));
    }
}
