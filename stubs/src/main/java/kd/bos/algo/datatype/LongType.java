// Stand-in for the host API: the Long field type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {
    private static final long serialVersionUID = 1L;

    public LongType() {
        super("Long");
    }
}
