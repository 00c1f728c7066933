/*
 * Reduces each group of rows to at most one output row: the first row in which any of the standard
 * cost, cost difference or actual cost balance fields holds a non-zero value, copied field by
 * field. The result schema is the one passed in, so output rows keep the input layout. A group
 * whose rows are all zero or null in those three fields yields no row.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class CollectFirstRowFunction extends ReduceGroupFunction {
    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    /**
     * Balance fields checked by isAllZeroRow; a null value in any of them counts as zero.
     */
    private static final String[] ZERO_CHECK_FIELDS = {"standardcost_bal", "costdiff_bal", "actualcost_bal"};

    public CollectFirstRowFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }
    
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
    
    @Override
    public Iterator<Object[]> reduce(Iterator<Row> rows) {
        // Capacity is one because at most one row is ever added.
        List<Object[]> result = new ArrayList<>(1);
        while (rows.hasNext()) {
            Row row = rows.next();
            // Once a row is kept, the loop still drains the iterator but adds nothing more; e.g.
            // rows with balances (0,0,0), (5,0,5), (3,0,3) keep only the second.
            if (result.isEmpty() && !isAllZeroRow(row)) {
                int length = row.size();
                Object[] obj = new Object[length];
                for (int i = 0; i < length; i++) {
                    obj[i] = row.get(i);
                }
                result.add(obj);
            }
        }
        return result.iterator();
    }

    private boolean isAllZeroRow(Row row) {
        String[] fieldNames = rowMeta.getFieldNames();
        for (String checkField : ZERO_CHECK_FIELDS) {
            int fieldIndex = getFieldIndex(fieldNames, checkField);
            // If any checked field is absent from the schema, the row is treated as non-zero and
            // can be kept.
            if (fieldIndex < 0) {
                return false;
            }
            Object value = row.get(fieldIndex);
            if (value == null) {
                continue;
            }
            if (!isZero(value)) {
                return false;
            }
        }
        return true;
    }

    private int getFieldIndex(String[] fieldNames, String targetField) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (targetField.equals(fieldNames[i])) {
                return i;
            }
        }
        return -1;
    }

    private boolean isZero(Object value) {
        if (value instanceof BigDecimal) {
            // compareTo ignores scale, so 0.00 counts as zero where equals would not.
            return BigDecimal.ZERO.compareTo((BigDecimal) value) == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0d;
        }
        // Non-numeric values are never treated as zero.
        return false;
    }
}
