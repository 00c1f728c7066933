// Stand-in for the host API: splits the parameters of a partition task into the parameters of its sub-tasks.
package kd.mpscmm.msbd.partitiontask.api;

import java.util.List;
import java.util.Map;

public interface IPartitionTaskExecutor {
    List<Map<String, Object>> analyseAndPartitionParams(Map<String, Object> options, Map<String, Object> taskParams) throws Exception;
}
