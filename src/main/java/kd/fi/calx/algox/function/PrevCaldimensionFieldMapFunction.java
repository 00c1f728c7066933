/*
 * Rewrites each row's `caldimensionvalue` into a comma-joined key, copying all other fields
 * unchanged. The key starts with the row's calc range id if the cost account has it as a non-empty
 * range, or else the empty range's id followed by its divide-basis values. Next come the values of
 * the calculation dimension fields, taken from a special setting for the range, material and
 * material group when one exists, or from the range otherwise. Extra multi-adjust sum keys follow,
 * and the material id ends the key.
 */
package kd.fi.calx.algox.function;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CalRange;
import kd.fi.calx.algox.CostAccount;

public class PrevCaldimensionFieldMapFunction extends MapFunction{

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	private CostAccount costAccount;
	private Set<String> muladjustsumkeySet;
	
	public PrevCaldimensionFieldMapFunction(RowMeta rowMeta, Long costAccountId, Set<String> muladjustsumkeySet){
		this.rowMeta = rowMeta;
		this.costAccount = new CostAccount(costAccountId);
		this.muladjustsumkeySet = muladjustsumkeySet;
	}

	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	public Object[] map(Row r) {
		
		// Only names in this set are read from the row, so dimension or key names absent from the
		// row meta are skipped silently.
		Set<String> fieldNamesSet = new HashSet<String>(16);
		String[] fieldNames = rowMeta.getFieldNames();
		for(String fieldName : fieldNames) {
			if(!StringUtils.isBlank(fieldName)) {
				fieldNamesSet.add(fieldName);
			}
		}
		
		Object[] newRow = new Object[rowMeta.getFieldCount()];
        
        String[] fds = rowMeta.getFieldNames();
        for (String fd : fds) {
            int index = rowMeta.getFieldIndex(fd);
            newRow[index] = r.get(fd);
        }
		
		int caldimensionIndex = rowMeta.getFieldIndex("caldimensionvalue");
		// `caldimensionvalue` stays "0" when nothing is appended, which happens when no range
		// matches, no empty range exists, and no extra key yields a value.
		newRow[caldimensionIndex] = "0";
		
		boolean matchNotEmpty = false;
		CalRange target = null;
		int calrangeIndex = rowMeta.getFieldIndex("calrange");
		Long calrangeId = r.getLong(calrangeIndex);
		
		StringBuilder caldimensionSb = new StringBuilder();
		// The first non-empty range whose id equals the row's calc range is used, and its id
		// starts the key.
		for(CalRange calrange : this.costAccount.getNotEmptyCalRange()) {
			if(calrangeId.longValue() != calrange.getRangeId().longValue()) {
				continue;
			}
			matchNotEmpty = true;
			caldimensionSb.append(calrangeId);
			caldimensionSb.append(",");
			target = calrange;
			break;
		}
		
		// With no matching non-empty range, the empty range is the target. It may be null, in
		// which case the dimension step is skipped.
		if(!matchNotEmpty) {
			CalRange emptyCalRange = this.costAccount.getEmptyCalRange();
			if(emptyCalRange!=null){
				caldimensionSb.append(emptyCalRange.getRangeId());
				caldimensionSb.append(",");
				String[] dividebasis = emptyCalRange.getDividebasis();
				if(dividebasis!=null&&dividebasis.length>0){
					for(String dividebasisstr:dividebasis){
						if(fieldNamesSet.contains(dividebasisstr)) {
							int fieldIndex = rowMeta.getFieldIndex(dividebasisstr);
							Object value  = r.get(fieldIndex);
							// A null field value becomes the text "null" through String.valueOf,
							// which is not empty, so it is appended.
							String valueStr = String.valueOf(value);
							if(!StringUtils.isEmpty(valueStr)) {
								caldimensionSb.append(valueStr);
								caldimensionSb.append(",");
							}
						}
					}
				}
			}
			target = emptyCalRange;
		}
		int materialindex = rowMeta.getFieldIndex("material");
		Long material = r.getLong(materialindex);
		if(target != null) {
			
			int materialgrouplnumindex = rowMeta.getFieldIndex("materialgrouplnum");
			String malGrouplongNumber = r.getString(materialgrouplnumindex);
			
			String spCaldimension = this.costAccount.getSpCaldimension(target.getRangeId().toString(), material.toString(),malGrouplongNumber);
			String caldimensionStr = null;
			if(spCaldimension == null) {
				caldimensionStr = target.getCaldimension();
			}else {
				// The special setting holds the comma list of dimension field names after the "@".
				// Only that second part is used.
				String[] spArr = spCaldimension.split("@");
				caldimensionStr = spArr[1];
	       	}
			if(!StringUtils.isEmpty(caldimensionStr)) {
				String[] caldimensions = caldimensionStr.split(",");
				for (String caldimension :caldimensions) {
					if(fieldNamesSet.contains(caldimension)) {
						int fieldIndex = rowMeta.getFieldIndex(caldimension);
						Object value  = r.get(fieldIndex);
						String valueStr = String.valueOf(value);
						if(!StringUtils.isEmpty(valueStr)) {
							caldimensionSb.append(valueStr);
							caldimensionSb.append(",");
						}
					}
				}
			}
		}
		
		if(this.muladjustsumkeySet!=null&&!this.muladjustsumkeySet.isEmpty()) {
			for (String mulAdjustSumKey:this.muladjustsumkeySet) {
				// Material, calrange and caldimension are excluded here because the material id
				// ends the key and the range id already starts it.
				if(!StringUtils.isEmpty(mulAdjustSumKey)&&!"material".equals(mulAdjustSumKey)
						&&!"calrange".equals(mulAdjustSumKey)&&!"caldimension".equals(mulAdjustSumKey)) {
					if(fieldNamesSet.contains(mulAdjustSumKey)) {
						int fieldIndex = rowMeta.getFieldIndex(mulAdjustSumKey);
						Object value  = r.get(fieldIndex);
						String valueStr = String.valueOf(value);
						if(!StringUtils.isEmpty(valueStr)) {
							caldimensionSb.append(valueStr);
							caldimensionSb.append(",");
						}
					}
				}
			}
		}

		// For example, range 5, dimensions "lot,warehouse" with lot L1 and warehouse 9, no extra
		// keys, and material 100 give "5,L1,9,100". Extra keys follow the Set's iteration order.
		if(caldimensionSb.length() > 0) {
			caldimensionSb.append(material);
			newRow[caldimensionIndex] = caldimensionSb.toString();
		}
		
		return newRow;
	}

}
