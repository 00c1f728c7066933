/*
 * Turns one group of rows into account types and runs them in order. The rows become a data set
 * that is read three times. The first pass, ordered by bill entry, fills the group bill holder of
 * a fresh context. The second, grouped by calculation dimension, fixes the order of the parts. The
 * third, in sort-list order, is merged per calculation range into the data set of each account
 * type; the helpers and execute come from AbstractAccountTypeFunction.
 */
package kd.fi.calx.algox.function;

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

/**
 * description: 入队列核算类型，同一排序表内同物料、同账簿、同期间、同计算范围的数据按组内序号转成核算类型并执行
 *
 */
public class InAccountTypeFunction extends AbstractAccountTypeFunction {

    private static final long serialVersionUID = -1805326297015402862L;

    public InAccountTypeFunction(RowMeta rowMeta, CommonInfo commonInfo, Map<Long, CostAccount> costAccountMap) {
        super(rowMeta, commonInfo, costAccountMap);
    }

    /**
     * The group holds one material of one sort list. Its rows are split by calculation dimension
     * and run in the order of the smallest in-group sequence of each part.
     */
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // Both resources are closed on every exit, including the early return for an empty group
        // list.
        try (DataSet dataSet = createDataSet(rows);
             AlgoContext ctx = Algo.newContext()) {
            AccountTypeContext context = createContext(collector);
            // The bill holder is filled before any account type is created from the context.
            DataSet groupDs = dataSet.copy()
                .orderBy(new String[]{"bizbillentryid", "calbilltype desc", "grouptype desc"});
            // 组织单据
            while (groupDs.hasNext()) {
                // The sort hands the holder each bill entry's rows together, higher calbilltype
                // and grouptype first.
                Row next = groupDs.next();
                context.getGroupBillHolder().addGroupRecord(next);
            }

            // 按计算维度分组，取每组最小的组内序号
            DataSet rptSet = dataSet.copy().groupBy(
                    new String[]{"divideBasis", "divideBasisValue", "calRange", "calDimension", "calDimensionValue", "accountType", "isEmptyRange"})
                .min("ingroupseq").finish().orderBy(new String[]{"ingroupseq"});
            // rptSet has one row per distinct combination of the seven keys with its smallest
            // ingroupseq, ascending; parts whose minima are 4 and 1 come out as 1, then 4.
            List<Map<String, Object>> groupList = this.getGroupList(rptSet);
            // An empty group has nothing to calculate.
            if (groupList.isEmpty()) {
                return;
            }
            // Rows follow the order of the sort list before they are merged by calculation range.
            DataSet sortedSet = dataSet.copy().orderBy(new String[]{"ingroupseq", "bizbillentryid", "grouptype desc"});
            // The linked map keeps the order in which mergeCalRangeData puts the ranges, and the
            // account type list follows that order.
            LinkedHashMap<String, CalRangeDataSet> calRangeDataMap = this.mergeCalRangeData(sortedSet, groupList);
            List<IAccountType> accountTypeList = new ArrayList<>(calRangeDataMap.size());
            for (CalRangeDataSet data : calRangeDataMap.values()) {
                IAccountType accountType = this.createAccountType(data.getAccountType(), context, data.getDataSet());
                // Data for which no account type is created is skipped.
                if (accountType == null) {
                    continue;
                }
                accountTypeList.add(accountType);
            }
            // 执行各核算类型的计算
            execute(context, accountTypeList);
        }
    }
}
