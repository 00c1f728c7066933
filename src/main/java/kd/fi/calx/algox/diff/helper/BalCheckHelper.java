/*
 * Checks, before a diff allocation, that for one cost account entry the cost difference in the
 * calculation balance agrees with the differences in the standard cost balance. getBalDiff reads
 * both balance tables for the current period, summed per allocation dimension. getDimKey turns
 * each grouped row into a string key so the two results can be matched in memory. Mismatching keys
 * are mapped back to their materials, whose numbers go into the exception that stops the
 * allocation.
 */
package kd.fi.calx.algox.diff.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.diff.DiffAllocDataFactory;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;

/**
 * 差异分摊前的余额校验。
 */
public class BalCheckHelper {

    /**
     * 标准成本差异余额的差异类型
     */
    private static final String[] DIFF_TYPES = {"g", "h", "k", "p", "q", "r", "m", "s", "t", "c", "x", "w", "y"};

    private BalCheckHelper() {
    }

    /**
     * 如果存在计算总量不为0的记录，则必须满足计算总量与标准余额一致。
     * The cost difference of the calculation balance (cal_bal, costdiff_bal) is compared with the
     * differences of the standard cost balance (cal_standcost_bal, all difference types added), per
     * diff allocation dimension key of the entry's cost account, as they stand for the current
     * period. Keys whose calculation total is zero are skipped. Any other key whose two totals differ
     * stops the allocation with the materials concerned.
     *
     * @param param      分摊参数
     * @param paramEntry 分摊参数分录
     */
    public static void checkCalBalAndStdBalIsSame(DiffAllocParamter param, DiffAllocParamterEntry paramEntry) {
        // The same dimension list drives the select, the grouping and the key, so rows from both
        // tables line up field by field.
        String diffAllocDims = DiffAllocDataFactory.getDiffAllocDims(param);
        Map<String, BigDecimal> calDiffMap = new HashMap<>(100);
        // Remembers one material per key, read from the grouped row's material column, for the
        // error message.
        Map<String, Long> keyMaterialMap = new HashMap<>(100);
        try (DataSet calBal = getBalDiff("cal_bal", "costdiff_bal", diffAllocDims, paramEntry)) {
            for (Row row : calBal) {
                String key = getDimKey(row, diffAllocDims);
                calDiffMap.put(key, row.getBigDecimal("baldiff"));
                keyMaterialMap.put(key, row.getLong("material"));
            }
        }
        // Builds the sum of all thirteen difference columns, diff_g_bal+diff_h_bal+...+diff_y_bal,
        // so the standard side gives one total per row, just as costdiff_bal does on the
        // calculation side.
        StringBuilder stdDiffExpr = new StringBuilder();
        for (String diffType : DIFF_TYPES) {
            if (stdDiffExpr.length() > 0) {
                stdDiffExpr.append('+');
            }
            stdDiffExpr.append("diff_").append(diffType).append("_bal");
        }
        Map<String, BigDecimal> stdDiffMap = new HashMap<>(100);
        // The standard side is read with the same period, account and material filter and the same
        // dimensions; the accounttype condition applies only to cal_bal.
        try (DataSet stdBal = getBalDiff("cal_standcost_bal", stdDiffExpr.toString(), diffAllocDims, paramEntry)) {
            for (Row row : stdBal) {
                stdDiffMap.put(getDimKey(row, diffAllocDims), row.getBigDecimal("baldiff"));
            }
        }

        Set<Long> diffMaterialIds = new LinkedHashSet<>(16);
        for (Map.Entry<String, BigDecimal> calDiff : calDiffMap.entrySet()) {
            // A null sum counts as zero, and keys that total zero are skipped even when the
            // standard side differs, so cal 0 against std 5 passes.
            BigDecimal calTotal = calDiff.getValue() == null ? BigDecimal.ZERO : calDiff.getValue();
            if (calTotal.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            BigDecimal stdTotal = stdDiffMap.get(calDiff.getKey());
            // compareTo ignores scale, so 10.00 and 10.0 match, while a key with no standard
            // balance row fails; keys found only on the standard side are never checked.
            if (stdTotal == null || calTotal.compareTo(stdTotal) != 0) {
                // The LinkedHashSet keeps each material once even when several of its keys
                // mismatch.
                diffMaterialIds.add(keyMaterialMap.get(calDiff.getKey()));
            }
        }
        if (diffMaterialIds.isEmpty()) {
            return;
        }

        StringBuilder materialNumbers = new StringBuilder();
        // Material numbers are joined with commas in the order this query returns them.
        DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "id,number",
                new QFilter("id", "in", diffMaterialIds).toArray());
        for (DynamicObject material : materials) {
            if (materialNumbers.length() > 0) {
                materialNumbers.append(',');
            }
            materialNumbers.append(material.getString("number"));
        }
        String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”下物料【%2$s】的核算余额差异与标准成本差异余额不一致，请检查余额数据后再进行差异分摊。",
                "BalCheckHelper_0", "fi-calx-algox", new Object[0]), paramEntry.getCostAccountName(), materialNumbers);
        throw new KDBizException(msg);
    }

    /**
     * 本期余额的差异，按分摊维度汇总为baldiff。
     * A balance row covers the current period when period <= current < endperiod.
     */
    private static DataSet getBalDiff(String balEntity, String diffExpr, String diffAllocDims, DiffAllocParamterEntry paramEntry) {
        // A row with period 5 and endperiod 8 is read when the current period is 5, 6 or 7 but not
        // 8.
        QFilter filter = new QFilter("period", "<=", paramEntry.getPeriod());
        filter.and("endperiod", ">", paramEntry.getPeriod());
        filter.and("costaccount", "=", paramEntry.getCostAccountId());
        if ("cal_bal".equals(balEntity)) {
            // 标准成本余额表只有标准成本核算的余额
            filter.and("accounttype", "=", "D");
        }
        // A null or empty material set leaves this condition off, so every material of the account
        // is checked.
        if (paramEntry.getMatIdSet() != null && !paramEntry.getMatIdSet().isEmpty()) {
            filter.and("material", "in", paramEntry.getMatIdSet());
        }
        // An empty prefix keeps each alias equal to its dimension name, which the groupBy below
        // and getDimKey rely on.
        String dySelectStr = ExFieldHelper.getSelectFieldsStr(balEntity, diffAllocDims, "");
        DataSet dataSet = QueryServiceHelper.queryDataSet(BalCheckHelper.class.getName() + ".getBalDiff", balEntity,
                dySelectStr + "," + diffExpr + " as baldiff", filter.toArray(), null);
        // Summing per dimension tuple leaves one row per key, so the maps filled from this result
        // see each key once.
        return dataSet.groupBy(diffAllocDims.split(",")).sum("baldiff").finish();
    }

    private static String getDimKey(Row row, String diffAllocDims) {
        StringBuilder key = new StringBuilder();
        for (String field : diffAllocDims.split(",")) {
            // Each value is followed by '@', and a null value is appended as the text null, so
            // material 1 with lot null gives 1@null@.
            key.append(row.getString(field)).append('@');
        }
        return key.toString();
    }
}
