// Stand-in for the host API: the String field type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {
    private static final long serialVersionUID = 1L;

    public StringType() {
        super("String");
    }
}
