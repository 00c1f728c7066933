/*
 * Copies each row and appends a LongType "mod" column computed from the chosen id column. Rows can
 * then be split into groups by mod value. The result layout is the input layout plus that one
 * column, fixed in the constructor.
 */
package kd.fi.calx.algox.matrix.function;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;

/**
 * 按指定的ID字段取模，结果追加为 mod 字段，用于把回写分到多个分组并行执行。
 * <p>
 * The divisor is the calculation parallelism parameter, read once when the function is built; a
 * missing or non-positive value gives 8. A null id gives mod 0.
 */
public class ModFunction extends FlatMapFunction {

    private static final long serialVersionUID = 7519322650183260497L;

    private static final int DEFAULT_MOD = 8;

    private final RowMeta rowMeta;

    private final RowMeta resultMeta;

    private final int idIndex;

    private final int modCount;

    public ModFunction(RowMeta rowMeta, String idField) {
        this.rowMeta = rowMeta;
        // The id column index is resolved once here, so flatMap reads it by position.
        this.idIndex = rowMeta.getFieldIndex(idField);
        Field[] fields = rowMeta.getFields();
        Field[] resultFields = new Field[fields.length + 1];
        System.arraycopy(fields, 0, resultFields, 0, fields.length);
        resultFields[fields.length] = new Field("mod", DataType.LongType);
        this.resultMeta = new RowMeta(resultFields);
        Integer parallelCount = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CALCULATEOUT_PARALLEL_COUNT);
        this.modCount = parallelCount == null || parallelCount <= 0 ? DEFAULT_MOD : parallelCount;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }

    @Override
    public void flatMap(RowX row, Collector collector) {
        Object[] values = new Object[resultMeta.getFieldCount()];
        System.arraycopy(row.values(), 0, values, 0, rowMeta.getFieldCount());
        Long id = row.getLong(idIndex);
        // floorMod keeps the value between 0 and modCount minus 1 even for negative ids; for
        // example, id -3 with a divisor of 8 gives 5 and id 19 gives 3.
        values[rowMeta.getFieldCount()] = id == null ? 0L : Math.floorMod(id, (long) modCount);
        collector.collect(new RowX(values));
    }
}
