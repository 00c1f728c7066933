// Stand-in for the host API: dispatches jobs. A job is recorded as a sch_task row (SCHEDULED) and
// runs later in this process, as the host runs it later on a worker: when the action that
// dispatched it is over (the launcher runs the pending jobs after each command), or when someone
// asks the schedule for task statuses (a query of sch_task by status runs the pending jobs first).
// A job that runs is BEGIN, then COMPLETED or FAILED. Jobs run in the order they were dispatched;
// jobs dispatched by a running job wait for it, unless it waits for them: a query of sch_task by status
// or of a data check result (cal_datacheck_result) runs the pending jobs even inside a running job
// (runPendingNow).
package kd.bos.schedule.executor;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.standin.Store;

public class JobClient {
    private static final Log LOG = LogFactory.getLog(JobClient.class);
    private static final Deque<Object[]> PENDING = new ArrayDeque<>();
    private static int running;

    private JobClient() {
    }

    public static synchronized String dispatch(JobInfo job) {
        long id = Store.nextIds(1)[0];
        Date now = new Date();
        Store.execute("INSERT INTO t_sch_task (fid, fjobname, ftaskclassname, fstatus, frunat, fstarttime, fmessage) VALUES (?,?,?,?,?,?,?)",
                new Object[]{id, job.getName(), job.getTaskClassname(), "SCHEDULED", String.valueOf(now.getTime()), now, " "});
        PENDING.add(new Object[]{id, job});
        return String.valueOf(id);
    }

    /** Runs the pending jobs, and the jobs they dispatch, unless a job is running already. */
    public static synchronized void runPending() {
        if (running > 0) {
            return;
        }
        runPendingNow();
    }

    /**
     * Runs the pending jobs now, also inside a running job: one that waits for the result of a job
     * it dispatched, which the host runs on another worker meanwhile.
     */
    public static synchronized void runPendingNow() {
        while (!PENDING.isEmpty()) {
            Object[] next = PENDING.poll();
            running++;
            try {
                run((Long) next[0], (JobInfo) next[1]);
            } finally {
                running--;
            }
        }
    }

    private static void run(long id, JobInfo job) {
        Store.execute("UPDATE t_sch_task SET fstatus = ?, fstarttime = ? WHERE fid = ?", new Object[]{"BEGIN", new Date(), id});
        String status = "COMPLETED";
        String message = " ";
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setTaskId(String.valueOf(id));
            task.execute(RequestContext.get(), job.getParams() == null ? new HashMap<>() : job.getParams());
        } catch (Exception | LinkageError e) {
            status = "FAILED";
            message = String.valueOf(e);
            LOG.error("task " + job.getTaskClassname() + " failed", e);
        }
        Store.execute("UPDATE t_sch_task SET fstatus = ?, fendtime = ?, fmessage = ? WHERE fid = ?", new Object[]{status, new Date(), message, id});
    }
}
