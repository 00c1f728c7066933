/*
 * Filter used by the difference allocation to keep only rows whose dimension key belongs to the
 * parameter entry. test asks getValuesKeyCol for the row's key. That method merges the
 * equation-set and allocation dimensions, takes their domain dimensions from DiffRateCalcService,
 * concatenates the values and hashes them. getRowValue supplies the values with nulls defaulted by
 * type, and subclasses reuse both helpers with their own field prefix.
 */
package kd.fi.calx.algox.diff.function;

import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.DiffRateCalcService;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * 过滤本次不分摊的核算维度数据。
 * <p>
 * Keeps a row only when the hash of its sorted dimension values is in the entry's allocation key
 * set. A null or empty key set keeps every row. The key is built as the batches build it: calorg and
 * costaccount come from the entry, the other listed dimensions from the row.
 */
public class FilterByAllocDimValsFunctionNew extends FilterFunction {

    private static final long serialVersionUID = 4790230954154862713L;

    /**
     * Layout used to find each dimension field by name, including prefixed names.
     */
    protected RowMeta rowMeta;

    protected DiffAllocParamter allocParam;

    /**
     * Supplies the key set and the calorg and costaccount ids that are put into every key.
     */
    protected DiffAllocParamterEntry paramterEntry;

    public FilterByAllocDimValsFunctionNew(RowMeta rowMeta, DiffAllocParamter allocParam,
            DiffAllocParamterEntry paramterEntry) {
        this.rowMeta = rowMeta;
        this.allocParam = allocParam;
        this.paramterEntry = paramterEntry;
    }

    @Override
    public boolean test(RowX row) {
        Set<String> allocDimKeyCols = paramterEntry.getAllocDimKeyCols();
        if (allocDimKeyCols == null || allocDimKeyCols.isEmpty()) {
            return Boolean.TRUE;
        }
        return allocDimKeyCols.contains(getValuesKeyCol(row, ""));
    }

    /**
     * SHA-256 in Base64 of the dimension values concatenated without a separator. The prefix names
     * the row's fields, so "g" reads the target bill's dimensions.
     */
    protected String getValuesKeyCol(RowX row, String prefix) {
        // The dimension list is rebuilt on every call, that is once per tested row.
        String allDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getEquationSetDims(), allocParam.getAllocDims());
        StringBuilder costDomainStr = new StringBuilder();
        // The order of the domain dimensions sets the concatenation order, and a key only matches
        // a set built in the same order.
        for (String field : DiffRateCalcService.getDomainDims(allDims)) {
            if ("calorg".equals(field)) {
                // calorg and costaccount always take the entry's ids, whatever the row holds, so
                // rows are matched within the entry's org and account.
                costDomainStr.append(paramterEntry.getCalOrgId());
            } else if ("costaccount".equals(field)) {
                costDomainStr.append(paramterEntry.getCostAccountId());
            } else {
                // Values are joined with no separator; for example, 1001 followed by 5 gives
                // 10015.
                costDomainStr.append(getRowValue(row, prefix + field));
            }
        }
        return CommonUtils.getSHA256Base64Str(costDomainStr.toString());
    }

    /**
     * Null values become a typed default, so the key text never contains "null": a single space
     * for a string and zero for a number.
     */
    protected Object getRowValue(RowX row, String field) {
        int index = rowMeta.getFieldIndex(field);
        // The field's data type from rowMeta picks the default used for a null.
        return DealBaseFunction.defaultValue(row.get(index), rowMeta.getDataType(index));
    }
}
