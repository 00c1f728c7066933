/*
 * Provides the shared machinery for group-reduce functions that run cost calculation by account
 * type. The constructor fixes the output layout once, as 44 named columns plus two per cost
 * sub-element, and hands that layout to every AccountTypeContext through createContext. A group's
 * rows can be wrapped as a DataSet with createDataSet. Grouping rows read by getGroupList become
 * maps that mergeCalRangeData and buildFilterStr consume under the same key names.
 * createAccountType picks a calculator for each account type code, and execute runs calculateOut
 * on every calculator before any afterAllCalculate.
 */
package kd.fi.calx.algox.function;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.accounttype.AbstractAccountType;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.accounttype.FIFOCalAT;
import kd.fi.calx.algox.accounttype.FIFOPeriodCalAT;
import kd.fi.calx.algox.accounttype.IAccountType;
import kd.fi.calx.algox.accounttype.MovedAvgIntimeAT;
import kd.fi.calx.algox.accounttype.StandardCostCal4GroupCostAT;
import kd.fi.calx.algox.accounttype.StandardCostCalAT;
import kd.fi.calx.algox.accounttype.WeightedAvgAT;

public abstract class AbstractAccountTypeFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 9008907713319392661L;
	
	protected static Log log = LogFactory.getLog(AbstractAccountTypeFunction.class);
	
	/**
	 * Layout of the incoming rows; createDataSet types each RowX value array with it, so its
	 * column order must match the values that arrive.
	 */
	private RowMeta rowMeta;
	
	/**
	 * Built once in the constructor, and every context made by createContext shares this same
	 * instance.
	 */
	private RowMeta resultRowMeta;
	
	private CommonInfo commonInfo;
	
	/**
	 * Passed on only to the weighted-average calculators in createAccountType.
	 */
	private Map<Long, CostAccount> costAccountMap;

	public AbstractAccountTypeFunction(RowMeta rowMeta, CommonInfo commonInfo,
			Map<Long, CostAccount> costAccountMap) {
		super();
		this.rowMeta = rowMeta;
		// Runs before the commonInfo field is assigned, which is why the helper receives it as an
		// argument instead of reading the field.
		this.resultRowMeta = buildResultMeta(commonInfo);
		this.commonInfo = commonInfo;
		this.costAccountMap = costAccountMap;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return resultRowMeta;
	}

	/**
	 * Each call wraps the given collector in a fresh context; the result meta and common info come
	 * from this instance, so all contexts from one function agree on the output columns.
	 */
	protected final AccountTypeContext createContext(Collector collector) {
		AccountTypeContext ctx = new AccountTypeContext(collector, resultRowMeta, commonInfo);
		return ctx;
	}

	/**
	 * The adapter hands each RowX's values array over unchanged as one row, and rowMeta describes
	 * those rows.
	 */
	protected final DataSet createDataSet(Iterable<RowX> iterable){
		Algo algo = Algo.create("kd.fi.cal.calculate.AccountTypeCalFunction");
		Iterator<RowX> rowIt = iterable.iterator();
		return algo.createDataSet(new RowXIterator(rowIt), rowMeta);
	}
	
    /**
     * Adapts the RowX iterator to the Object[] iterator that createDataSet needs; hasNext and next
     * only delegate, and remove keeps the Iterator default.
     */
    private static class RowXIterator implements Iterator<Object[]>, Serializable{
    	private static final long serialVersionUID = 2887514307777228209L;
		private Iterator<RowX> iterable;
    	RowXIterator(Iterator<RowX> iterable){
    		this.iterable = iterable;
    	}
		@Override
		public boolean hasNext() {
			return iterable.hasNext();
		}
		@Override
		public Object[] next() {
			RowX row = iterable.next();
			return row.values();
		}
    }
    
    /**
     * Lays out the result columns: slots 0 to 43 hold fixed fields, then each sub-element id adds
     * a cost column named by the id and a unit cost column named by the id plus "unitcost". With
     * three elements the array has 3 * 2 + 44 = 50 slots and the element columns fill 44 to 49, in
     * the order the map's key set iterates.
     */
    private RowMeta buildResultMeta(CommonInfo commonInfo) {
		Map<Long, CostSubElement> elementMap = commonInfo.getElementMap();
		int elementSize = elementMap.size();
		// Serves both as the count of fixed columns and as the first free slot, so adding a fixed
		// column means raising this value, or the new column is overwritten by the loop or falls
		// outside the array.
		int i = 44;
		Field[] resultFields = new Field[elementSize * 2 + i];
		resultFields[0] = new Field("entryid", DataType.LongType);
		resultFields[1] = new Field("calbycostelement", DataType.BooleanType);
		resultFields[2] = new Field("baseqty", DataType.BigDecimalType);
		resultFields[3] = new Field("priceprecision", DataType.IntegerType);
		resultFields[4] = new Field("amtprecision", DataType.IntegerType);
		resultFields[5] = new Field("actualCost", DataType.BigDecimalType);
		resultFields[6] = new Field("materialcost", DataType.BigDecimalType);
		resultFields[7] = new Field("fee", DataType.BigDecimalType);
		resultFields[8] = new Field("processcost", DataType.BigDecimalType);
		resultFields[9] = new Field("manufacturecost", DataType.BigDecimalType);
		resultFields[10] = new Field("resource", DataType.BigDecimalType);
		resultFields[11] = new Field("costaccount", DataType.LongType);
		resultFields[12] = new Field("bizdate", DataType.DateType);
		resultFields[13] = new Field("unitactualcost", DataType.BigDecimalType);
		resultFields[14] = new Field("unitmaterialcost", DataType.BigDecimalType);
		resultFields[15] = new Field("unitfee", DataType.BigDecimalType);
		resultFields[16] = new Field("unitprocesscost", DataType.BigDecimalType);
		resultFields[17] = new Field("unitmanufacturecost", DataType.BigDecimalType);
		resultFields[18] = new Field("unitresource", DataType.BigDecimalType);
		resultFields[19] = new Field("headid", DataType.LongType);
		resultFields[20] = new Field("recentcostid", DataType.LongType);
		resultFields[21] = new Field("recentcostqty", DataType.BigDecimalType);
		resultFields[22] = new Field("recentcost", DataType.BigDecimalType);
		resultFields[23] = new Field("calrptid", DataType.LongType);
		resultFields[24] = new Field("rcidmod", DataType.IntegerType);
		resultFields[25] = new Field("iscalculated", DataType.BooleanType);
		resultFields[26] = new Field("modvalue", DataType.IntegerType);
		resultFields[27] = new Field("billtypenum", DataType.StringType);
		resultFields[28] = new Field("designatedcost", DataType.BooleanType);
		resultFields[29] = new Field("calbilltype", DataType.StringType);
		resultFields[30] = new Field("costpricesource", DataType.StringType);
		resultFields[31] = new Field("costpricesourcetype", DataType.StringType);
		resultFields[32] = new Field("enablejoincalute", DataType.BooleanType);
		resultFields[33] = new Field("intersettleprice", DataType.BigDecimalType);
		resultFields[34] = new Field("localsettleamount", DataType.BigDecimalType);
		resultFields[35] = new Field("rptid", DataType.LongType);
		resultFields[36] = new Field("costdomainid", DataType.StringType);
		resultFields[37] = new Field("original_actualcost", DataType.BigDecimalType);
		resultFields[38] = new Field("original_materialcost", DataType.BigDecimalType);
		resultFields[39] = new Field("original_fee", DataType.BigDecimalType);
		resultFields[40] = new Field("original_processcost", DataType.BigDecimalType);
		resultFields[41] = new Field("original_manufacturecost", DataType.BigDecimalType);
		resultFields[42] = new Field("original_resource", DataType.BigDecimalType);
		resultFields[43] = new Field("original_elementinfo", DataType.StringType);
		Set<Long> elementIds =elementMap.keySet();
		for (Long elementId : elementIds) {
			// The two post-increments keep each pair together, so element k takes slots 44 + 2k
			// and 45 + 2k.
			resultFields[i++] = new Field(elementId.toString(), DataType.BigDecimalType);
			resultFields[i++] = new Field(elementId.toString() + "unitcost", DataType.BigDecimalType);
		}
		return new RowMeta(resultFields);
    }
	
    /**
     * Splits the entry data set into one data set per calculation range in three passes: register
     * a holder and a builder for every group key, append each entry row to the builder of its key,
     * then build every data set, so a range with no rows still gets an empty one. Keys are
     * calRange plus calDimensionValue, or divideBasisValue plus calDimensionValue for empty
     * ranges; the LinkedHashMap keeps first-appearance order.
     */
    protected final LinkedHashMap<String, CalRangeDataSet> mergeCalRangeData(DataSet CANDMDataSet, List<Map<String, Object>> groupList) {
        LinkedHashMap<String, CalRangeDataSet> calRangeDataMap = new LinkedHashMap<>(16);
        //存储分录数据dataset中的同一个应用范围中的数据
        Map<String, DataSetBuilder> calRangeDataBuilderMap = new HashMap<>(16);
        //各应用范围数据集中产生数据集builder
        for (Map<String, Object> groupValue : groupList) {
            Integer ingroupseq = (Integer) groupValue.get("ingroupseq");
            //对于空范围的数据集的处理
            String accountType = (String) groupValue.get("accountType");
            // Unboxing needs isEmptyRange to be present and non-null in every group map.
            if ((Boolean) groupValue.get("isEmptyRange")) {
                String key = groupValue.get("divideBasisValue").toString() + groupValue.get("calDimensionValue").toString();
                // A repeated empty-range key replaces the earlier holder and builder here, so the
                // last such group's account type is kept.
                calRangeDataMap.put(key, new CalRangeDataSet(null, ingroupseq, accountType));
                // Builders take the entry set's row meta, so each range data set keeps all input
                // columns.
                calRangeDataBuilderMap.put(key, Algo.create(getClass().getName()).createDataSetBuilder(CANDMDataSet.getRowMeta()));
                continue;
            }
            //对于有范围信息的分录执行此处
            String calDimensionValue = groupValue.get("calDimensionValue").toString();
            String calRangeId = groupValue.get("calRange").toString();
            String key = calRangeId + calDimensionValue;
            // For a repeated range key nothing new is created and the first group's account type
            // is kept.
            CalRangeDataSet rangeSet = calRangeDataMap.get(key);
            //如果是新的范围则创建新的CalRangeDataSet
            if (rangeSet == null) {
                calRangeDataMap.put(key, new CalRangeDataSet(null, ingroupseq, accountType));
                calRangeDataBuilderMap.put(key, Algo.create(getClass().getName()).createDataSetBuilder(CANDMDataSet.getRowMeta()));
            }
        }
        // Each row's key must already have been registered from groupList, or no builder is found
        // for it.
        for (Row row : CANDMDataSet) {
            String key;
            boolean isEmptyRange=row.getBoolean("isEmptyRange");
            if (isEmptyRange){
                //对于空范围的数据集的处理
                key=row.get("divideBasisValue").toString()+row.get("calDimensionValue").toString();
            }
            else{
                //对于有范围信息的分录执行此处
                String calDimensionValue=row.get("calDimensionValue").toString();
                String calRangeId=row.get("calRange").toString();
                key=calRangeId+calDimensionValue;
            }
            DataSetBuilder builder=calRangeDataBuilderMap.get(key);
            builder.append(row);
        }
        for (Map.Entry<String, CalRangeDataSet> calRangeDataSetEntry : calRangeDataMap.entrySet()) {
            String key = calRangeDataSetEntry.getKey();
            CalRangeDataSet calRangeDataSet = calRangeDataSetEntry.getValue();
            DataSetBuilder builder = calRangeDataBuilderMap.get(key);
            calRangeDataSet.setDataSet(builder.build());
        }
        return calRangeDataMap;
    }

    /**
     * Builds a filter expression matching one group: divideBasis, calRange and calDimension are
     * written bare, the other three values are single-quoted, and all are appended as they are.
     * For divideBasis 1, divideBasisValue A, calRange 5, calDimension 2, calDimensionValue X and
     * accountType W the result is divideBasis = 1 and divideBasisValue = 'A' and calRange = 5 and
     * calDimension = 2 and calDimensionValue = 'X' and accountType = 'W'.
     */
    protected final String buildFilterStr(Map<String, Object> groupValue) {
        StringBuilder filterStr = new StringBuilder();
        filterStr.append("divideBasis = ").append(groupValue.get("divideBasis")).append(" and ");
        filterStr.append("divideBasisValue = '").append(groupValue.get("divideBasisValue")).append("' and ");
        filterStr.append("calRange = ").append(groupValue.get("calRange")).append(" and ");
        filterStr.append("calDimension = ").append(groupValue.get("calDimension")).append(" and ");
        filterStr.append("calDimensionValue = '").append(groupValue.get("calDimensionValue")).append("' and ");
        filterStr.append("accountType = '").append(groupValue.get("accountType")).append('\'');
        return filterStr.toString();
    }

    /**
     * Reads rptSet to its end, copying eight columns of each row into a map of its own; the list
     * keeps row order.
     */
    protected final List<Map<String, Object>> getGroupList(DataSet rptSet) {
        List<Map<String, Object>> groupValueList = new ArrayList<>(16);
        while (rptSet.hasNext()) {
            Row row = rptSet.next();
            Map<String, Object> map = new HashMap<>();
            map.put("divideBasis", row.get("divideBasis"));
            map.put("divideBasisValue", row.get("divideBasisValue"));
            map.put("calRange", row.get("calRange"));
            map.put("calDimension", row.get("calDimension"));
            map.put("calDimensionValue", row.get("calDimensionValue"));
            map.put("accountType", row.get("accountType"));
            map.put("ingroupseq", row.get("ingroupseq"));
            map.put("isEmptyRange", row.get("isEmptyRange"));
            groupValueList.add(map);
        }
        return groupValueList;
    }

    /**
     * Each calculateOut runs inside its own AlgoContext, closed by try-with-resources before the
     * next starts, and afterAllCalculate is called on each calculator, in the same order, only
     * after all of them have finished. An exception from any calculateOut stops both loops, and
     * the list must not hold nulls, which createAccountType returns for unknown codes.
     */
    protected final void execute(AccountTypeContext ctx, List<IAccountType> accountTypeList) {
    	for (IAccountType accountType : accountTypeList) {
			try (AlgoContext context = Algo.newContext()) {
				accountType.calculateOut();
			}
		}
		for (IAccountType accountType : accountTypeList) {
			accountType.afterAllCalculate();
		}
    }

    /**
     * Pairs a range's data set with its account type code; the data set stays null until
     * mergeCalRangeData sets the built one.
     */
    protected static final class CalRangeDataSet {
        private DataSet dataSet;
        private String accountType;

        public CalRangeDataSet(DataSet dataSet, Integer ingroupseq, String accountType) {
            this.dataSet = dataSet;
            this.accountType = accountType;
        }

        public void setDataSet(DataSet dataSet) {
            this.dataSet = dataSet;
        }

        private void union(DataSet set) {
            this.dataSet = this.dataSet.union(set);
        }

        private void addDataSet(DataSet... sets) {
            this.dataSet = this.dataSet.union(sets);
        }

        protected String getAccountType() {
            return accountType;
        }

        protected DataSet getDataSet() {
            return dataSet;
        }
    }
    
    /**
     * Maps an account type code to its calculator, passing the running mode stored under that same
     * code, or null if the map lacks it. WEIGHTAVG and SPPRICE both get WeightedAvgAT with their
     * own running mode, and only these two receive costAccountMap; an unmatched code yields null.
     */
    protected final IAccountType createAccountType(String accountType, AccountTypeContext ctx, DataSet dataSet) {
    	AbstractAccountType at = null;
    	Map<String,Integer> runningModeMap = this.commonInfo.getRunningModeMap();
        if (AccountTypeEnum.WEIGHTAVG.getValue().equals(accountType)){
        	at = new WeightedAvgAT(ctx, dataSet, runningModeMap.get(AccountTypeEnum.WEIGHTAVG.getValue()), costAccountMap);
        } else if (AccountTypeEnum.SPPRICE.getValue().equals(accountType)){
        	at = new WeightedAvgAT(ctx, dataSet, runningModeMap.get(AccountTypeEnum.SPPRICE.getValue()), costAccountMap);
        } else if (AccountTypeEnum.MOVEDAVG_INTIME.getValue().equals(accountType)){
        	at = new MovedAvgIntimeAT(ctx, dataSet, runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()));
        } else if (AccountTypeEnum.FIFO.getValue().equals(accountType)){
        	at = new FIFOCalAT(ctx, dataSet, runningModeMap.get(AccountTypeEnum.FIFO.getValue()));
        } else if (AccountTypeEnum.FIN_FOUT_PERIOD.getValue().equals(accountType)){
        	at = new FIFOPeriodCalAT(ctx, dataSet, runningModeMap.get(AccountTypeEnum.FIN_FOUT_PERIOD.getValue()));
        } else if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType) && ctx.getCalGroupAcct()){
        	at = new StandardCostCal4GroupCostAT(ctx, dataSet, runningModeMap.get(AccountTypeEnum.STANDARDCOST.getValue()));
        } else if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)){
        	at = new StandardCostCalAT(ctx, dataSet, runningModeMap.get(AccountTypeEnum.STANDARDCOST.getValue()));
        }
        return at;
    }
}
