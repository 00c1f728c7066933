/*
 * Filter step for outbound rows. test first rejects rows that carry a fixed-difference entry id.
 * It then applies the allocation-key check through the inherited getValuesKeyCol, reading the
 * dimension fields with a "g" prefix when isGroup is true.
 */
package kd.fi.calx.algox.diff.function;

import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;

/**
 * 过滤本次不分摊的出库单据。
 * <p>
 * Drops an outbound row that the fixed-difference join tagged (a non-empty
 * fixDiffCostRecordEntryId), then keeps the row only when the hash of its dimension values is in
 * the entry's allocation key set. With isGroup the dimensions are read from the target bill's
 * "g"-prefixed fields.
 */
public class FilterByAllocDimValsFunction extends FilterByAllocDimValsFunctionNew {

    private static final long serialVersionUID = -2671430358772018125L;

    /**
     * Column added by the left join with the fixed-difference entries; null when the row has none.
     */
    private static final String FIX_DIFF_FIELD = "fixDiffCostRecordEntryId";

    private Boolean isGroup;

    public FilterByAllocDimValsFunction(RowMeta rowMeta, DiffAllocParamter allocParam,
            DiffAllocParamterEntry paramterEntry, Boolean isGroup) {
        super(rowMeta, allocParam, paramterEntry);
        this.isGroup = isGroup;
    }

    @Override
    public boolean test(RowX row) {
        // The false argument lets a missing column give a negative index, so data sets without the
        // join skip the fixed-difference check.
        int fixIndex = rowMeta.getFieldIndex(FIX_DIFF_FIELD, false);
        if (fixIndex >= 0) {
            Object fixEntryId = row.get(fixIndex);
            // 启用调差的单据不参与分摊
            if (fixEntryId != null && !"0".equals(fixEntryId.toString().trim())) {
                return Boolean.FALSE;
            }
        }
        Set<String> allocDimKeyCols = paramterEntry.getAllocDimKeyCols();
        // An empty key set keeps every remaining row.
        if (allocDimKeyCols == null || allocDimKeyCols.isEmpty()) {
            return Boolean.TRUE;
        }
        // Boolean.TRUE.equals treats a null isGroup as false.
        String prefix = Boolean.TRUE.equals(isGroup) ? "g" : "";
        return allocDimKeyCols.contains(getValuesKeyCol(row, prefix));
    }
}
