/*
 * Computes, per dimension-key group, the remainder each cost subelement still holds and routes it
 * to one outbound entry. reduce splits the rows by subelement and keeps one row per entry id. It
 * picks the receiving entry through getTailRow and isLater, then subtracts the summed outddiff_*
 * from the key's ddiff_*. If anything is left, it widens the receiving row to resultRowMeta and
 * fills mod and taildiff_*. getStoredSign decides whether the signed remainder must be flipped to
 * match what the entry stores.
 */
package kd.fi.calx.algox.diff.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;

/**
 * 尾差处理：结存数量为0的维度，把剩余差异计入一张出库差异单分录。
 * <p>
 * One group is one dimension key whose balance quantity is zero. Its rows are the key's total
 * differences per cost element and subelement (ddiff_X, signed), each joined with the outbound
 * difference bill entries of that subelement (outddiff_X, signed). With no quantity left, what the
 * outbound entries did not take (total minus their sum) must go out as well: for each subelement it
 * is put on the latest outbound entry made by the allocation (createtype W; the latest business
 * date, then the largest entry id). Subelements without such an entry keep their remainder.
 * <p>
 * One row is emitted per receiving entry and subelement: the input row with mod (the entry id modulo
 * the calx_mod_val parameter, so that one entry's rows meet in one update group) and taildiff_X,
 * the amounts to add to the entry as stored, that is the remainder times the entry's sign.
 */
public class DealTotalTailDiffFunction extends DealBaseFunction {

    private static final long serialVersionUID = -3903925513412850361L;

    /**
     * Create type of the difference bills the allocation makes.
     */
    private static final String ALLOC_CREATE_TYPE = "W";

    /**
     * The input layout widened by mod and one taildiff column per difference type, in DIFF_TYPES
     * order.
     */
    private RowMeta resultRowMeta;

    /**
     * Divisor for mod, read once when the function is built. A value of zero makes floorMod throw
     * ArithmeticException.
     */
    private int modVal;

