// Stand-in for the host API: the Double field type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DoubleType extends DataType {
    private static final long serialVersionUID = 1L;

    public DoubleType() {
        super("Double");
    }
}
