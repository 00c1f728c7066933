/*
 * Each range is converted from a loaded data object into plain fields and a list of condition
 * entries. Each entry is reduced to a map from field name to the text of each filled field.
 * Matching a business row walks the entries in order and returns the first one whose applicable
 * conditions all equal the row's values as trimmed text. The static field-list helpers are also
 * used by CostAccount to parse comma-separated field strings.
 */
package kd.fi.calx.algox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 成本账簿下的一个核算范围（cal_bd_calrange）。
 * <p>
 * 核算范围的明细分录（entry）是匹配条件：分录上的每个字段对应业务行上同名的字段，
 * 业务行在某一条分录填了值的字段上都取相同的值时，落入该核算范围。没有明细分录的核算范围是账簿的
 * 空范围，不做条件匹配，接收其他范围都不匹配的行。
 * 核算范围随成本账簿传入计算函数，所以可序列化。
 */
public class CalRange implements Serializable {

    private static final long serialVersionUID = 2854913004174630718L;

    /** 核算范围ID */
    private Long rangeId;
    /** 计价方法 */
    private String accountType;
    /** 核算维度ID */
    private Long calDimensionID;
    /** 核算维度字段，逗号分隔 */
    private String caldimension;
    /** 分摊因素字段 */
    private String[] dividebasis;
    /** 匹配条件分录 */
    private List<CalRangeEntry> entries;

    /**
     * @param range 核算范围，需带 id、accounttype、caldimension、caldimension.caldimension、
     *              dividebasis.dividebasis 与明细分录 entry
     */
    public CalRange(DynamicObject range) {
        this.rangeId = range.getLong("id");
        this.accountType = range.getString("accounttype");
        DynamicObject calDimension = range.getDynamicObject("caldimension");
        if (calDimension == null) {
            // Without a calculation dimension the ID is 0 and the field string is empty, so these
            // getters never return null for that case.
            this.calDimensionID = 0L;
            this.caldimension = "";
        } else {
            this.calDimensionID = calDimension.getLong("id");
            this.caldimension = trimFields(calDimension.getString("caldimension"));
        }
        DynamicObject divideBasis = range.getDynamicObject("dividebasis");
        // A missing allocation basis gives an empty array, not null.
        this.dividebasis = divideBasis == null ? new String[0]
                : splitFields(divideBasis.getString("dividebasis"));
        DynamicObjectCollection entryCol = range.getDynamicObjectCollection("entry");
        List<CalRangeEntry> list = new ArrayList<>(entryCol == null ? 0 : entryCol.size());
        if (entryCol != null) {
            for (DynamicObject entry : entryCol) {
                list.add(new CalRangeEntry(entry));
            }
        }
        this.entries = list;
    }

    /**
     * 逗号分隔的字段串去掉空项与首尾逗号，如 ",f,,g," 得 "f,g"。
     */
    static String trimFields(String fields) {
        return String.join(",", splitFields(fields));
    }

    static String[] splitFields(String fields) {
        // Null or empty input gives an empty array, so trimFields returns an empty string.
        if (StringUtils.isEmpty(fields)) {
            return new String[0];
        }
        List<String> list = new ArrayList<>(8);
        // For example, " f , ,g" splits to ["f", "g"]; field names keep their case.
        for (String field : fields.split(",")) {
            String trimmed = field.trim();
            if (!trimmed.isEmpty()) {
                list.add(trimmed);
            }
        }
        return list.toArray(new String[0]);
    }

    public Long getRangeId() {
        return rangeId;
    }

    public String getAccountType() {
        return accountType;
    }

    public Long getCalDimensionID() {
        return calDimensionID;
    }

    public String getCaldimension() {
        return caldimension;
    }

    public String[] getDividebasis() {
        return dividebasis;
    }

    /**
     * @return 是否为空范围（没有匹配条件分录）
     */
    public boolean isEmpty() {
        // entries is never null, because the constructor always assigns a list.
        return entries.isEmpty();
    }

    /**
     * 取业务行匹配的第一条条件分录。
     *
     * @param row     业务行
     * @param rowMeta 业务行结构
     * @return 匹配的分录；不匹配或为空范围时为 null
     */
    public CalRangeEntry getValidCalRangeEntry(RowX row, RowMeta rowMeta) {
        // When a row matches several entries, entry order decides which one is returned.
        for (CalRangeEntry entry : entries) {
            if (entry.isValid(row, rowMeta)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 核算范围的一条匹配条件分录：字段名到要求的取值。
     * <p>
     * 基础资料字段取其ID；未填值（空、0）的字段不作为条件；业务行上没有的字段不参与匹配。
     * 取值按文本比较，所以 Long、Integer 形式的同一ID相等。
     */
    public static class CalRangeEntry implements Serializable {

        private static final long serialVersionUID = -2291664513725361380L;

        private final Map<String, String> conditions;

        CalRangeEntry(DynamicObject entry) {
            Map<String, String> map = new LinkedHashMap<>(8);
            for (IDataEntityProperty property : entry.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                // Collection properties, the entry ID and the sequence number are never
                // conditions; every other property with a filled value is.
                if (property instanceof ICollectionProperty || "id".equalsIgnoreCase(name)
                        || "seq".equalsIgnoreCase(name)) {
                    continue;
                }
                Object value = entry.get(name);
                if (value instanceof DynamicObject) {
                    // A base data reference is reduced to its primary key so it can be compared
                    // with the ID held on a business row.
                    value = ((DynamicObject) value).getPkValue();
                }
                String text = toText(value);
                if (text != null) {
                    map.put(name, text);
                }
            }
            this.conditions = Collections.unmodifiableMap(map);
        }

        /**
         * 空值、空串、数值 0 与 false 视为未填。
         */
        private static String toText(Object value) {
            if (value == null || Boolean.FALSE.equals(value)) {
                return null;
            }
            String text = value.toString().trim();
            if (text.isEmpty()) {
                return null;
            }
            // Both checks are needed: 0.5 has a longValue of 0 but is a real value and is kept,
            // while 0, 0L and 0.0 are dropped.
            if (value instanceof Number && ((Number) value).longValue() == 0L
                    && ((Number) value).doubleValue() == 0D) {
                return null;
            }
            return text;
        }

        boolean isValid(RowX row, RowMeta rowMeta) {
            for (Map.Entry<String, String> condition : conditions.entrySet()) {
                int index = rowMeta.getFieldIndex(condition.getKey(), false);
                // A condition field that is not on the row is ignored, so an entry whose fields
                // are all absent from the row matches every row.
                if (index < 0) {
                    continue;
                }
                Object value = row.get(index);
                // A null row value fails a filled condition; the comparison is on text, so 100 and
                // 100L match but 1.0 and 1 do not.
                if (value == null || !condition.getValue().equals(value.toString().trim())) {
                    return false;
                }
            }
            // An entry with no filled conditions also reaches this point and matches every row.
            return true;
        }
    }
}
