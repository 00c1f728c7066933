// Stand-in for the host API: the host's difference allocation wizard, a form of another app of the host. On finishing
// it hands the allocation to the plug-in's PartitionTaskService and, for the last layer, to standCostDiffAdjust.
package kd.bos.standin;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.calx.algox.diff.DiffAllocNewTask;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.DiffAllocServiceNew;
import kd.fi.calx.algox.diff.PartitionTaskService;

/**
 * The wizard's part only: the allocation parameter comes as the JSON cal_taskparam holds; the partial dimensions it
 * hands are the materials of the parameter's entries (allocation by material, cal parameter diff_alloc_dims_ismat
 * on), split by the plug-in into batches of {@code batchSize} (its own default when null); the wizard waits for the
 * batches' tasks.
 */
public final class DiffAllocWizard {
    private DiffAllocWizard() {
    }

    public static void finish(String paramJson, Integer batchSize) {
        DiffAllocParamter param = SerializationUtils.fromJsonString(paramJson, DiffAllocParamter.class);
        Set<Object> materials = new LinkedHashSet<>();
        for (DiffAllocParamterEntry entry : param.getEntityEntry().values()) {
            materials.addAll(entry.getMatIdSet());
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("partialDm", materials);
        paramMap.put("fixedParam", param);
        if (batchSize != null) {
            paramMap.put("batchSize", batchSize);
        }
        paramMap.put("isSynchronous", true);
        paramMap.put("taskName", "diffalloc");
        paramMap.put("appId", "calx");
        paramMap.put("taskClass", DiffAllocNewTask.class.getName());
        paramMap.put("taskdefineid", "diffalloc");
        new PartitionTaskService().execute(paramMap);
        if (param.isLastLayer()) {
            new DiffAllocServiceNew().standCostDiffAdjust(param);
        }
    }
}
