// Stand-in for the host API: a row of a DataSetX, read and written by position.
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.standin.Expr;

public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public RowX(int size) {
        this(new Object[size]);
    }

    public Object[] values() {
        return values;
    }

    public int size() {
        return values.length;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        return (String) Expr.convert(values[index], DataType.StringType);
    }

    public Long getLong(int index) {
        return (Long) Expr.convert(values[index], DataType.LongType);
    }

    public Integer getInteger(int index) {
        return (Integer) Expr.convert(values[index], DataType.IntegerType);
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) Expr.convert(values[index], DataType.BigDecimalType);
    }

    public Boolean getBoolean(int index) {
        return (Boolean) Expr.convert(values[index], DataType.BooleanType);
    }

    public Date getDate(int index) {
        return (Date) Expr.convert(values[index], DataType.TimestampType);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
