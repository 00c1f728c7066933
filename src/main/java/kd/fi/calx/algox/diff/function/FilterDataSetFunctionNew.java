/*
 * Filters dataset rows by hashing their values for a fixed set of cost dimensions, and keeps only
 * rows whose hash is in the entry's allocation key set. For each row, test builds the key through
 * getValuesKeyCol. That method merges the equation-set and allocation dimensions and sorts them,
 * then reads each listed one through getRowValue under the column prefix. It hashes the
 * concatenated values with SHA-256 and encodes the result in Base64.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.util.CommonUtils;

public class FilterDataSetFunctionNew extends FilterFunction {
    private DiffAllocParamter allocParam;
    private DiffAllocParamterEntry paramterEntry;
    private RowMeta rowMeta;
    /**
     * Prepended to each dimension name before its column index is looked up, so the row's columns
     * must carry this prefix; the constructor replaces the empty default.
     */
    private String prefix = "";

    /**
     * Merged dimensions outside this set are skipped when the key is built, so they never affect
     * which rows pass.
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

    public FilterDataSetFunctionNew(RowMeta rowMeta, DiffAllocParamter allocParam, DiffAllocParamterEntry paramterEntry, String prefix){
        this.rowMeta = rowMeta;
        this.allocParam = allocParam;
        this.paramterEntry = paramterEntry;
        this.prefix = prefix;
    }

    @Override
    public boolean test(Row row) {
        String allocDimValsKeyCol = getValuesKeyCol(row);
        // A null or empty key set disables the filter and every row passes.
        if (paramterEntry.getAllocDimKeyCols() != null && !paramterEntry.getAllocDimKeyCols().isEmpty()) {
            return paramterEntry.getAllocDimKeyCols().contains(allocDimValsKeyCol);
        }
        return Boolean.TRUE;
    }

    private String getValuesKeyCol(Row row) {
        StringBuilder costDomainStr = new StringBuilder();
        String allDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getEquationSetDims(), allocParam.getAllocDims());
        String[] dims = allDims.split(",");
        List<String> dimsKeys = Arrays.asList(dims);
        // Sorting makes the key independent of the configured order: dims "material,calorg,lot"
        // are read as calorg, then lot, then material, and appended with no separator.
        Collections.sort(dimsKeys);
        for (String field : dimsKeys) {
            if (!CAlSYS_DIFFALLOC_DIMS.contains(field)) {
                continue;
            }
            Object value = getRowValue(row, prefix+field);
            costDomainStr.append(value);
        }
        return CommonUtils.getSHA256Base64Str(costDomainStr.toString());
    }

    protected Object getRowValue(Row row, String field) {
        // Nulls of the listed types become a fixed default (zero, a single space or false), so a
        // missing value adds fixed text; nulls of other types stay null, which StringBuilder
        // appends as "null".
        int index = rowMeta.getFieldIndex(field);
        Object value = row.get(index);
        if(value == null && rowMeta.getDataType(index).equals(DataType.BigDecimalType)){
            value = BigDecimal.ZERO;
        }
        if(value == null && rowMeta.getDataType(index).equals(DataType.StringType)){
            value = " ";
        }
        if(value == null && rowMeta.getDataType(index).equals(DataType.LongType)){
            value = 0L;
        }
        if(value == null && rowMeta.getDataType(index).equals(DataType.IntegerType)){
            value = 0;
        }
        if(value == null && rowMeta.getDataType(index).equals(DataType.BooleanType)){
            value = false;
        }
        return value;
    }
}
