// Stand-in for the host API: the Timestamp field type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class TimestampType extends DataType {
    private static final long serialVersionUID = 1L;

    public TimestampType() {
        super("Timestamp");
    }
}
