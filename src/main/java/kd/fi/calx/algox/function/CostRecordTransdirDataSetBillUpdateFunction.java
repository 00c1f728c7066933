/*
 * Writes calculated unit costs back to cost record entries and to their per-sub-element detail
 * rows, and passes each input row on as a result row. reduce reads one group of rows and turns
 * each row into parameter arrays for the two UPDATE statements. It sends a batch through excuteSql
 * once a list grows past BATCH_SIZE and sends whatever is left after the loop. excuteSql runs each
 * batch in its own new transaction on the cal route, then empties the list it was given, so reduce
 * can keep filling the same two lists.
 */
package kd.fi.calx.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CostRecordTransdirDataSetBillUpdateFunction extends GroupReduceFunction {

	protected static Log log = LogFactory.getLog(CostRecordTransdirDataSetBillUpdateFunction.class);
	private static final long serialVersionUID = 3934156157801826311L;
	/**
	 * Parameter order is six unit/amount pairs, then the iscalculated, costpricesource and
	 * designatedcost flags, then fentryid. The array built in reduce must follow exactly this
	 * order.
	 */
	private static final String UPDATE_COSTRECORD = "update t_cal_calcostrecordentry set "
			+ "funitactualcost=? , factualcost = ?, " + "funitmaterialcost = ?, fmaterialcost = ?, "
			+ "funitfee = ?, ffee = ?, " + "funitprocesscost = ?, fprocesscost = ?, "
			+ "funitmanufacturecost = ?, fmanufacturecost = ?, " + "funitresource = ?, fresource = ?, fiscalculated = ?, fcostpricesource = ?,"
			+ "fdesignatedcost = ? where fentryid = ?";
	
	/**
	 * Updates one row per entry and cost sub-element. Parameters are bound as unit cost, amount,
	 * entry id and sub-element id.
	 */
	private static final String UPDATE_COSTRECORD_DETAIL= "update t_cal_costrecord_detail set funitactualcost=? , factualcost = ? where fentryid = ? and fcostsubelementid = ?";
	
	/**
	 * Used only to find input field indexes by name. resultMeta is returned as the output schema
	 * and has to describe the 15 values collected for each row.
	 */
	private RowMeta rowMeta;
	private RowMeta resultMeta;
	//最终精确到成本价精度的10位
	private static final int priceprecision = 10;
	
	private int BATCH_SIZE = 1000;
	
	public CostRecordTransdirDataSetBillUpdateFunction(RowMeta rowMeta,RowMeta resultMeta, Integer BATCH_SIZE) {
		super();
		this.rowMeta = rowMeta;
		this.resultMeta = resultMeta;
		this.BATCH_SIZE = BATCH_SIZE;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return resultMeta;
	}
	
	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		Iterator<RowX> it = rows.iterator();
		List<Object[]> recordUpdate_list = new ArrayList<Object[]>();
		List<Object[]> elementUpdate_list = new ArrayList<Object[]>();

		// The set lives for one reduce call only. An entry repeated inside the group, once per
		// sub-element, gets a single entry-level update, but the same entry in another group is
		// updated again.
		Set<Long> collectedEntryIds = new HashSet<>();

		while (it.hasNext()) {
			RowX row = it.next();

				Long entryid = row.getLong(rowMeta.getFieldIndex("entryid"));
				Long headid = row.getLong(rowMeta.getFieldIndex("headid"));
				Long subelementid = row.getLong(rowMeta.getFieldIndex("elementid"));
				// Null values come back as zero, so every multiply below has a value. A row with
				// no quantity yields zero amounts.
				BigDecimal baseqty = getBigDecial(row, "baseqty");
				
				BigDecimal unitactualcost = getBigDecial(row, "unitactualcost");
				
				BigDecimal unitmaterialcost = getBigDecial(row, "unitmaterialcost");
				BigDecimal unitfee = getBigDecial(row, "unitfee");
				BigDecimal unitprocesscost = getBigDecial(row, "unitprocesscost");
				BigDecimal unitmanufacturecost = getBigDecial(row, "unitmanufacturecost");
				BigDecimal unitresource = getBigDecial(row, "unitresource");
				
				// 每个分录只更新一次成本记录分录
				if (collectedEntryIds.add(entryid)) {
					// Each amount is baseqty × unit cost rounded to 2 places, HALF_UP: 3 × 33.335
					// = 100.005 gives 100.01. The flags are fixed: calculated "1", price source
					// "H", designated "0".
					recordUpdate_list.add(new Object[]{
							unitactualcost,baseqty.multiply(unitactualcost).setScale(2, RoundingMode.HALF_UP),
							unitmaterialcost,baseqty.multiply(unitmaterialcost).setScale(2, RoundingMode.HALF_UP),
							unitfee, baseqty.multiply(unitfee).setScale(2, RoundingMode.HALF_UP),
							unitprocesscost, baseqty.multiply(unitprocesscost).setScale(2, RoundingMode.HALF_UP),
							unitmanufacturecost, baseqty.multiply(unitmanufacturecost).setScale(2, RoundingMode.HALF_UP),
							unitresource, baseqty.multiply(unitresource).setScale(2, RoundingMode.HALF_UP),
							"1","H","0", entryid});
					// The test is >, so a batch is sent at BATCH_SIZE + 1 rows, which is 1001 for
					// 1000. excuteSql empties the list afterwards.
					if(recordUpdate_list.size() > BATCH_SIZE ) {
						String logDesc = "#################CostRecordUpdateFunction—>COSTRECORDEntry："+recordUpdate_list.size()+"row";
						excuteSql(UPDATE_COSTRECORD, recordUpdate_list, logDesc);
					}
				}
				
				// Added for every row without deduplication, because each row carries its own
				// sub-element.
				elementUpdate_list.add(new Object[] {unitactualcost, baseqty.multiply(unitactualcost).setScale(2, RoundingMode.HALF_UP), entryid, subelementid});
				if(elementUpdate_list.size() > BATCH_SIZE ) {
					String logDesc = "#################CostRecordUpdateFunction—>COSTRECORDEntry_Detail:"+elementUpdate_list.size()+"rows,";
					excuteSql(UPDATE_COSTRECORD_DETAIL, elementUpdate_list, logDesc);
				}
				
				// Every input row becomes one output row. The blanks, the 0 and the "H" fill
				// result columns that this function does not compute.
				collector.collect(new RowX(new Object[] { entryid, headid,
						" ", 0l, " ", unitactualcost,
						unitmaterialcost, unitfee, unitprocesscost,
						unitmanufacturecost, unitresource,
						subelementid, " ", "H", true}));
		}
		
		// Sends the rows that stayed below the threshold. An empty group sends nothing.
		if (recordUpdate_list.size() > 0) {
			String logDesc = "#################CostRecordUpdateFunction—>COSTRECORDEntry："+recordUpdate_list.size()+"rows";
			excuteSql(UPDATE_COSTRECORD, recordUpdate_list, logDesc);
		}
		
		if (elementUpdate_list.size() > 0) {
			String logDesc = "#################CostRecordUpdateFunction—>COSTRECORDEntry_Detail:"+elementUpdate_list.size()+"row,";
			excuteSql(UPDATE_COSTRECORD_DETAIL, elementUpdate_list, logDesc);
		}
	}

	private void excuteSql(String sql, List<Object[]> param_list, String logDesc) {
		DBRoute route = new DBRoute("cal");
		Long startTime = System.currentTimeMillis();
		// requiresNew gives each batch its own transaction. A failure rolls back only the batch in
		// hand, and batches already sent stay committed.
		try (TXHandle handler = TX.requiresNew()) {
			try {
				DB.executeBatch(route, sql,param_list);
			} catch (Throwable e1) {
				handler.markRollback();
				log.error("CostRecordUpdateFunction->elementUpdate_list erro", e1);
				throw new KDBizException(e1.getMessage());
			}
		}
		// Reached only on success. Clearing the list lets reduce keep appending to it for the next
		// batch.
		param_list.clear();
		Long endTime = System.currentTimeMillis();
		// Uses integer division, so 1999 ms is logged as 1.
		log.info(logDesc+",time"+(endTime-startTime)/1000+"scends");
	}
	
	
	private BigDecimal getBigDecial(RowX row,String filedName){
		BigDecimal value = row.getBigDecimal(rowMeta.getFieldIndex(filedName));
		return value == null ? BigDecimal.ZERO : value;
	}
}
