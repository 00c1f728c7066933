/*
 * Runs once per group of rows. getFieldIndexes builds the name map from the layout given to the
 * constructor, and clearNoUpdateFields rewrites each copied row in place, so the result layout is
 * the input layout. Both helpers are static and package-visible, and they take the layout, name
 * map and index as arguments instead of reading instance state.
 */
package kd.fi.calx.algox.diff.function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 处理不更新核算维度字段。
 * <p>
 * A record lists in noupdatecalfields the calculation dimensions it does not update on the balance,
 * comma separated. Each such dimension of the row is cleared to its empty value (zero for an id, a
 * single space for text), so that summing by dimensions puts the row where the balance keeps it.
 * Names are matched without regard to case; unknown names are ignored. Every row is returned, in
 * the input layout.
 */
public class DealAlgoNoUpdateCalFields extends ReduceGroupFunction {

    private static final long serialVersionUID = 6842190774093121585L;

    private static final String NO_UPDATE_FIELD = "noupdatecalfields";

    private RowMeta rowMeta;

    public DealAlgoNoUpdateCalFields(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> rows) {
        // The name map and the noupdatecalfields index are computed once per call, not once per
        // row.
        Map<String, Integer> fieldIndexes = getFieldIndexes(rowMeta);
        int noUpdateIndex = rowMeta.getFieldIndex(NO_UPDATE_FIELD);
        List<Object[]> result = new ArrayList<>(16);
        while (rows.hasNext()) {
            Row row = rows.next();
            // The values are copied into a new array, and that array is what gets changed and
            // returned.
            Object[] values = new Object[row.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            clearNoUpdateFields(rowMeta, fieldIndexes, noUpdateIndex, values);
            result.add(values);
        }
        return result.iterator();
    }

    /**
     * The positions of the layout's fields by lower-cased name.
     */
    static Map<String, Integer> getFieldIndexes(RowMeta rowMeta) {
        // If two field names differ only in case, the later one overwrites the earlier one in the
        // map.
        Map<String, Integer> fieldIndexes = new HashMap<>(rowMeta.getFieldCount() * 2);
        String[] fieldNames = rowMeta.getFieldNames();
        for (int i = 0; i < fieldNames.length; i++) {
            fieldIndexes.put(fieldNames[i].toLowerCase(Locale.ROOT), i);
        }
        return fieldIndexes;
    }

    /**
     * Clears in the row's values the dimensions its noupdatecalfields (at noUpdateIndex) names.
     */
    static void clearNoUpdateFields(RowMeta rowMeta, Map<String, Integer> fieldIndexes, int noUpdateIndex,
            Object[] values) {
        Object noUpdateFields = values[noUpdateIndex];
        // A null list leaves the row as it is.
        if (noUpdateFields == null) {
            return;
        }
        // Example: "Lot, PROJECT" clears lot to " " if it is a text field and project to 0L if it
        // is a Long field; a name such as "foo" matches nothing and is skipped.
        for (String field : noUpdateFields.toString().split(",")) {
            Integer index = fieldIndexes.get(field.trim().toLowerCase(Locale.ROOT));
            // The list never clears its own field, even if it names noupdatecalfields.
            if (index != null && index != noUpdateIndex) {
                // A field of a type other than the five known ones is set to null.
                values[index] = DealBaseFunction.emptyValue(rowMeta.getDataType(index));
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
