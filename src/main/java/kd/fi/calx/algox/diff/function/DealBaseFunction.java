/*
 * Subclasses implement reduce over groups of RowX and share the layout, allocation parameter and
 * rate map set in the constructor. The readers getRowValue, getAmount, defaultValue and emptyValue
 * keep nulls out of the arithmetic. appendFields and widenRow let a step add output columns while
 * input positions stay valid. getCostDomain and getRate turn a row into the key under which
 * rateData holds its rates. emptyValue is package-visible and is also what
 * DealAlgoNoUpdateCalFields writes when it clears a dimension.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffRateCalcService;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * 差异分摊各步骤的公共基类。
 * <p>
 * The rows of the allocation job carry the outbound bill under plain field names and the target
 * bill of its group under the same names with a "g" prefix (gcostrecordentryid, gsubelementid,
 * gdiffType_G ...). getRowValue(isGroup, ...) reads the target side when asked and the plain field
 * when no prefixed one exists.
 * <p>
 * The cost domain of a row (costDomain) is the key its difference rates are kept under in rateData:
 * the hash of its system dimension values, as DiffRateCalcService builds it, then "@" and the cost
 * subelement. The rate of one difference type is kept under the cost domain plus "@" and the type,
 * for example "Qm9...=@12@G".
 */
