// Stand-in for the host API: the cal app's balance recalculation task.
package kd.fi.cal.formplugin.calculate.in;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.standin.Balances;

/**
 * Recalculates the balance (cal_bal) as the parameter "param" asks: the JSON of the plug-in's
 * balance recalculation parameters, with the cost accounts (costAccColl), the period id to start
 * from (period) and the materials (materialIdSet; empty means every material of the accounts). The
 * balance of those accounts and materials is rebuilt from the posted bills of that period and the
 * later ones.
 */
public class BalanceReCalTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(BalanceReCalTask.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        Object text = params == null ? null : params.get("param");
        if (text == null) {
            throw new IllegalArgumentException("BalanceReCalTask: no parameter \"param\"");
        }
        JSONObject param = JSONObject.parseObject(text.toString());
        Set<Long> costAccountIds = longs(param.getJSONArray("costAccColl"));
        Long periodId = param.getLong("period");
        Set<Long> materialIds = longs(param.getJSONArray("materialIdSet"));
        LOG.info("BalanceReCalTask task " + params.get("taskid") + ": cost accounts " + costAccountIds + ", period " + periodId
                + ", materials " + (materialIds.isEmpty() ? "all" : materialIds.size()));
        Balances.recalculate(costAccountIds, periodId, materialIds);
    }

    private static Set<Long> longs(JSONArray values) {
        Set<Long> ids = new LinkedHashSet<>();
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                ids.add(values.getLong(i));
            }
        }
        return ids;
    }
}
