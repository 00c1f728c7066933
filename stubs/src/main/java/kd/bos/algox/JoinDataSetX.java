// Stand-in for the host API: a join of two DataSetX being built.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.JoinType;

public class JoinDataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();

    JoinDataSetX(DataSetX left, DataSetX right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    /** The joined rows with these fields of the left and right side. */
    public DataSetX select(String[] leftFields, String[] rightFields) {
        return left.derive(t -> t.join(right.table(), type.name(), on, leftFields, rightFields));
    }

    /** The joined rows with these fields, each from whichever side has it (the left first). */
    public DataSetX select(String[] fields) {
        return left.derive(t -> t.join(right.table(), type.name(), on, fields));
    }

    /** The fields a select of all fields would give. */
    public kd.bos.algo.RowMeta getRowMeta() {
        return select(null, null).getRowMeta();
    }
}
