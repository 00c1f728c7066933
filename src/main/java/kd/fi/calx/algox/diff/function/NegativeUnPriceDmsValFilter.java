/*
 * Keeps only rows whose hashed cost-dimension values are in the entry's negative-unit-price key
 * set, or every row when that set is null or empty. The key merges the equation-set and allocation
 * dimensions, sorts them and keeps those in a fixed list. It then concatenates their raw row
 * values and hashes the result with SHA-256 in Base64.
 */
package kd.fi.calx.algox.diff.function;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * 过滤负单价差异维度。
 */
public class NegativeUnPriceDmsValFilter extends FilterFunction {
    private DiffAllocParamter allocParam;
    private DiffAllocParamterEntry paramterEntry;
    private RowMeta rowMeta;

    /**
     * Only these dimension names feed the key; other merged dimensions are ignored.
     */
    private static final Set<String> CAlSYS_DIFFALLOC_DIMS = new HashSet<String>(16) {
        private static final long serialVersionUID = 1L;
        {
            add("configuredcode");
            add("assist");
            add("tracknumber");
            add("project");
            add("lot");
            add("costaccount");
            add("material");
            add("calorg");
            add("wbs");
        }
    };

    public NegativeUnPriceDmsValFilter(RowMeta rowMeta, DiffAllocParamter allocParam, DiffAllocParamterEntry paramterEntry){
        this.rowMeta = rowMeta;
        this.allocParam = allocParam;
        this.paramterEntry = paramterEntry;
    }

    @Override
    public boolean test(Row row) {
        String allocDimValsKeyCol = getValuesKeyCol(row);
        // A null or empty key set means there is no negative-price restriction.
        if (paramterEntry.getNegativeAllocDimKeyCols() != null && !paramterEntry.getNegativeAllocDimKeyCols().isEmpty()) {
            return paramterEntry.getNegativeAllocDimKeyCols().contains(allocDimValsKeyCol);
        }
        return Boolean.TRUE;
    }

    private String getValuesKeyCol(Row row) {
        StringBuilder costDomainStr = new StringBuilder();
        String allDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getEquationSetDims(), allocParam.getAllocDims());
        String[] dims = allDims.split(",");
        List<String> dimsKeys = Arrays.asList(dims);
        // Sorting fixes the read order, so dims "material,calorg" always read calorg first.
        Collections.sort(dimsKeys);
        for (String field : dimsKeys) {
            if (!CAlSYS_DIFFALLOC_DIMS.contains(field)) {
                continue;
            }
            int index = rowMeta.getFieldIndex(field);
            // Raw value with no defaulting; a null cell is appended as the text null.
            Object value = row.get(index);
            costDomainStr.append(value);
        }
        return CommonUtils.getSHA256Base64Str(costDomainStr.toString());
    }
}
