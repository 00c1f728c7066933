// Stand-in for the host API: a row predicate of DataSetX.filter.
package kd.bos.algox;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract boolean test(RowX row);
}