    public DealTotalTailDiffFunction(RowMeta rowMeta, DiffAllocParamter allocParam, RowMeta resultRowMeta) {
        super(rowMeta, allocParam, null);
        List<Field> fields = new ArrayList<>(16);
        fields.add(new Field("mod", DataType.IntegerType));
        for (String diffType : DIFF_TYPES) {
            fields.add(new Field("taildiff_" + diffType.toLowerCase(), DataType.BigDecimalType));
        }
        this.resultRowMeta = appendFields(resultRowMeta, fields.toArray(new Field[0]));
        this.modVal = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CALX_MOD_VAL);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // 成本子要素 - 行
        Map<Object, List<RowX>> subElementRows = new LinkedHashMap<>(16);
        // Rows are grouped by subelement first, because each subelement gets its own remainder and
        // its own receiving entry.
        for (RowX row : rows) {
            subElementRows.computeIfAbsent(getRowValue(row, "costsubelement"), k -> new ArrayList<>(8)).add(row);
        }
        for (List<RowX> subRows : subElementRows.values()) {
            // 分录id - 行：每个出库差异单分录只计一次
            Map<Object, RowX> entryRows = new LinkedHashMap<>(8);
            for (RowX row : subRows) {
                // Keeps the first row seen for each entry id and ignores repeats.
                entryRows.putIfAbsent(getRowValue(row, "entryid"), row);
            }
            // If the subelement has no allocation entry, its remainder stays where it is and
            // nothing is emitted for it.
            RowX tailRow = getTailRow(entryRows);
            if (tailRow == null) {
                continue;
            }
            BigDecimal[] tailDiffs = new BigDecimal[DIFF_TYPES.length];
            boolean allZero = true;
            for (int i = 0; i < DIFF_TYPES.length; i++) {
                String diffType = DIFF_TYPES[i].toLowerCase();
                BigDecimal outDiff = BigDecimal.ZERO;
                for (RowX entryRow : entryRows.values()) {
                    outDiff = outDiff.add(getAmount(entryRow, "outddiff_" + diffType));
                }
                // The key total is read from the first row, since every row of a subelement
                // carries the same ddiff_* total. Example: ddiff_g 100, with entries that took 30
                // and 65, leaves a remainder of 5.
                tailDiffs[i] = getAmount(subRows.get(0), "ddiff_" + diffType).subtract(outDiff);
                allZero &= tailDiffs[i].compareTo(BigDecimal.ZERO) == 0;
            }
            // A subelement that was fully taken emits no row, so no update follows for it.
            if (allZero) {
                continue;
            }
            // Remainders are computed in signed terms, and multiplying by the entry's sign turns
            // them into stored terms. For example, a remainder of 5 on an entry stored with the
            // opposite sign becomes -5.
            BigDecimal sign = getStoredSign(tailRow);
            RowX result = widenRow(tailRow, resultRowMeta);
            long entryId = (Long) getRowValue(tailRow, "entryid");
            // floorMod keeps mod non-negative for any entry id, so all rows of one entry land in
            // the same group.
            result.set(resultRowMeta.getFieldIndex("mod"), (int) Math.floorMod(entryId, (long) modVal));
            for (int i = 0; i < DIFF_TYPES.length; i++) {
                result.set(resultRowMeta.getFieldIndex("taildiff_" + DIFF_TYPES[i].toLowerCase()),
                        tailDiffs[i].multiply(sign));
            }
            collector.collect(result);
        }
    }

    /**
     * The allocation's outbound entry that takes the remainder: the latest business date, then the
     * largest entry id. Null when none of the entries was made by the allocation.
     */
    private RowX getTailRow(Map<Object, RowX> entryRows) {
        RowX tailRow = null;
        for (RowX row : entryRows.values()) {
            // Entry id 0 means no joined entry. createtype is trimmed, so a padded "W" still
            // counts as an allocation entry.
            if ((Long) getRowValue(row, "entryid") == 0L
                    || !ALLOC_CREATE_TYPE.equals(getRowValue(row, "createtype").toString().trim())) {
                continue;
            }
            if (tailRow == null || isLater(row, tailRow)) {
                tailRow = row;
            }
        }
        return tailRow;
    }

    /**
     * Orders rows by business date, with a dated row beating an undated one. It falls back to the
     * larger entry id when the dates tie or are both null; for example, equal dates with ids 7 and
     * 9 pick 9.
     */
    private boolean isLater(RowX row, RowX other) {
        Date bizDate = row.getDate(rowMeta.getFieldIndex("bizdate"));
        Date otherBizDate = other.getDate(rowMeta.getFieldIndex("bizdate"));
        if (bizDate != null && otherBizDate != null && bizDate.compareTo(otherBizDate) != 0) {
            return bizDate.after(otherBizDate);
        }
        if (bizDate != null && otherBizDate == null) {
            return true;
        }
        if (bizDate == null && otherBizDate != null) {
            return false;
        }
        return (Long) getRowValue(row, "entryid") > (Long) getRowValue(other, "entryid");
    }

    /**
     * The entry's sign: the row's signed subelement amounts (outddiff_X) against the amounts its
     * detail json stores for the subelement. 1 when no stored amount tells.
     */
    private BigDecimal getStoredSign(RowX row) {
        // The detail json has the shape {"index": [column names], "data": [[values], ...]}. The
        // sign is read from the detail of this row's subelement.
        Object json = row.get(rowMeta.getFieldIndex("subentryentity"));
        if (isBlank(json)) {
            return BigDecimal.ONE;
        }
        JSONObject jsonObject = JSON.parseObject(json.toString());
        JSONArray indexData = jsonObject.getJSONArray("index");
        JSONArray valuesData = jsonObject.getJSONArray("data");
        if (indexData == null || valuesData == null) {
            return BigDecimal.ONE;
        }
        // If there is no costsubelement column, every detail is skipped and the sign is 1.
        int subElementIndex = indexData.indexOf("costsubelement");
        String subElement = String.valueOf(getRowValue(row, "costsubelement"));
        for (int i = 0; i < valuesData.size(); i++) {
            JSONArray values = valuesData.getJSONArray(i);
            if (subElementIndex < 0 || !subElement.equals(String.valueOf(values.get(subElementIndex)))) {
                continue;
            }
            for (String diffType : DIFF_TYPES) {
                String field = "ddiff_" + diffType.toLowerCase();
                int index = indexData.indexOf(field);
                if (index < 0 || values.get(index) == null) {
                    continue;
                }
                BigDecimal stored = new BigDecimal(values.get(index).toString());
                BigDecimal signed = getAmount(row, "out" + field);
                // The first difference type where both amounts are non-zero decides the sign; for
                // example, stored -3 against signed 3 gives -1.
                if (stored.compareTo(BigDecimal.ZERO) != 0 && signed.compareTo(BigDecimal.ZERO) != 0) {
                    return stored.signum() == signed.signum() ? BigDecimal.ONE : BigDecimal.ONE.negate();
                }
            }
        }
        return BigDecimal.ONE;
    }
}
