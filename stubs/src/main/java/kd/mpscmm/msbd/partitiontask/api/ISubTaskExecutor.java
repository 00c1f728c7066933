// Stand-in for the host API: runs one sub-task of a partition task.
package kd.mpscmm.msbd.partitiontask.api;

import java.util.Map;

public interface ISubTaskExecutor {
    void execute(Map<String, Object> params) throws Exception;
}
