/*
 * Expands each input row's sub-entry json column into one output row per item of the json "data"
 * array. The leading columns are copied unchanged and the trailing columns are filled by matching
 * each sub-entry field name against the json "index" array. `reduce` works out the leading-column
 * count from the result layout, parses the json, and converts each picked value to the matching
 * result field's data type through `typed`. Rows with blank json, or without "index" or "data",
 * emit nothing.
 */
package kd.fi.calx.algox.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 将 json 子分录字段展开为行：每条输入行（最后一列为子分录 json）按 json 中 "data" 的每一项输出一行，
 * 前面的列原样保留，子分录字段按 json 的 "index" 取值。
 * <p>
 * json 格式：{"data":[[v1,v2,...],...],"index":["id","seq",...]}。没有子分录数据的行不输出。
 */
public class JsonEntryFillFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;

    /**
     * Prefix, followed by a dot, that is stripped from each sub-entry field name before it is
     * looked up in the json "index".
     */
    private final String jsonSubEntry;
    private final RowMeta resultRowMeta;
    /**
     * Sub-entry field names, in the same order as the trailing fields of `resultRowMeta`; position
     * i fills result column `fixedCount + i`.
     */
    private final List<String> subEntryFields;
    private final String jsonFieldName;

    public JsonEntryFillFunction(String jsonSubEntry, RowMeta resultRowMeta, List<String> subEntryFields, String jsonFieldName) {
        this.jsonSubEntry = jsonSubEntry;
        this.resultRowMeta = resultRowMeta;
        this.subEntryFields = subEntryFields;
        this.jsonFieldName = jsonFieldName;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // The fixed columns are whatever is left after the sub-entry fields. For example, 7 result
        // fields and 3 sub-entry fields give `fixedCount` 4: columns 0 to 3 are copied, the json
        // is read from column 4, and output columns 4 to 6 come from the json.
        int fixedCount = resultRowMeta.getFieldCount() - subEntryFields.size();
        for (RowX row : rows) {
            // The json column comes after the fixed columns of the query.
            String json = row.getString(fixedCount);
            if (json == null || json.trim().isEmpty()) {
                continue;
            }
            JSONObject valJson = JSONObject.parseObject(json);
            JSONArray index = valJson.getJSONArray("index");
            JSONArray datas = valJson.getJSONArray("data");
            if (index == null || datas == null) {
                continue;
            }
            // Each element of "data" becomes its own output row, so a json with three data arrays
            // turns one input row into three rows with identical leading columns.
            for (int d = 0; d < datas.size(); d++) {
                JSONArray data = datas.getJSONArray(d);
                Object[] values = new Object[resultRowMeta.getFieldCount()];
                for (int i = 0; i < fixedCount; i++) {
                    values[i] = row.get(i);
                }
                for (int i = 0; i < subEntryFields.size(); i++) {
                    // With `jsonSubEntry` "entry", the field "entry.seq" becomes "seq"; a name
                    // without the prefix is looked up unchanged.
                    String field = subEntryFields.get(i).replace(jsonSubEntry + ".", "");
                    int pos = indexOf(index, field);
                    Field resultField = resultRowMeta.getField(fixedCount + i);
                    // A field missing from "index", or a data array too short to reach its
                    // position, gives null instead of throwing.
                    values[fixedCount + i] = pos < 0 || pos >= data.size() ? null : typed(data.get(pos), resultField.getDataType());
                }
                collector.collect(new RowX(values));
            }
        }
    }

    /**
     * Case-insensitive linear search that returns the first matching position, or -1 when no name
     * matches.
     */
    private static int indexOf(JSONArray index, String field) {
        for (int i = 0; i < index.size(); i++) {
            if (field.equalsIgnoreCase(index.getString(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Numbers are rebuilt from the value's text, so text that doesn't parse as the target type
     * (such as "1.5" for `LongType`) makes `valueOf` throw `NumberFormatException`. For
     * `DateType`, a number is read as epoch milliseconds and any other value is passed through
     * unchanged. Every other type becomes a string.
     */
    private static Object typed(Object value, DataType type) {
        if (value == null) {
            return null;
        }
        if (type == DataType.BigDecimalType) {
            return new BigDecimal(value.toString());
        }
        if (type == DataType.LongType) {
            return Long.valueOf(value.toString());
        }
        if (type == DataType.IntegerType) {
            return Integer.valueOf(value.toString());
        }
        if (type == DataType.DoubleType) {
            return Double.valueOf(value.toString());
        }
        if (type == DataType.DateType) {
            return value instanceof Number ? new Date(((Number) value).longValue()) : value;
        }
        return value.toString();
    }

    /**
     * The same layout the caller passed in, so its trailing fields must line up with
     * `subEntryFields`.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
