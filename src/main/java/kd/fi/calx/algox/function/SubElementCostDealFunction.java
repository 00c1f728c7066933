/*
 * Merges the rows of one group, one row per cost sub-element, into a single row with one amount
 * column per element. The constructor maps each output field to its input position by name and
 * builds the result layout once. reduce copies the first row's base values, keeps the first
 * non-zero base quantity, sums the cost per element id and writes the sums in element-map key
 * order. When element rows exist but no entry-level bucket is non-zero, fillEntryCost rebuilds the
 * buckets and actualcost from those sums.
 */
package kd.fi.calx.algox.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.CostSubElement;

/**
 * 成本子要素行转列：将同一分录（或同一结存维度）按子要素拆开的多行合并成一行，每个成本子要素的金额放到以子要素ID命名的列中
 * <p>
 * Input rows carry one sub-element each in "elementid" with its amount in "cost". The output row
 * takes every other value from the first row of the group, followed by one BigDecimal column per
 * element of the element map, named by the element id as text.
 */
public class SubElementCostDealFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -2302841862135950741L;

    /**
     * Entry-level cost buckets. A row that carries none of them gets them rebuilt from its
     * sub-element amounts.
     */
    private static final String[] ENTRY_COST_FIELDS = {"materialcost", "fee", "processcost", "manufacturecost", "resource"};

    private final RowMeta resultMeta;

    /**
     * Fixes which element columns exist and their order; costs of element ids outside it are
     * summed but get no column.
     */
    private final Map<Long, CostSubElement> elementMap;

    /**
     * Position of each leading result field in the input rows, or -1 when the input has no such
     * field.
     */
    private final int[] srcIndexes;

    /**
     * Number of output fields before the element columns; element column i sits at baseFieldCount
     * + i.
     */
    private final int baseFieldCount;

    /**
     * These three are -1 when the input has no such field, and reduce then skips the step that
     * needs it.
     */
    private final int elementIdIdx;

    private final int costIdx;

    private final int baseQtyIdx;

    public SubElementCostDealFunction(RowMeta rowMeta, Map<Long, CostSubElement> elementMap) {
        this(rowMeta, rowMeta, elementMap);
    }

    /**
     * @param rowMeta    layout of the output row before the element columns
     * @param srcRowMeta layout of the input rows; fields are taken over by name
     * @param elementMap 成本子要素
     */
    public SubElementCostDealFunction(RowMeta rowMeta, RowMeta srcRowMeta, Map<Long, CostSubElement> elementMap) {
        this.elementMap = elementMap;
        this.baseFieldCount = rowMeta.getFieldCount();
        this.srcIndexes = new int[baseFieldCount];
        for (int i = 0; i < baseFieldCount; i++) {
            // A name the input lacks maps to -1, and that output field starts as null in the
            // merged row.
            srcIndexes[i] = srcRowMeta.getFieldIndex(rowMeta.getField(i).getName(), false);
        }
        this.elementIdIdx = srcRowMeta.getFieldIndex("elementid", false);
        this.costIdx = srcRowMeta.getFieldIndex("cost", false);
        this.baseQtyIdx = srcRowMeta.getFieldIndex("baseqty", false);
        // Must run after elementMap is set, because the layout is sized from it.
        this.resultMeta = buildResultMeta(rowMeta);
    }

    private RowMeta buildResultMeta(RowMeta rowMeta) {
        Field[] srcFields = rowMeta.getFields();
        // With 20 base fields and 3 elements the result has 23 fields, the element columns at
        // positions 20, 21 and 22.
        Field[] resultFields = new Field[srcFields.length + elementMap.size()];
        System.arraycopy(srcFields, 0, resultFields, 0, srcFields.length);
        int i = srcFields.length;
        // The element columns follow the key order of the element map.
        for (Long elementId : elementMap.keySet()) {
            resultFields[i++] = new Field(elementId.toString(), DataType.BigDecimalType);
        }
        return new RowMeta(resultFields);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        Iterator<RowX> it = rows.iterator();
        // values stays null until the first row arrives, so after the loop it also tells whether
        // the group had any row.
        Object[] values = null;
        BigDecimal baseQty = null;
        boolean hasElementRow = false;
        BigDecimal totalElementCost = BigDecimal.ZERO;
        Map<Long, BigDecimal> elementCostMap = new HashMap<>(16);
        while (it.hasNext()) {
            RowX row = it.next();
            // 取第一行作为合并后的行
            if (values == null) {
                values = new Object[resultMeta.getFieldCount()];
                for (int i = 0; i < baseFieldCount; i++) {
                    values[i] = srcIndexes[i] < 0 ? null : row.get(srcIndexes[i]);
                }
            }
            // Rows of one group may carry the quantity on a single sub-element only, so the first
            // non-zero quantity is kept.
            if (baseQtyIdx >= 0 && (baseQty == null || baseQty.signum() == 0)) {
                // A null quantity never replaces the kept one; for quantities 0, null, 5, 7 the
                // result is 5.
                BigDecimal qty = row.getBigDecimal(baseQtyIdx);
                if (qty != null) {
                    baseQty = qty;
                }
            }
            if (elementIdIdx < 0) {
                continue;
            }
            Long elementId = row.getLong(elementIdIdx);
            // 没有成本子要素的行只提供分录信息
            if (elementId == null || elementId.longValue() == 0L) {
                continue;
            }
            // A missing cost column or null amount counts as zero, so the element still marks the
            // group as having element rows.
            BigDecimal cost = costIdx < 0 ? null : row.getBigDecimal(costIdx);
            if (cost == null) {
                cost = BigDecimal.ZERO;
            }
            hasElementRow = true;
            totalElementCost = totalElementCost.add(cost);
            // Rows of the same element add up, e.g. 10 and 2.5 give 12.5.
            elementCostMap.merge(elementId, cost, BigDecimal::add);
        }
        // An empty group emits nothing.
        if (values == null) {
            return;
        }
        int i = baseFieldCount;
        for (Long elementId : elementMap.keySet()) {
            BigDecimal cost = elementCostMap.get(elementId);
            values[i++] = cost == null ? BigDecimal.ZERO : cost;
        }
        // Replaces the first row's quantity with the kept one; when no row had a quantity the
        // first row's value stays.
        int qtyIdx = resultMeta.getFieldIndex("baseqty", false);
        if (qtyIdx >= 0 && baseQty != null) {
            values[qtyIdx] = baseQty;
        }
        // Non-zero buckets already in the row are left alone, as is a group with no element row.
        if (hasElementRow && !hasEntryCost(values)) {
            fillEntryCost(values, elementCostMap, totalElementCost);
        }
        collector.collect(new RowX(values));
    }

    /**
     * True when any entry-level cost bucket of the row holds a non-zero amount.
     */
    private boolean hasEntryCost(Object[] values) {
        for (String field : ENTRY_COST_FIELDS) {
            // Buckets that the output lacks or that are null are skipped; a value that is not a
            // BigDecimal is parsed from its text.
            int idx = resultMeta.getFieldIndex(field, false);
            if (idx < 0 || values[idx] == null) {
                continue;
            }
            BigDecimal cost = toBigDecimal(values[idx]);
            if (cost.signum() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows such as balances carry their cost only per sub-element. Their entry buckets are summed
     * by each element's entry cost name, and the actual cost becomes the total of all elements.
     */
    private void fillEntryCost(Object[] values, Map<Long, BigDecimal> elementCostMap, BigDecimal totalElementCost) {
        Map<String, BigDecimal> entryCostMap = new LinkedHashMap<>(8);
        // Example: elements A and B with entry cost name materialcost and C with fee, amounts 10,
        // 5 and 3, give materialcost 15 and fee 3.
        for (Map.Entry<Long, BigDecimal> entry : elementCostMap.entrySet()) {
            CostSubElement subElement = elementMap.get(entry.getKey());
            // Sub-elements outside the element map have no entry bucket.
            if (subElement == null || subElement.getEntryCostName() == null) {
                continue;
            }
            entryCostMap.merge(subElement.getEntryCostName(), entry.getValue(), BigDecimal::add);
        }
        for (String field : ENTRY_COST_FIELDS) {
            int idx = resultMeta.getFieldIndex(field, false);
            if (idx < 0) {
                continue;
            }
            BigDecimal cost = entryCostMap.get(field);
            // Buckets that no element feeds are set to zero, overwriting what the first row
            // carried.
            values[idx] = cost == null ? BigDecimal.ZERO : cost;
        }
        int actualCostIdx = resultMeta.getFieldIndex("actualcost", false);
        if (actualCostIdx >= 0) {
            // The total also counts elements outside the element map, so actualcost can exceed the
            // sum of the buckets; in the example above it is 18.
            values[actualCostIdx] = totalElementCost;
        }
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Text that is not a number makes the BigDecimal constructor throw NumberFormatException.
        return new BigDecimal(value.toString());
    }
}
