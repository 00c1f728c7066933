/*
 * Tests concurrent out-cost calculation and the timed task that follows it up, on J1's data plus
 * material 7003. distributcal submits the calculate-out form with concurrency 3, a chosen batch
 * size and ticked check items, then runs the queued jobs. timedTask dispatches
 * CalculateOutTimedTask with its parameters as text. The assertions read t_cal_task: a run leaves
 * the main task at B while sub-tasks finish, fail or wait. Each later timed run retries or
 * re-dispatches sub-tasks, or closes the main task as A or D.
 */
package kd.fi.calx.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.standin.FormHost;
import kd.bos.standin.Launcher;
import kd.bos.standin.Store;
import kd.fi.calx.DemoStore;

/**
 * Jobs J5 (concurrent out-cost calculation) and J6 (its timed follow-up), on J1's data plus a
 * third material, one material per sub-task.
 */
class CalculateOutConcurrentJobTest {

    /** The calculate-out form run concurrently, the given check items ticked. */
    private static void distributcal(int batchmatsize, long... checkItems) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cal_out_calculate");
        FormHost form = FormHost.open(p, new CalculateOutCostPlugin());
        form.userSetValue("weightavg", 1, -1);
        form.userSetValue("isconcurrency", true, -1);
        form.userSetValue("concurrency", 3, -1);
        form.userSetValue("batchmatsize", batchmatsize, -1);
        form.userSetValue("batchrowsize", 50000, -1);
        form.userSetValue("costaccount", 1001L, 0);
        // Each check item takes its own entry row i and is ticked in the same row.
        for (int i = 0; i < checkItems.length; i++) {
            form.userSetValue("checkitem", checkItems[i], i);
            form.userSetValue("ischeck", true, i);
        }
        form.userOperate("distributcal");
        JobClient.runPending();
    }

    /** CalculateOutTimedTask as the schedule runs it, with its parameters as text. */
    private static void timedTask(String waitTimeOutMins) {
        Map<String, Object> params = new HashMap<>();
        // Every value is a string, because the task gets its parameters as text from the schedule.
        params.put("hour", "24");
        params.put("times", "2");
        params.put("waitTimeOutMins", waitTimeOutMins);
        params.put("runTimeOutMins", "60");
        JobInfo job = new JobInfo();
        job.setName("timed");
        job.setTaskClassname(CalculateOutTimedTask.class.getName());
        job.setParams(params);
        JobClient.dispatch(job);
        JobClient.runPending();
    }

    private static List<String> rows(String sql) {
        return Store.query(sql, null, rs -> {
            List<String> l = new ArrayList<>();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    sb.append(i == 1 ? "" : " ").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
                }
                l.add(sb.toString());
            }
            return l;
        });
    }

    private static String mainTask() {
        // Fails unless exactly one main task exists.
        List<String> l = rows("SELECT fstatus FROM t_cal_task WHERE fismaintask = '1'");
        assertEquals(1, l.size(), "one main task");
        return l.get(0);
    }

    /** Status and times of the sub-tasks, by batch. */
    private static List<String> subTasks() {
        // ftimes counts how often the timed task has run a sub-task again.
        return rows("SELECT fstatus, ftimes FROM t_cal_task WHERE fismaintask = '0' ORDER BY fid");
    }

    @Test
    void concurrentRunCostsAsJ1ThroughThreeSubTasksAndTheTimedTaskClosesIt() throws Exception {
        DemoStore.load("j5-concurrent");
        // Batch size 1 with three materials gives three sub-tasks, with check items 1301 and 1302
        // ticked.
        distributcal(1, 1301L, 1302L);

        assertEquals(List.of("11005 6 90", "11006 6.4666666667 19.4", "11007 6 72", "11008 6.4666666667 45.27", "11010 9 36"),
                rows("SELECT fentryid, funitactualcost, factualcost FROM t_cal_calcostrecordentry WHERE fqueuetype = '1' ORDER BY fentryid"));
        assertEquals(List.of("A 0", "A 0", "A 0"), subTasks());
        // The third batch's result tag holds one record id.
        assertEquals(List.of("[10000000003]"), rows("SELECT fresultparams_tag FROM t_cal_task WHERE fname LIKE '%3/3%'"));
        assertEquals("B", mainTask());
        assertEquals(List.of("1228995490352290816 B"), rows("SELECT fchecktask, fstatus FROM t_cal_datacheck_result"));

        // With a 180 minute wait nothing is dispatched again; all sub-tasks are A, so the main
        // task closes with an end time.
        timedTask("180");
        assertEquals("A", mainTask());
        assertEquals(1, rows("SELECT fid FROM t_cal_task WHERE fismaintask = '1' AND fendtime IS NOT NULL").size());
        // The check after the calculation runs for the main task.
        assertEquals(List.of("1228995490352290816 B", "1234050040448761856 B"),
                rows("SELECT r.fchecktask, r.fstatus FROM t_cal_datacheck_result r JOIN t_cal_task t ON t.fid = r.fcheckplan"
                        + " WHERE t.fismaintask = '1' ORDER BY r.fchecktask"));
        // Material 7003 ends period 202501 at 54.
        assertEquals(List.of("54"), rows("SELECT factualcost_bal FROM t_cal_bal WHERE fmaterialid = 7003 AND fperiod = 202501"));
    }

    @Test
    void timedTaskRetriesAFailedSubTaskThenFailsTheMainTask() throws Exception {
        DemoStore.load("j5-concurrent");
        // The extra SQL adds a fourth sub-task that fails (D) on its first run.
        Launcher.load(new File("stubs/demo/j6-failingsubtask.sql"));
        distributcal(1);
        assertEquals(List.of("A 0", "A 0", "A 0", "D 0"), subTasks());
        assertEquals("B", mainTask());

        timedTask("180");
        // Each timed run runs the failed sub-task again and adds one to ftimes, while the main
        // task stays B.
        assertEquals(List.of("A 0", "A 0", "A 0", "D 1"), subTasks());
        assertEquals("B", mainTask());
        timedTask("180");
        assertEquals(List.of("A 0", "A 0", "A 0", "D 2"), subTasks());
        assertEquals("B", mainTask());
        // times = 2: the sub-task is not run again and the main task fails.
        timedTask("180");
        assertEquals(List.of("A 0", "A 0", "A 0", "D 2"), subTasks());
        assertEquals("D", mainTask());
        // Four partition task rows exist, one per sub-task, although the failed sub-task ran three
        // times.
        assertEquals(List.of("4"), rows("SELECT COUNT(*) FROM t_sch_task WHERE ftaskclassname = '" + CalculateOutPartitionTask.class.getName() + "'"));
        // The failed sub-task's progress still reads 100.
        assertEquals(List.of("100"), rows("SELECT p.fprogress FROM t_cal_progress p JOIN t_cal_task t ON t.fprogressid = p.fid WHERE t.fstatus = 'D'"));
    }

    @Test
    void aSubTaskWaitingLongerThanWaitTimeOutMinsIsDispatchedAgain() throws Exception {
        DemoStore.load("j5-concurrent");
        distributcal(1);
        // The third sub-task is back to created (C), as if its job had not started yet.
        Store.execute("UPDATE t_cal_task SET fstatus = 'C' WHERE fname LIKE '%3/3%'", null);
        // The sub-task has waited less than 180 minutes, so it stays C.
        timedTask("180");
        assertEquals(List.of("A 0", "A 0", "C 0"), subTasks());
        assertEquals("B", mainTask());
        // With a limit of 0 it has waited too long, so it is dispatched again, runs to A and has
        // ftimes 1.
        timedTask("0");
        assertEquals(List.of("A 0", "A 0", "A 1"), subTasks());
        // The next timed run finds every sub-task A and closes the main task.
        timedTask("0");
        assertEquals("A", mainTask());
    }

    @Test
    void materialsOfOneSortGroupShareASubTask() throws Exception {
        DemoStore.load("j5-concurrent");
        // Group 5 joins 7001 and 7003 under account 1001, so they go into one batch of two and
        // 7002 follows alone.
        Store.execute("INSERT INTO t_cal_sortresult (fid, fgroupno, fmaterialid, fcostaccountid) VALUES (1, 5, 7001, 1001), (2, 5, 7003, 1001)", null);
        // A batch is closed when the next material would make it batchmatsize (2); a group is never split.
        distributcal(2);
        // The names carry 1/2 with two materials and 2/2 with one, ordered by name.
        assertEquals(List.of("出库核算第1/2批，共2个物料", "出库核算第2/2批，共1个物料"),
                rows("SELECT fname FROM t_cal_task WHERE fismaintask = '0' ORDER BY fname"));
        assertEquals(List.of("11005 90", "11006 19.4", "11007 72", "11008 45.27", "11010 36"),
                rows("SELECT fentryid, factualcost FROM t_cal_calcostrecordentry WHERE fqueuetype = '1' ORDER BY fentryid"));
    }

    @Test
    void aFailedCheckBeforeStopsTheRunAndASecondRunOfTheAccountIsRefused() throws Exception {
        DemoStore.load("j5-concurrent");
        // The check before looks for cost records not audited.
        Store.execute("UPDATE t_cal_calcostrecord SET fbillstatus = 'A' WHERE fid = 10000000004", null);
        // The record set to status A fails the check, so the main task ends D with no sub-task and
        // a message is sent.
        distributcal(1, 1301L);
        assertEquals("D", mainTask());
        assertEquals(List.of(), subTasks());
        assertTrue(MessageCenterServiceHelper.sent().stream().anyMatch(m -> "出库核算检查不通过，请选中主任务，联查检查结果。".equals(m.getContent())));

        // The record is restored, but every task is set to B, so a task on the account appears to
        // be running.
        Store.execute("UPDATE t_cal_calcostrecord SET fbillstatus = 'C' WHERE fid = 10000000004", null);
        Store.execute("UPDATE t_cal_task SET fstatus = 'B'", null);
        // The second run is refused with a message and creates no sub-task.
        distributcal(1);
        assertEquals(List.of(), subTasks());
        assertTrue(MessageCenterServiceHelper.sent().stream().anyMatch(m -> "同一账簿下存在正在运行出库核算任务，请稍后再试。".equals(m.getContent())));
    }
}
