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
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSetX(DataSetX left, DataSetX right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSetX select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSetX finish() {
        return left.deriveJoin(t -> t.join(right.table(), type.name(), on, leftFields, rightFields));
    }
}
