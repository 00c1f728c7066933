// Stand-in for the host API: the value types of DataSet fields.
package kd.bos.algo;

import java.io.Serializable;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.DoubleType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;

public abstract class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final StringType StringType = new StringType();
    public static final IntegerType IntegerType = new IntegerType();
    public static final LongType LongType = new LongType();
    public static final DoubleType DoubleType = new DoubleType();
    public static final BigDecimalType BigDecimalType = new BigDecimalType();
    public static final BooleanType BooleanType = new BooleanType();
    public static final DateType DateType = new DateType();
    public static final TimestampType TimestampType = new TimestampType();
    public static final NullType NullType = new NullType();

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    /** The shared instance of a type, also after deserialization. */
    protected Object readResolve() {
        switch (name) {
            case "String": return StringType;
            case "Integer": return IntegerType;
            case "Long": return LongType;
            case "Double": return DoubleType;
            case "BigDecimal": return BigDecimalType;
            case "Boolean": return BooleanType;
            case "Date": return DateType;
            case "Timestamp": return TimestampType;
            default: return NullType;
        }
    }
}
