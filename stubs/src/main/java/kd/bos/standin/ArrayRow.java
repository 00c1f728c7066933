// Stand-in for the host API: a Row over an Object[] and its RowMeta.
package kd.bos.standin;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ArrayRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    public ArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public String getString(int index) {
        return (String) Expr.convert(values[index], DataType.StringType);
    }

    @Override
    public String getString(String field) {
        return getString(meta.getFieldIndex(field));
    }

    @Override
    public Long getLong(int index) {
        return (Long) Expr.convert(values[index], DataType.LongType);
    }

    @Override
    public Long getLong(String field) {
        return getLong(meta.getFieldIndex(field));
    }

    @Override
    public Integer getInteger(int index) {
        return (Integer) Expr.convert(values[index], DataType.IntegerType);
    }

    @Override
    public Integer getInteger(String field) {
        return getInteger(meta.getFieldIndex(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) Expr.convert(values[index], DataType.BigDecimalType);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return getBigDecimal(meta.getFieldIndex(field));
    }

    @Override
    public Boolean getBoolean(int index) {
        return (Boolean) Expr.convert(values[index], DataType.BooleanType);
    }

    @Override
    public Boolean getBoolean(String field) {
        return getBoolean(meta.getFieldIndex(field));
    }

    @Override
    public Date getDate(int index) {
        return (Date) Expr.convert(values[index], DataType.TimestampType);
    }

    @Override
    public Date getDate(String field) {
        return getDate(meta.getFieldIndex(field));
    }

    @Override
    public Timestamp getTimestamp(String field) {
        return (Timestamp) getDate(field);
    }

    @Override
    public Double getDouble(String field) {
        return (Double) Expr.convert(get(field), DataType.DoubleType);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
