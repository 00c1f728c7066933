/*
 * Runs a chain of processors whose class names are configured in cal_actionchain for a service
 * type and action. getServiceSetting returns the implementing class names ordered by entry.exeseq.
 * doBizChain instantiates each name through getProcessByName and runs it on the rows, stopping at
 * the first processor that returns a non-empty map.
 */
package kd.fi.calx.algox.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.processor.IBizProcessor;

public class CalServiceHelper {
    private static final Log logger = LogFactory.getLog(CalServiceHelper.class);

    /**
     * Returns an empty map when either list is null or empty. The chain ends early when a
     * processor yields a non-empty map, so a non-empty result means a later processor never ran.
     * Any exception, including a failure to instantiate a class, is logged and rethrown wrapped in
     * KDBizException.
     */
    public Map<Long, String> doBizChain(List<String> implClassList, List<LocalRow> rows) throws KDBizException {
        Map<Long, String> result = new HashMap(16);
        if (implClassList != null && !implClassList.isEmpty() && rows != null && !rows.isEmpty()) {
            try {
                for (int i = 0; i < implClassList.size(); ++i) {
                    String className = implClassList.get(i);
                    IBizProcessor process = getProcessByName(className);
                    if (process == null) {
                        break;
                    }
                    long startTime = System.currentTimeMillis();
                    if (process != null) {
                        // Each processor's result replaces the previous one; only the last value
                        // returned is kept.
                        result = process.doProcessor(rows);
                        logger.info(process.getClass().getName() + "耗时：" + (System.currentTimeMillis() - startTime) + "ms");
                    }
                    if (result != null && !result.isEmpty()) {
                        return result;
                    }
                }
            } catch (Exception e) {
                logger.error("CalServiceHelper->doBizChain error", e);
                if (result == null) {
                    result = new HashMap(16);
                }
                result.put(rows.get(0).getHeadid(), ResManager.loadKDString("配置该接口实例化出现异常", "CalServiceHelper_1", "fi-calx-algox", new Object[0]));
                throw new KDBizException(e, null, new Object[0]);
            }
            if (implClassList.size() == 0) {
                logger.info("没有配置相应接口");
            }
            return result;
        }
        return result;
    }

    /**
     * Loads the class by name and calls its no-arg constructor; a class that does not implement
     * IBizProcessor fails with ClassCastException when the new instance is assigned.
     */
    public static IBizProcessor getProcessByName(String className) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        Class<IBizProcessor> process = (Class<IBizProcessor>)Class.forName(className);
        IBizProcessor instance = process.newInstance();
        return instance;
    }

    public static List<String> getServiceSetting(String serviceType, String actionName) {
        String fields = "entry.exeseq,entry.implclass";
        // Both service type and action name must match; the query name also joins the two, e.g.
        // "CalServiceHelper.getServiceSetting.AB" for "A" and "B".
        QFilter settingFilter = new QFilter("servicetype", "=", (Object)serviceType);
        settingFilter.and(new QFilter("actionname", "=", (Object)actionName));
        DataSet dataSet = QueryServiceHelper.queryDataSet("CalServiceHelper.getServiceSetting." + serviceType + actionName, "cal_actionchain", fields, new QFilter[]{settingFilter}, "entry.exeseq");
        List<String> implList = new ArrayList<>(32);
        try {
            // Class names are added in exeseq order, which is the order doBizChain runs them in.
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String implClassStr = row.get("entry.implclass").toString();
                implList.add(implClassStr);
            }
        } finally {
            dataSet.close();
        }
        return implList;
    }
}
