/*
 * Appends a `ratio` column giving each row's share of its group's total `baseqty`. A first pass
 * copies the rows and sums the quantity, and a second pass fills in the ratios.
 */
package kd.fi.calx.algox.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class PrevCalRetroActiveFieldReduceFunction extends ReduceGroupFunction{
	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	
	public PrevCalRetroActiveFieldReduceFunction(RowMeta rowMeta){
		this.rowMeta = rowMeta;
	}
	public Iterator<Object[]> reduce(Iterator<Row> it) {
		
		List<Object[]> resultList = new ArrayList<Object[]>();
		
		BigDecimal totalQty = BigDecimal.ZERO;
		while(it.hasNext()){
			
			Row r = it.next();
			Object[] newRow = new Object[getResultRowMeta().getFieldCount()];
			
			String[] fds = rowMeta.getFieldNames();
			for (String fd : fds) {
				int index = getResultRowMeta().getFieldIndex(fd);
				newRow[index] = r.get(fd);
			}
			
			// A null `baseqty` counts as zero in the total.
			BigDecimal baseqty = r.getBigDecimal(rowMeta.getFieldIndex("baseqty"));
			if(null == baseqty){
				baseqty = BigDecimal.ZERO;
			}
			
			totalQty = totalQty.add(baseqty);
			
			resultList.add(newRow);
			
		}
		
		for(Object[] newRow : resultList){
			
			int indexqty = getResultRowMeta().getFieldIndex("baseqty");
			BigDecimal baseqty = (BigDecimal)newRow[indexqty];
			if(null == baseqty){
				baseqty = BigDecimal.ZERO;
			}
			
			BigDecimal ratio = BigDecimal.ONE;
			// The ratio is divided to 10 decimals with ROUND_HALF_UP (mode 4). Quantities 3 and 1
			// give 0.7500000000 and 0.2500000000. If the total is zero, for example 0 and 0 or 5
			// and -5, every row keeps ratio 1.
			if(totalQty != null && totalQty.compareTo(BigDecimal.ZERO) != 0)
			    ratio = baseqty.divide(totalQty, 10, 4);
			int index = getResultRowMeta().getFieldIndex("ratio");
			newRow[index] = ratio;
		}
		
		
		return resultList.iterator();
	}
	/**
	 * The result keeps the input fields in the same order and adds `ratio` last, so input field
	 * names map to the same positions. It is rebuilt on each call.
	 */
	public RowMeta getResultRowMeta() {
		
		Field[] fds = rowMeta.getFields();
		
		Field[] newFds = new Field[fds.length+1];
		
		System.arraycopy(fds, 0, newFds, 0, fds.length);
		
		newFds[newFds.length-1] = new Field("ratio", DataType.BigDecimalType);
		
		RowMeta returnRowMeta = new RowMeta(newFds); 

		return returnRowMeta;
	}

}
