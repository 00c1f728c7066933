/*
 * Applies the tail differences computed by DealTotalTailDiffFunction to stored outbound difference
 * bill entries. reduce collects every input row at once and groups the rows by entry id. For each
 * entry it parses the detail json, folds each row's taildiff_* into its subelement detail through
 * addToDetail, and sums the amounts per type into one parameter array for UPDATE_SQL. All entries
 * of the group are written by one batch in a new transaction, which is rolled back and rethrown on
 * any failure.
 */
package kd.fi.calx.algox.diff.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * 尾差处理：把DealTotalTailDiffFunction算出的剩余差异更新到出库差异单分录。
 * <p>
 * One group is one mod value, so all rows of an entry meet here. For each entry the taildiff_X
 * amounts of its subelements are added to the matching details of its detail json (a subelement
 * without a detail gets a new one), and the entry's FDiff_X and fadjustamt grow by their sums; the
 * entries of the group are updated in one batch. Rows are passed on unchanged.
 */
public class UpdateTotalTailDiffFunction extends DealBaseFunction {

    private static final long serialVersionUID = 1893617210496355384L;

    /**
     * Column names of a detail record, used when an entry has no detail json yet.
     */
    private static final String[] INDEX_STRS = new String[] {"id", "seq", "sub_material", "costelement",
            "costsubelement", "sub_currency", "sub_adjustamt", "ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q",
            "ddiff_r", "ddiff_m", "ddiff_s", "ddiff_t", "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y", "sub_material_id",
            "costelement_id", "costsubelement_id", "sub_currency_id"};

    /**
     * Parameters run as the fadjustamt total, the FDiff columns in the order
     * G,H,K,P,Q,R,M,S,T,C,X,W,Y, the new detail json and the entry id. Amount columns are
     * incremented, so applying the same rows twice adds the tail twice, while the json column is
     * replaced as a whole.
     */
    private static final String UPDATE_SQL = "update t_cal_stdcostdiffentry set fadjustamt = fadjustamt + ?,"
            + "FDiff_G = FDiff_G + ?,FDiff_H = FDiff_H + ?,FDiff_K = FDiff_K + ?,FDiff_P = FDiff_P + ?,"
            + "FDiff_Q = FDiff_Q + ?,FDiff_R = FDiff_R + ?,FDiff_M = FDiff_M + ?,FDiff_S = FDiff_S + ?,"
            + "FDiff_T = FDiff_T + ?,FDiff_C = FDiff_C + ?,FDiff_X = FDiff_X + ?,FDiff_W = FDiff_W + ?,"
            + "FDiff_Y = FDiff_Y + ?,fsubentryentity = ? where fentryid = ?";

    /**
     * Layout reported for the rows, which are passed through unchanged.
     */
    private RowMeta resultRowMeta;