public abstract class DealBaseFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -3181549322765184427L;

    /**
     * The thirteen difference types, in the order of FDiff_G..FDiff_Y on the bills.
     */
    protected static final String[] DIFF_TYPES = new String[] {"G", "H", "K", "P", "Q", "R", "M", "S", "T", "C",
            "X", "W", "Y"};

    /**
     * Separator of the parts of a cost domain and of a rate key.
     */
    protected static final String SPLIT_TAG = "@";

    /**
     * 输入行元数据
     */
    protected RowMeta rowMeta;

    /**
     * 分摊参数
     */
    protected DiffAllocParamter allocParam;

    /**
     * Difference rate per cost domain and difference type. Null for the steps that need no rate.
     */
    protected Map<String, BigDecimal> rateData;

    protected DealBaseFunction(RowMeta rowMeta, DiffAllocParamter allocParam, Map<String, BigDecimal> rateData) {
        this.rowMeta = rowMeta;
        this.allocParam = allocParam;
        this.rateData = rateData;
    }

    /**
     * Reads the target bill's field ("g" + field) when isGroup is true and the row has one,
     * otherwise the field itself. Null values become the typed defaults of getRowValue(row, field).
     */
    protected Object getRowValue(Boolean isGroup, RowX row, String field) {
        // A null isGroup counts as false. A missing prefixed field falls back to the plain one, so
        // passing true is harmless for fields only the outbound side has.
        if (Boolean.TRUE.equals(isGroup) && rowMeta.getFieldIndex("g" + field, false) >= 0) {
            return getRowValue(row, "g" + field);
        }
        return getRowValue(row, field);
    }

    /**
     * Replaces null with a type default so that sums, casts and keys never meet a null: zero for
     * BigDecimal, Long and Integer, a single space for String and FALSE for Boolean. Values of other
     * types can still be null.
     */
    protected Object getRowValue(RowX row, String field) {
        int index = rowMeta.getFieldIndex(field);
        // Example: a null Long field reads as 0L and a null String field as " ".
        return defaultValue(row.get(index), rowMeta.getDataType(index));
    }

    /**
     * The value, or for a null value the default of its type.
     */
    protected static Object defaultValue(Object value, DataType dataType) {
        return value != null ? value : emptyValue(dataType);
    }

    /**
     * The default of a type: zero for BigDecimal, Long and Integer, a single space for String,
     * FALSE for Boolean and null for other types. It is also the value a dimension has on a record
     * that does not carry it.
     */
    static Object emptyValue(DataType dataType) {
        if (DataType.BigDecimalType.equals(dataType)) {
            return BigDecimal.ZERO;
        }
        if (DataType.StringType.equals(dataType)) {
            return " ";
        }
        if (DataType.LongType.equals(dataType)) {
            return 0L;
        }
        if (DataType.IntegerType.equals(dataType)) {
            return 0;
        }
        if (DataType.BooleanType.equals(dataType)) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * A BigDecimal field read with zero for null.
     */
    protected BigDecimal getAmount(RowX row, String field) {
        // Values of other types are converted through their text, so Long 5 gives 5; text that is
        // not numeric throws NumberFormatException.
        Object value = row.get(rowMeta.getFieldIndex(field));
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /**
     * Whether a value is null or text of blanks only.
     */
    protected static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    /**
     * The layout followed by those of the given fields it does not have yet, in their order. Input
     * rows keep their positions, so an output row is the input row with the new slots appended.
     */
    protected static RowMeta appendFields(RowMeta meta, Field... fields) {
        List<Field> all = new ArrayList<>(Arrays.asList(meta.getFields()));
        for (Field field : fields) {
            // A field is skipped when the layout already has it, or when an earlier argument with
            // the same name, ignoring case, has already been added. Example: appending A and b to
            // a layout that has B adds only A.
            boolean exists = meta.getFieldIndex(field.getName(), false) >= 0;
            for (Field added : all) {
                exists |= added.getName().equalsIgnoreCase(field.getName());
            }
            if (!exists) {
                all.add(field);
            }
        }
        return new RowMeta(all.toArray(new Field[0]));
    }

    /**
     * A copy of the row widened to the result layout; the appended slots start as null.
     */
    protected static RowX widenRow(RowX row, RowMeta resultMeta) {
        RowX result = new RowX(resultMeta.getFieldCount());
        // A row longer than the layout is cut to it, and a shorter one leaves the trailing slots
        // null.
        int size = Math.min(row.size(), resultMeta.getFieldCount());
        for (int i = 0; i < size; i++) {
            result.set(i, row.get(i));
        }
        return result;
    }

    /**
     * The dimensions a cost domain is made of: those of the equation set and allocation dimensions
     * that are system dimensions, sorted by name.
     */
    protected List<String> getDomainDims() {
        return DiffRateCalcService.getDomainDims(
                DiffAllocHelper.mergDiffAllocDims(allocParam.getEquationSetDims(), allocParam.getAllocDims()));
    }

    /**
     * The cost domain of a row in the given layout: the SHA-256 (Base64) of its domain dimension
     * values concatenated, nulls as their type's default, then "@" and the cost subelement id. The
     * dimensions are read from prefix + dimension where the layout has such a field, otherwise from
     * the dimension itself.
     */
    protected String getCostDomain(RowMeta meta, RowX row, String prefix) {
        StringBuilder domainStr = new StringBuilder();
        for (String dim : getDomainDims()) {
            // With prefix "g" the target bill's dimension is read wherever the layout has it.
            int index = meta.getFieldIndex(prefix + dim, false);
            if (index < 0) {
                index = meta.getFieldIndex(dim);
            }
            // A null dimension is hashed as its type's default, so it gives the same domain as a
            // record that carries that default.
            domainStr.append(defaultValue(row.get(index), meta.getDataType(index)));
        }
        return CommonUtils.getSHA256Base64Str(domainStr.toString()) + SPLIT_TAG
                + row.getLong(meta.getFieldIndex("subelementid"));
    }

    /**
     * The rate of one difference type in a cost domain, or null when the domain has none.
     */
    protected BigDecimal getRate(String costDomain, String diffType) {
        // A step built without rates, or a row without a domain, gets null, which callers treat as
        // having no rate.
        if (rateData == null || costDomain == null) {
            return null;
        }
        // Example: domain "X@12" and type G are looked up as "X@12@G".
        return rateData.get(costDomain + SPLIT_TAG + diffType);
    }

    /**
     * Whether rateData holds a rate of any difference type for the cost domain.
     */
    protected boolean hasRate(String costDomain) {
        // Stops at the first type that has a rate; the order of DIFF_TYPES only decides how soon
        // that happens.
        for (String diffType : DIFF_TYPES) {
            if (getRate(costDomain, diffType) != null) {
                return true;
            }
        }
        return false;
    }
}
