// Stand-in for the host API: the Boolean field type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {
    private static final long serialVersionUID = 1L;

    public BooleanType() {
        super("Boolean");
    }
}
