package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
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
     * Only these dimensions feed the key, in sorted name order.
     */
    protected static final Set<String> CAlSYS_DIFFALLOC_DIMS = new HashSet<>(Arrays.asList("configuredcode",
            "assist", "tracknumber", "project", "lot", "costaccount", "material", "calorg", "wbs"));

    protected RowMeta rowMeta;

    protected DiffAllocParamter allocParam;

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
        String allDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getEquationSetDims(), allocParam.getAllocDims());
        List<String> dimsKeys = new ArrayList<>(Arrays.asList(allDims.split(",")));
        Collections.sort(dimsKeys);
        StringBuilder costDomainStr = new StringBuilder();
        for (String field : dimsKeys) {
            if ("calorg".equals(field)) {
                costDomainStr.append(paramterEntry.getCalOrgId());
            } else if ("costaccount".equals(field)) {
                costDomainStr.append(paramterEntry.getCostAccountId());
            } else if (CAlSYS_DIFFALLOC_DIMS.contains(field)) {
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
        Object value = row.get(index);
        if (value == null && rowMeta.getDataType(index).equals(DataType.BigDecimalType)) {
            value = BigDecimal.ZERO;
        }
        if (value == null && rowMeta.getDataType(index).equals(DataType.StringType)) {
            value = " ";
        }
        if (value == null && rowMeta.getDataType(index).equals(DataType.LongType)) {
            value = 0L;
        }
        if (value == null && rowMeta.getDataType(index).equals(DataType.IntegerType)) {
            value = 0;
        }
        if (value == null && rowMeta.getDataType(index).equals(DataType.BooleanType)) {
            value = false;
        }
        return value;
    }
}
