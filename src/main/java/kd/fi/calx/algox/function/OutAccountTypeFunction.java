/*
 * Splits one reduce group of rows into account-type calculations and runs them together. It first
 * registers every row, sorted by business entry, with the group bill holder in the shared context.
 * It then builds one filter per distinct material, cost account, calc range, period and group
 * sequence, in group-sequence order. Each filtered set is cut by calculation dimension into
 * calc-range data sets. Each of those becomes an account type bound to the same context, and
 * `execute` runs them all at the end.
 */
package kd.fi.calx.algox.function;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.accounttype.IAccountType;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.util.ArrayUtils;

/**
 * description: 发出核算类型，将rowX中的数据按分组转成核算类型并执行
 *
 */
public class OutAccountTypeFunction extends AbstractAccountTypeFunction {

    private static final long serialVersionUID = -3337981435698990329L;

    public OutAccountTypeFunction(RowMeta rowMeta, CommonInfo commonInfo, Map<Long, CostAccount> costAccountMap) {
        super(rowMeta, commonInfo, costAccountMap);
    }

    /**
     * The try-with-resources closes `dataSet` and `ctx` on every exit, including the early return
     * when no group rows exist.
     */
    public void reduce(Iterable<RowX> rows, Collector collector) {
        try (DataSet dataSet = createDataSet(rows);
             AlgoContext ctx = Algo.newContext()) {
            AccountTypeContext context = createContext(collector);
            // Sorting by entry id, then `calbilltype` and `grouptype` descending, fixes the order
            // rows reach the group bill holder. The holder is filled before any account type is
            // created.
            DataSet groupDs = dataSet.copy()
                .orderBy(new String[]{"bizbillentryid", "calbilltype desc", "grouptype desc"});
            // 组织单据
            while (groupDs.hasNext()) {
                Row next = groupDs.next();
                context.getGroupBillHolder().addGroupRecord(next);
            }

            List<IAccountType> accountTypeList = new ArrayList<>();
            // 存货核算维度组合/物料分别对应为一组
            DataSet CAandMSeqGroupSet = dataSet.copy().groupBy(new String[]{"material", "costaccount", "calRange", "periodid", "groupseq"})
                .finish().orderBy(new String[]{"groupseq"}); // 这里要按照groupSeq大小顺序执行
            // 每组生成一个过滤条件
            List<String> filters = new ArrayList<>(4);
            // Each row yields a filter such as "material = 101 and costaccount = 7 and calRange =
            // 3 and periodid = 12 and groupseq = 1". Filters are added in ascending `groupseq`
            // order.
            while (CAandMSeqGroupSet.hasNext()) {
                Row row = CAandMSeqGroupSet.next();
                Long costaccount = row.getLong("costaccount");
                Long material = row.getLong("material");
                Long calRange = row.getLong("calRange");
                Long periodid = row.getLong("periodid");
                int groupseq = row.getInteger("groupseq");
                filters.add("material = " + material + " and costaccount = " + costaccount
                    + " and calRange = " + calRange + " and periodid = " + periodid + " and groupseq = " + groupseq);
            }
            if (filters.isEmpty()) {
                return;
            }
            // Lists.partition rejects a non-positive size, so this parameter must be at least 1.
            // With 10 filters and size 4, three `splitByFilter` calls receive 4, 4 and 2 filters.
            int batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CALX_OUTFILTERS_SIZE);

            List<DataSet[]> dataSetLists = new ArrayList<>(16);
            Lists.partition(filters, batchSize).forEach((list) -> {
                dataSetLists.add(dataSet.copy().splitByFilter(list.toArray(new String[0]), false));
            });
            // Concatenating the batches in list order keeps their results in the same order as the
            // filters.
            DataSet[] CANDMDataSets = new DataSet[0];
            for (DataSet[] ds : dataSetLists) {
                CANDMDataSets = ArrayUtils.concatAll(CANDMDataSets, ds);
            }
            for (DataSet CANDMDataSet : CANDMDataSets) {
                // 按计算维度分组，取每组最小的组内序号
                DataSet rptSet = CANDMDataSet.copy().groupBy(
                        new String[]{"divideBasis", "divideBasisValue", "calRange", "calDimension", "calDimensionValue", "accountType", "isEmptyRange"})
                    .min("ingroupseq").finish().orderBy(new String[]{"ingroupseq"});
                // `rptSet` has one row per dimension combination, ordered by its smallest
                // `ingroupseq`. That order drives the grouping below.
                List<Map<String, Object>> groupList = this.getGroupList(rptSet);
                // Rows are sorted before merging so each calc-range set holds them by
                // `ingroupseq`, then entry id, then `grouptype` descending.
                CANDMDataSet = CANDMDataSet.orderBy(new String[]{"ingroupseq", "bizbillentryid", "grouptype desc"});
                // The LinkedHashMap keeps calc-range sets in insertion order, so account types are
                // created and executed in that order.
                LinkedHashMap<String, CalRangeDataSet> calRangeDataMap = this.mergeCalRangeData(CANDMDataSet, groupList);
                for (CalRangeDataSet data : calRangeDataMap.values()) {
                    IAccountType accountType = this.createAccountType(data.getAccountType(), context, data.getDataSet());
                    // An account type that `createAccountType` cannot build (null) is skipped and
                    // not executed.
                    if (accountType == null) {
                        continue;
                    }
                    accountTypeList.add(accountType);
                }
            }
            // 执行各核算类型的计算
            execute(context, accountTypeList);

        }
    }
}