    public UpdateTotalTailDiffFunction(RowMeta rowMeta, DiffAllocParamter allocParam, RowMeta resultRowMeta) {
        super(rowMeta, allocParam, null);
        this.resultRowMeta = resultRowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // 差异单分录id - 行
        Map<Long, List<RowX>> entryRows = new LinkedHashMap<>(16);
        for (RowX row : rows) {
            // The cast expects entryid to be a long column.
            entryRows.computeIfAbsent((Long) getRowValue(row, "entryid"), k -> new ArrayList<>(4)).add(row);
            // Rows are collected before any update, so they are already passed on when a later
            // batch failure throws.
            collector.collect(row);
        }
        List<Object[]> params = new ArrayList<>(entryRows.size());
        for (Map.Entry<Long, List<RowX>> entry : entryRows.entrySet()) {
            List<RowX> subRows = entry.getValue();
            // Only the first row's json is parsed and then updated row by row, so later rows of
            // the entry see the details appended by earlier ones.
            JSONObject json = parseJson(subRows.get(0).get(rowMeta.getFieldIndex("subentryentity")));
            BigDecimal[] entryDiffs = new BigDecimal[DIFF_TYPES.length];
            for (int i = 0; i < DIFF_TYPES.length; i++) {
                entryDiffs[i] = BigDecimal.ZERO;
            }
            for (RowX row : subRows) {
                BigDecimal[] tailDiffs = new BigDecimal[DIFF_TYPES.length];
                for (int i = 0; i < DIFF_TYPES.length; i++) {
                    tailDiffs[i] = getAmount(row, "taildiff_" + DIFF_TYPES[i].toLowerCase());
                    entryDiffs[i] = entryDiffs[i].add(tailDiffs[i]);
                }
                addToDetail(json, row, tailDiffs);
            }
            // Array layout: [0] the total, [1..n] the per-type sums in DIFF_TYPES order, then the
            // json and the entry id, matching the placeholders of UPDATE_SQL.
            Object[] param = new Object[DIFF_TYPES.length + 3];
            BigDecimal total = BigDecimal.ZERO;
            for (int i = 0; i < DIFF_TYPES.length; i++) {
                param[i + 1] = entryDiffs[i];
                // Example: taildiff_g 5 and taildiff_h -2 over the entry's rows give fadjustamt +
                // 3.
                total = total.add(entryDiffs[i]);
            }
            param[0] = total;
            param[DIFF_TYPES.length + 1] = json.toJSONString();
            param[DIFF_TYPES.length + 2] = entry.getKey();
            params.add(param);
        }
        // A group without rows issues no statement and opens no transaction.
        if (params.isEmpty()) {
            return;
        }
        // requiresNew runs the batch in its own transaction. markRollback before rethrowing makes
        // the close undo any partial work.
        try (TXHandle handler = TX.requiresNew()) {
            try {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), UPDATE_SQL, params);
            } catch (Throwable e) {
                handler.markRollback();
                throw e;
            }
        }
    }

    /**
     * The entry's detail json, or an empty one with the standard column names.
     */
    private JSONObject parseJson(Object json) {
        // A json lacking either index or data is replaced by an empty standard one, and anything
        // else it held is dropped.
        if (!isBlank(json)) {
            JSONObject jsonObject = JSON.parseObject(json.toString());
            if (jsonObject.getJSONArray("index") != null && jsonObject.getJSONArray("data") != null) {
                return jsonObject;
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("data", new JSONArray());
        jsonObject.put("index", JSON.toJSON(INDEX_STRS));
        return jsonObject;
    }

    /**
     * Adds the amounts to the row's subelement detail, or appends a detail for it: a copy of the
     * entry's first detail (material, currency) with a new id, the next seq, the row's cost element
     * and subelement and only these amounts.
     */
    private void addToDetail(JSONObject json, RowX row, BigDecimal[] tailDiffs) {
        JSONArray indexData = json.getJSONArray("index");
        JSONArray valuesData = json.getJSONArray("data");
        String subElement = String.valueOf(getRowValue(row, "costsubelement"));
        int subElementIndex = indexData.indexOf("costsubelement");
        // A totalIndex of -1 means there is no sub_adjustamt column, and then the detail total is
        // not written.
        int totalIndex = indexData.indexOf("sub_adjustamt");
        JSONArray detail = null;
        int maxSeq = 0;
        int seqIndex = indexData.indexOf("seq");
        for (int i = 0; i < valuesData.size(); i++) {
            JSONArray values = valuesData.getJSONArray(i);
            // maxSeq is taken over all details so an appended detail follows the largest seq; for
            // example, seqs 1, 2 and 4 give 5.
            if (seqIndex >= 0 && values.get(seqIndex) != null) {
                maxSeq = Math.max(maxSeq, Integer.parseInt(values.get(seqIndex).toString()));
            }
            // Only the first detail of the subelement is matched. Values are compared as text, so
            // a number 1001 and a string "1001" match.
            if (detail == null && subElement.equals(String.valueOf(values.get(subElementIndex)))) {
                detail = values;
            }
        }
        if (detail == null) {
            detail = new JSONArray();
            // With no details at all, the new detail starts from nulls and takes its material from
            // the row; otherwise material and currency are copied from the first detail.
            JSONArray first = valuesData.isEmpty() ? null : valuesData.getJSONArray(0);
            for (int i = 0; i < indexData.size(); i++) {
                detail.add(first == null ? null : first.get(i));
            }
            // A fresh id from the t_cal_costadjust_detail sequence, taken once per appended
            // detail.
            setValue(indexData, detail, "id", DBServiceHelper.genLongIds("t_cal_costadjust_detail", 1)[0]);
            setValue(indexData, detail, "seq", maxSeq + 1);
            if (first == null) {
                setValue(indexData, detail, "sub_material", getRowValue(row, "material"));
                setValue(indexData, detail, "sub_material_id", getRowValue(row, "material"));
            }
            setValue(indexData, detail, "costelement", getRowValue(row, "costelement"));
            setValue(indexData, detail, "costelement_id", getRowValue(row, "costelement"));
            setValue(indexData, detail, "costsubelement", getRowValue(row, "costsubelement"));
            setValue(indexData, detail, "costsubelement_id", getRowValue(row, "costsubelement"));
            setValue(indexData, detail, "sub_adjustamt", BigDecimal.ZERO);
            for (String diffType : DIFF_TYPES) {
                setValue(indexData, detail, "ddiff_" + diffType.toLowerCase(), BigDecimal.ZERO);
            }
            valuesData.add(detail);
        }
        BigDecimal subTotal = BigDecimal.ZERO;
        for (int i = 0; i < DIFF_TYPES.length; i++) {
            int index = indexData.indexOf("ddiff_" + DIFF_TYPES[i].toLowerCase());
            if (index < 0) {
                continue;
            }
            // Example: a stored ddiff_g of 40 plus a tail of 5 gives 45. The detail total then
            // becomes the sum over all types, not just the tail.
            BigDecimal amount = toAmount(detail.get(index)).add(tailDiffs[i]);
            detail.set(index, amount);
            subTotal = subTotal.add(amount);
        }
        if (totalIndex >= 0) {
            detail.set(totalIndex, subTotal);
        }
    }

    private static void setValue(JSONArray indexData, JSONArray detail, String name, Object value) {
        // A name missing from the index is ignored, so a layout without that column simply leaves
        // the value out.
        int index = indexData.indexOf(name);
        if (index >= 0) {
            detail.set(index, value);
        }
    }

    private static BigDecimal toAmount(Object value) {
        // Parsing through toString keeps the exact decimal text of numbers read from the json.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
