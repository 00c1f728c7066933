// Stand-in for the host API: runs work on the management-accounting thread pool; here a new thread per job.
package kd.bos.ext.macc.thread;

import kd.bos.context.RequestContext;

public class MaccThreadHelper {
    private MaccThreadHelper() {
    }

    public static void execute(Runnable job, MaccTaskType type, RequestContext ctx) {
        Thread t = new Thread(job, "macc-" + type);
        t.setDaemon(true);
        t.start();
    }
}
