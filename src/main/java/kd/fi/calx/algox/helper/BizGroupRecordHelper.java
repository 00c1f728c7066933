/*
 * Fetches the group records for the calculation ranges of a holder. On the first request,
 * loadGroupRecord collects the materials of each cost account and asks the group record service
 * for a cache id. Every request then opens a new data set on that cache and narrows it with a
 * period filter built from the same ranges. close releases the cache, and a later request loads it
 * again.
 */
package kd.fi.calx.algox.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.calx.algox.CalOutDataRangeHolder;

/**
 * 业务数据成组模式下的成组记录。
 * <p>
 * 成组记录由核算服务 CalGroupRecordService 按成本账簿、物料生成并放进缓存数据集，这里按核算范围的期间取用：
 * 需要后续期间一并计算时取起始期间及以后的成组记录，否则只取当期的。缓存数据集在第一次取用时生成，
 * 之后每次取用都返回一个新的数据集，{@link #close()} 时释放。
 */
public class BizGroupRecordHelper {

    private static final Log logger = LogFactory.getLog(BizGroupRecordHelper.class);

    private final CalOutDataRangeHolder holder;

    /**
     * 成组记录的查询字段，需含 costaccount、period
     */
    private final String selectFields;

    /**
     * Null before the first request and again after close.
     */
    private CachedDataSet cachedDataSet;

    public BizGroupRecordHelper(CalOutDataRangeHolder holder, String selectFields) {
        this.holder = holder;
        this.selectFields = selectFields;
    }

    /**
     * 核算范围内的成组记录。
     *
     * @return 按 selectFields 取数的数据集，由调用方关闭
     */
    public DataSet getGroupBillRecordDS() {
        if (cachedDataSet == null) {
            cachedDataSet = loadGroupRecord();
        }
        // Opened with false here, and with true only in close, which releases the cache.
        DataSet dataSet = cachedDataSet.toDataSet(Algo.create(BizGroupRecordHelper.class.getName()), false);
        String periodFilter = getPeriodFilter();
        if (periodFilter != null) {
            // Without ranges the data set is returned unfiltered.
            dataSet = dataSet.filter(periodFilter);
        }
        return dataSet;
    }

    /**
     * 释放缓存的成组记录。
     */
    public void close() {
        if (cachedDataSet != null) {
            cachedDataSet.toDataSet(Algo.create(BizGroupRecordHelper.class.getName()), true).close();
            cachedDataSet = null;
        }
    }

    private CachedDataSet loadGroupRecord() {
        // 成本账簿 → 物料；账簿下有全物料范围时物料为 null
        Map<Long, Set<Object>> costAccount2MaterialidMap = new HashMap<>(16);
        Set<Long> allMaterialAccounts = new HashSet<>(16);
        for (CalOutDataRangeHolder.CalOutRange range : holder.getMergeRangeListNoRangeId()) {
            Long costAccountId = range.getCostAccountId();
            // Once an account has an all-material range, its entry stays null and later ranges of
            // that account add no materials.
            if (range.isAllMaterial() || allMaterialAccounts.contains(costAccountId)) {
                allMaterialAccounts.add(costAccountId);
                costAccount2MaterialidMap.put(costAccountId, null);
                continue;
            }
            // Materials of several ranges of one account end up in one set.
            Set<Object> materialIds = costAccount2MaterialidMap.computeIfAbsent(costAccountId, k -> new HashSet<>(128));
            for (Set<Object> materialSet : range.getMaterialSetList()) {
                materialIds.addAll(materialSet);
            }
        }
        String cacheId = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupRecordService",
                "getGroupRecordDS", new Object[] {costAccount2MaterialidMap, selectFields});
        // The service reports a failure by returning the exception text instead of a cache id.
        if (cacheId == null || cacheId.startsWith(Exception.class.getName())) {
            logger.error("BizGroupRecordHelper.loadGroupRecord 成组关系获取失败：" + cacheId);
            throw new KDBizException(String.valueOf(cacheId));
        }
        return Algo.getCacheDataSet(cacheId);
    }

    /**
     * 各成本账簿按核算范围期间的过滤条件；没有核算范围时为 null。
     */
    private String getPeriodFilter() {
        // 同一账簿取最早的期间
        Map<Long, Long> costAccountPeriodMap = new HashMap<>(16);
        for (CalOutDataRangeHolder.CalOutRange range : holder.getMergeRangeListNoRangeId()) {
            // Ranges of account 1 at periods 5 and 3 give period 3.
            costAccountPeriodMap.merge(range.getCostAccountId(), range.getPeriodId(), Math::min);
        }
        if (costAccountPeriodMap.isEmpty()) {
            return null;
        }
        // Example: account 1 with period 3 gives "(costaccount = 1 and period >= 3)" when later
        // periods are calculated, otherwise the same with " = "; several accounts are joined by
        // or.
        String periodCp = holder.isNeedCalculatedLater() ? " >= " : " = ";
        StringBuilder filter = new StringBuilder();
        for (Map.Entry<Long, Long> entry : costAccountPeriodMap.entrySet()) {
            if (filter.length() > 0) {
                filter.append(" or ");
            }
            filter.append("(costaccount = ").append(entry.getKey().longValue())
                    .append(" and period").append(periodCp).append(entry.getValue().longValue()).append(')');
        }
        return filter.toString();
    }
}
