// Stand-in for the host API: the Date field type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    private static final long serialVersionUID = 1L;

    public DateType() {
        super("Date");
    }
}
