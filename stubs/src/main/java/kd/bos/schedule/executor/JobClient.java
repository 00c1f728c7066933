// Stand-in for the host API: dispatches jobs. A job is recorded as a sch_task row and its task class runs at once, in
// this process; the row ends COMPLETED or FAILED. The call returns the sch_task id.
package kd.bos.schedule.executor;

import java.util.Date;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.standin.Store;

public class JobClient {
    private static final Log LOG = LogFactory.getLog(JobClient.class);

    private JobClient() {
    }

    public static String dispatch(JobInfo job) {
        long id = Store.nextIds(1)[0];
        String taskId = String.valueOf(id);
        Date now = new Date();
        Store.execute("INSERT INTO t_sch_task (fid, fjobname, ftaskclassname, fstatus, frunat, fstarttime, fmessage) VALUES (?,?,?,?,?,?,?)",
                new Object[]{id, job.getName(), job.getTaskClassname(), "BEGIN", String.valueOf(now.getTime()), now, " "});
        String status = "COMPLETED";
        String message = " ";
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setTaskId(taskId);
            task.execute(RequestContext.get(), job.getParams() == null ? new HashMap<>() : job.getParams());
        } catch (Exception | LinkageError e) {
            status = "FAILED";
            message = String.valueOf(e);
            LOG.error("task " + job.getTaskClassname() + " failed", e);
        }
        Store.execute("UPDATE t_sch_task SET fstatus = ?, fendtime = ?, fmessage = ? WHERE fid = ?", new Object[]{status, new Date(), message, id});
        return taskId;
    }
}
