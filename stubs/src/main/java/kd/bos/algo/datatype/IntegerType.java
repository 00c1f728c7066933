// Stand-in for the host API: the Integer field type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {
    private static final long serialVersionUID = 1L;

    public IntegerType() {
        super("Integer");
    }
}
