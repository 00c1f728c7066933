// Stand-in for the host API: the BigDecimal field type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
    private static final long serialVersionUID = 1L;

    public BigDecimalType() {
        super("BigDecimal");
    }
}
