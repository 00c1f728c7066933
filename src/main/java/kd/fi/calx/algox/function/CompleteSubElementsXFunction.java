/*
 * A group reducer that first emits every input row of a group unchanged. It then fills in the
 * missing cost sub-element rows, but only when the group's cost account is marked true in
 * costAccountCalbyElement. Each added row starts from the group's last row. Its sub-element id,
 * element id, element type and the default fields are overwritten, and the result rows keep the
 * input RowMeta.
 */
package kd.fi.calx.algox.function;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.CostSubElement;

/**
 * 	按要素核算的成本账簿，补全分组中缺失的成本子要素行<br/>
 * 	补全成本要素/要素类型信息，默认字段填充默认值（如金额补0）<br/>
 */
public class CompleteSubElementsXFunction extends GroupReduceFunction {

	private static final long serialVersionUID = -7331671988789691040L;
	
	/**
	 * Only sub-elements found in this map get rows added, and each one's type fills the element
	 * type column.
	 */
	private final Map<Long, CostSubElement> elementMap;
	private final String costAccountFieldName;
	/**
	 * Keyed by cost account id; an account that is missing or mapped to false gets no added rows.
	 */
	private final Map<Long, Boolean> costAccountCalbyElement;
	
	private RowMeta rowMeta;
	/**
	 * Maps each sub-element id to its element id. Its key set is the full list of sub-elements
	 * that an element-based group should contain.
	 */
	private Map<Long, Long> subElement2ElementIdMap;
	private String costSubElementFieldName;
	private String costElementFieldName;
	private String[] defaultFieldNames;
	private final String elementTypeFieldName;
	
	public CompleteSubElementsXFunction(
			RowMeta rowMeta, Map<Long, Long> subElement2ElementIdMap, String[] defaultFieldNames, 
			Map<Long, CostSubElement> elementMap, 
			Map<String, String> keyFieldMapMap, Map<Long, Boolean> costAccountCalbyElement) {
		super();
		this.rowMeta = rowMeta;
		this.subElement2ElementIdMap = subElement2ElementIdMap;
		// Maps logical keys to the actual column names in rowMeta. A missing key leaves the name
		// null; for elementid and elementtype the column is then treated as absent.
		this.costSubElementFieldName = keyFieldMapMap.get("subelementid");
		this.costAccountFieldName = keyFieldMapMap.get("costaccount");
		this.costElementFieldName = keyFieldMapMap.get("elementid");
		this.elementTypeFieldName = keyFieldMapMap.get("elementtype");
		this.defaultFieldNames = defaultFieldNames;
		this.elementMap = elementMap;
		this.costAccountCalbyElement = costAccountCalbyElement;
	}
	
	@Override
	public void reduce(Iterable<RowX> iter, Collector collector) {
		Iterator<RowX> iterator = iter.iterator();
		Set<Long> subElements = new HashSet<Long>(4);
		RowX row = null;
		while (iterator.hasNext()) {
			row = iterator.next();
			// The sub-elements already in the group are recorded so they are not added again.
			subElements.add(row.getLong(rowMeta.getFieldIndex(costSubElementFieldName)));
			collector.collect(row);
		}
		
		// An empty group emits nothing. Otherwise row is the last row read and serves as the
		// template for added rows.
		if (row == null) {
			return;
		}
		
		// The cost account is read from the last row only, which assumes every row in a group
		// shares one account.
		Long costAcctId = row.getLong(rowMeta.getFieldIndex(costAccountFieldName));
		
		Boolean calByEle = costAccountCalbyElement.get(costAcctId);
		if (calByEle == null || !calByEle) 
			return;
		
		// For example, a group holding sub-element 10, with the map {10→1, 11→1, 12→2} and
		// elementMap holding 10 and 11, gets one added row: sub-element 11 with element 1.
		// Sub-element 12 is skipped because it has no CostSubElement.
		for (Map.Entry<Long, Long> mapEntry : subElement2ElementIdMap.entrySet()) {
			if (subElements.contains(mapEntry.getKey()))
				continue;
			
			CostSubElement subElement = elementMap.get(mapEntry.getKey());
			if (subElement == null)
				continue;
			
			RowX newRow = createNewRow(row);
			
			newRow.set(rowMeta.getFieldIndex(costSubElementFieldName), mapEntry.getKey());
			if (this.hasCostEleField(this.costElementFieldName)) {
				newRow.set(rowMeta.getFieldIndex(this.costElementFieldName), mapEntry.getValue());
			}
			
			if (this.hasCostEleField(this.elementTypeFieldName)) {
				String elementType = subElement.getType();
				newRow.set(rowMeta.getFieldIndex(this.elementTypeFieldName), elementType); 
			}
			
			
			// The defaults are set after the key columns, so a default field that is also a key
			// column would overwrite the value just set.
			for (String defaultFieldName : defaultFieldNames) {
				if (this.hasCostEleField(defaultFieldName)) {
					newRow.set(rowMeta.getFieldIndex(defaultFieldName), this.getDeFaultValue(defaultFieldName));
				}
			}
			
			collector.collect(newRow);
		}
	}
	
	private boolean hasCostEleField(String costElementFieldName) {
		costElementFieldName = costElementFieldName == null ? "" : costElementFieldName;
		// The false argument asks for a lookup that reports a missing column as a negative index,
		// which is treated here as absent. A null name is looked up as "".
		int costEleFieldIndex = rowMeta.getFieldIndex(costElementFieldName, false);
		boolean hasCostELeField = costEleFieldIndex >= 0;
		return hasCostELeField;
	}
	
	/**
	 * Picks a neutral value for the column's type: 0L, "", 0, BigDecimal.ZERO, or Boolean.TRUE for
	 * boolean columns. Any other type yields null.
	 */
	private Object getDeFaultValue(String field) {
		DataType dataType = rowMeta.getField(field).getDataType();
		Object defaultValue = null;
		if (dataType instanceof LongType) {
			defaultValue = 0L;
		} else if (dataType instanceof StringType) {
			defaultValue = "";
		} else if (dataType instanceof IntegerType) {
			defaultValue = 0;
		} else if (dataType instanceof BigDecimalType) {
			defaultValue = BigDecimal.ZERO;
		} else if (dataType instanceof BooleanType) {
			defaultValue = Boolean.TRUE;
		}
		return defaultValue;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	/**
	 * Starts the new row from the template's values, so columns that are not overwritten carry the
	 * same values as the group's last row.
	 */
	private RowX createNewRow(RowX row) {
		return new RowX(row.values());
	}
	
}
