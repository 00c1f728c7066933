/*
 * Assigns each input row to one calculation range of its cost account and emits a widened row that
 * carries that range's split factors, accounting dimension, accounting type, period offset and a
 * hashed cost-domain key. flatMap picks the range, and collectNewRow fills the twelve extra
 * columns in the order createResultMeta appended them. getCostDomainID and getCostDomainDimsionKey
 * build the key. A row is emitted only when isInCalRange finds its range, period and material in
 * calOutRangeList, so each input yields at most one row. The constructor builds resultRowMeta
 * before any row is handled, because getResultRowMeta and the index lookups read it.
 */
package kd.fi.calx.algox.function;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.CalRange;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;

/**
 * 匹配计算范围并返回新的行数据
 **/
public class MatchCalRangeFunction extends FlatMapFunction {

	private static final long serialVersionUID = -6012286028519875632L;

	private static Log log = LogFactory.getLog(InAccountTypeFunction.class);

	private RowMeta rowMeta;

	// 新规则行DataSet Meta
	private RowMeta resultRowMeta;

	// 成本账户
	private Map<Long, CostAccount> costAccountMap;

	private List<CalOutDataRangeHolder.CalOutRange> calOutRangeList;

	private static final char CONNECTOR = '_';
	/**
	 * Field names, in this order, whose values are joined to form the cost-domain key; a key-map
	 * entry not named here, such as period, does not affect the hash.
	 */
	private List<String> costDomainList = Arrays.asList("calDimensionValue", "calrange", "costaccount",
			"divideBasisValue", "material");

	public MatchCalRangeFunction(RowMeta rowMeta, Map<Long, CostAccount> costAccountMap,
			List<CalOutDataRangeHolder.CalOutRange> calOutRangeList) {
		this.rowMeta = rowMeta;
		// Built once here, so every emitted row shares the one layout that callers obtain from
		// getResultRowMeta.
		resultRowMeta = createResultMeta(rowMeta);
		this.costAccountMap = costAccountMap;
		this.calOutRangeList = calOutRangeList;
	}

	public RowMeta getResultRowMeta() {
		return this.resultRowMeta;
	}

	@Override
	public void flatMap(RowX row, Collector collector) {
		try {
			// 成本账户
			Long costaccountid = (Long) getRowValue(row, "costaccount", false);
			// 计算范围ID
			Long calrangeid = (Long) getRowValue(row, "calrangeid", false);
			// 行类型
			String rowtype = (String) getRowValue(row, "rowtype", false);

			CostAccount costAccount = this.costAccountMap.get(costaccountid);
			// Ranges are tried in the order getNotEmptyCalRange returns them, and the first match
			// returns at once, so each input row yields at most one output row.
			for (CalRange calRange : costAccount.getNotEmptyCalRange()) {
				// Rows of type 3 or 4 already carry a range id and are matched by calrangeid;
				// every other row type is matched by the range's conditions against the source
				// row.
				if (!"3".equals(rowtype) && !"4".equals(rowtype)) {
					// 条件计算范围
					CalRange.CalRangeEntry rangeEntry = calRange.getValidCalRangeEntry(row, this.rowMeta);
					if (null != rangeEntry) {
						collectNewRow(row, costAccount, calRange, collector, false);
						return;
					}
				} else {
					// 行类型为3或4
					if (calRange.getRangeId().equals(calrangeid)) {
						collectNewRow(row, costAccount, calRange, collector, false);
						return;
					}
				}
			}

			// Reached only when no non-empty range matched. The row falls into the account's empty
			// range with isEmptyRange true, which keeps its split-factor values, or it is dropped
			// when the account has no empty range.
			CalRange emptyRange = costAccount.getEmptyCalRange();
			if (null == emptyRange) {
				return;
			}

			collectNewRow(row, costAccount, emptyRange, collector, true);
		} catch (Exception e) {
			// The exception is logged and rethrown unchanged, so the failure still stops the job.
			log.error("MatchCalRangeFunction出现异常", e);
			throw e;
		}
	}

	private RowMeta createResultMeta(RowMeta rowMeta) {
		Field[] sourceFields = rowMeta.getFields();
		int sourceArrLength = sourceFields.length;

		Field divideBasis = new Field("divideBasis", DataType.LongType);
		Field divideBasisStr = new Field("divideBasisStr", DataType.StringType);
		Field divideBasisValue = new Field("divideBasisValue", DataType.StringType);
		Field calRange = new Field("calRange", DataType.LongType);
		Field calDimension = new Field("calDimension", DataType.LongType);
		Field calDimensionStr = new Field("calDimensionStr", DataType.StringType);
		Field calDimensionValue = new Field("calDimensionValue", DataType.StringType);
		Field accountType = new Field("accountType", DataType.StringType);
		Field isEmptyRange = new Field("isEmptyRange", DataType.BooleanType);
		Field costdomianid = new Field("costdomainid", DataType.StringType);
		// 期间排序
		Field periodSort = new Field("periodsort", DataType.LongType);
		// 核算维度值，固定以_连接
		Field calDimensionValueOld = new Field("calDimensionValueOld", DataType.StringType);
		// Twelve columns are appended after the source fields. collectNewRow writes them by offset
		// from the source field count, so this order and those offsets must change together.
		Field[] resultFields = new Field[sourceArrLength + 12];

		System.arraycopy(sourceFields, 0, resultFields, 0, sourceArrLength);
		resultFields[sourceArrLength] = divideBasis;
		resultFields[sourceArrLength + 1] = divideBasisStr;
		resultFields[sourceArrLength + 2] = divideBasisValue;
		resultFields[sourceArrLength + 3] = calRange;
		resultFields[sourceArrLength + 4] = calDimension;
		resultFields[sourceArrLength + 5] = calDimensionStr;
		resultFields[sourceArrLength + 6] = calDimensionValue;
		resultFields[sourceArrLength + 7] = accountType;
		resultFields[sourceArrLength + 8] = isEmptyRange;
		resultFields[sourceArrLength + 9] = costdomianid;
		resultFields[sourceArrLength + 10] = periodSort;
		resultFields[sourceArrLength + 11] = calDimensionValueOld;
		return new RowMeta(resultFields);
	}

	/**
	 * 生成新的行，并设置新行的拆分因子，计算范围，核算维度，核算维度值，核算类型，成本域，期间排序
	 */
	private void collectNewRow(RowX row, CostAccount costAccount, CalRange range, Collector collector,
			boolean isEmptyRange) {
		Long materialId = (Long) getRowValue(row, "material", false);
		// The result layout starts with the source fields in the same order, so copying by index
		// keeps every original column at its position.
		int sourceCount = this.rowMeta.getFieldCount();
		RowX resultRow = new RowX(this.resultRowMeta.getFieldCount());
		for (int i = 0; i < sourceCount; i++) {
			resultRow.set(i, row.get(i));
		}

		// 拆分因子
		resultRow.set(sourceCount, costAccount.getDivideBasisID());

		// 拆分因子组合 如 f,g
		StringBuilder sb = new StringBuilder();
		// 拆分因子值组合 如 f_g
		StringBuilder valueSb = new StringBuilder();
		// Each split-factor name and its row value are collected together, with empty values
		// turned into "#". For factors f and g with values 1 and null, this gives the names "f,g"
		// and the values "1_#_".
		for (String basis : costAccount.getDivideBasis()) {
			valueSb.append(getRowValue(row, basis, true));
			valueSb.append(CONNECTOR);
			sb.append(basis);
			sb.append(',');
		}
		// Drops the trailing comma so the names read "f,g"; the value string keeps its trailing
		// connector.
		if (sb.length() != 0 && sb.toString().endsWith(",")) {
			sb.deleteCharAt(sb.length() - 1);
		}
		resultRow.set(1 + sourceCount, sb.toString());

		String divideBasisValue = valueSb.toString();
		// Split-factor values are stored only for rows matched to the empty range; rows in a
		// conditional range store an empty string.
		if (!isEmptyRange) {
			divideBasisValue = "";
		}
		resultRow.set(2 + sourceCount, divideBasisValue);

		// 计算范围
		Long rangeId = range.getRangeId();
		resultRow.set(3 + sourceCount, range.getRangeId());

		// 物料组分类码
		String mGroupNo = (String) getRowValue(row, "materialGroupNo", false);
		// 获取物料特殊核算维度
		String spCaldimension = costAccount.getSpCaldimension(rangeId.toString(), materialId.toString(),
				mGroupNo);
		// A material-specific dimension, when present, overrides the range's own. Its text holds
		// the dimension id before "@" and the comma-separated dimension names after it, so
		// "12@f,g" gives id 12 and names "f,g".
		Long calDimensionID = 0L;
		String calDimesionStr = "";
		if (spCaldimension == null) {
			calDimensionID = range.getCalDimensionID();
			calDimesionStr = range.getCaldimension();
		} else {
			String[] spArr = spCaldimension.split("@");
			calDimensionID = Long.valueOf(spArr[0]);
			calDimesionStr = spArr[1];
		}
		// 核算维度
		resultRow.set(4 + sourceCount, calDimensionID);

		// The builders are reused for the dimension strings, so they are cleared first.
		sb.setLength(0);
		valueSb.setLength(0);
		String dimensionConnector = String.valueOf(CONNECTOR);
		// If any dimension value itself contains "_", every value in this row is joined with "_@,"
		// instead of "_". The switch applies only to calDimensionValue; calDimensionValueOld and
		// the cost-domain key always use "_".
		if (!StringUtils.isEmpty(calDimesionStr)) {
			for (String dimension : calDimesionStr.split(",")) {
				String value = String.valueOf(getRowValue(row, dimension, true));
				if (value.contains(String.valueOf(CONNECTOR))) {
					dimensionConnector = "_@,";
					break;
				}
			}
		}
		// 核算维度值组合 如 f_g
		if (!StringUtils.isEmpty(calDimesionStr)) {
			for (String dimension : calDimesionStr.split(",")) {
				valueSb.append(getRowValue(row, dimension, true));
				valueSb.append(dimensionConnector);
			}
		}

		// 核算维度组合 如 f,g
		resultRow.set(5 + sourceCount, calDimesionStr);

		// 核算维度值组合 如 f_g
		resultRow.set(6 + sourceCount, valueSb.toString());

		// 核算类型
		String accountType = null;
		// The material-specific accounting type takes precedence, and the range's type is the
		// fallback.
		accountType = costAccount.getSpAccountType(rangeId.toString(), materialId.toString(), mGroupNo);
		if (accountType == null) {
			accountType = range.getAccountType();
		}
		resultRow.set(7 + sourceCount, accountType);

		// This flag comes from the range itself, not from the isEmptyRange argument.
		resultRow.set(8 + sourceCount, range.isEmpty());

		Long periodSort = 0L;
		String rowType = (String) getRowValue(row, "rowtype", false);
		// For the three listed accounting types on rows of type 1 or 2, periodid is rewritten to
		// the account's current period and periodsort keeps the offset. A row with periodid 105
		// and current period 103 gets periodsort 2 and periodid 103. All other rows keep their
		// periodid and get periodsort 0.
		if ((accountType.equals(AccountTypeEnum.MOVEDAVG_INTIME.getValue())
				|| accountType.equals(AccountTypeEnum.FIFO.getValue())
				|| accountType.equals(AccountTypeEnum.STANDARDCOST.getValue()))
				&& (rowType.equals("1") || rowType.equals("2"))) {

			Long currentPeriod = costAccount.getCurrentPeriod();
			periodSort = resultRow.getLong(this.rowMeta.getFieldIndex("periodid")) - currentPeriod;

			resultRow.set(this.rowMeta.getFieldIndex("periodid"), currentPeriod);
		}
		// 成本域id
		resultRow.set(9 + sourceCount, getCostDomainID(resultRow, costAccount, range, calDimesionStr));
		resultRow.set(10 + sourceCount, periodSort);
		// calDimensionValueOld is rebuilt with the plain "_" connector whatever the switch above
		// chose, so it matches the dimension part of the cost-domain key.
		valueSb.setLength(0);
		// 核算维度值组合 如 f_g
		if (!StringUtils.isEmpty(calDimesionStr)) {
			for (String dimension : calDimesionStr.split(",")) {
				valueSb.append(getRowValue(row, dimension, true));
				valueSb.append(CONNECTOR);
			}
		}
		resultRow.set(11 + sourceCount, valueSb.toString());

		// Rows whose range, period and material are not listed in calOutRangeList are dropped. The
		// check reads the result row, so a periodid rewritten above is the one compared.
		boolean inCalRange = isInCalRange(resultRow);
		if (inCalRange) {
			collector.collect(resultRow);
		}
	}

	/**
	 * 根据字段名返回行值. 空值时, isDivideOrCaldimension为true时, 返回#特殊值
	 */
	private Object getRowValue(RowX row, String field, boolean isDivideOrCaldimension) {
		// A null or "" value becomes "#" only when the flag is set, so split-factor and dimension
		// joins get "#" in place of a missing value. Other lookups return the raw value, which may
		// be null.
		int index = this.rowMeta.getFieldIndex(field);
		Object value = row.get(index);
		if (isDivideOrCaldimension
				&& (value == null || value.equals(""))) {
			value = "#";
		}
		return value;
	}

	/**
	 * @return 成本域
	 */
	private String getCostDomainID(RowX row, CostAccount costAccount, CalRange range, String calDimesionStr) {
		// Split-factor values take part in the key only when the range is the account's empty
		// range. For rows in a conditional range the value is an empty string, which the key step
		// turns into "#".
		CalRange emptyCalRange = costAccount.getEmptyCalRange();
		StringBuilder divideVal = new StringBuilder();
		if (emptyCalRange == null || emptyCalRange.getRangeId().compareTo(range.getRangeId()) != 0) {
			divideVal.append("");
		} else {
			for (String basis : costAccount.getDivideBasis()) {
				divideVal.append(getRowValue(row, basis, true));
				divideVal.append(CONNECTOR);
			}
		}

		StringBuilder calDimesionVal = new StringBuilder();
		if (!StringUtils.isEmpty(calDimesionStr)) {
			for (String dimension : calDimesionStr.split(",")) {
				calDimesionVal.append(getRowValue(row, dimension, true));
				calDimesionVal.append(CONNECTOR);
			}
		}

		// The row passed in is the result row; the source-layout indexes of getRowValue still fit
		// it because the source fields come first. Its periodid may already hold the current
		// period.
		Long materialId = (Long) getRowValue(row, "material", false);
		// 成本域期间取行数据的会计期间
		Long periodId = (Long) getRowValue(row, "periodid", false);
		Map<String, Object> map = new HashMap<>(16);
		map.put("calDimensionValue", calDimesionVal.toString());
		map.put("calrange", range.getRangeId());
		map.put("costaccount", costAccount.getId());
		map.put("divideBasisValue", divideVal.toString());
		map.put("material", materialId);
		map.put("period", periodId);
		return getCostDomainDimsionKey(map);
	}

	/**
	 * @param map 维度
	 * @return 成本域
	 */
	private String getCostDomainDimsionKey(Map<String, Object> map) {
		// Each listed value, with null or "" replaced by "#", is followed by "_", and the whole
		// string is hashed. Dimension value "A_B_", range 10, account 5, empty split values and
		// material 7 give "A_B__10_5_#_7_".
		StringBuilder dimensionStr = new StringBuilder();
		for (String field : costDomainList) {
			Object value = map.get(field);
			if (value == null || "".equals(value)) {
				value = "#";
			}
			dimensionStr.append(value);
			dimensionStr.append("_");
		}

		String domainId = getSHA256Base64Str(dimensionStr.toString());

		return domainId;
	}

	/**
	 * Returns the SHA-256 digest of the UTF-8 bytes as standard Base64, 44 characters for the
	 * 32-byte digest. A missing SHA-256 provider is reported as a KDBizException that carries the
	 * input text.
	 */
	private static String getSHA256Base64Str(String message) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
			digest.update(message.getBytes(StandardCharsets.UTF_8));

			byte[] computation = digest.digest();
			return Base64.getEncoder().encodeToString(computation);
		} catch (NoSuchAlgorithmException e) {
			throw new KDBizException(String.format("getSHA256Base64Str:[%s] args:[%s]", e.getMessage(), message));
		}
	}

	/**
	 * 按计算范围、期间、物料判断行是否在计算范围内
	 */
	private boolean isInCalRange(RowX row) {
		Long calRangeId = getCalRangeId(row);
		Long periodId = getPeriodID(row);
		Long materialId = getMaterialID(row);

		// A row is in range when some entry has the same range id and period and either covers all
		// materials or lists the material in one of its sets. An empty list rejects every row.
		for (CalOutDataRangeHolder.CalOutRange range : this.calOutRangeList) {
			if (calRangeId.equals(range.getCalRangeId()) && periodId.equals(range.getPeriodId())) {
				if (range.isAllMaterial()) {
					return true;
				} else {
					for (Set<Object> materialIdSet : range.getMaterialSetList()) {
						if (materialIdSet.contains(materialId)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private Long getCalRangeId(RowX row) {
		// These indexes come from resultRowMeta because they read the widened row; periodid and
		// material keep their source positions there.
		return row.getLong(resultRowMeta.getFieldIndex("calRange"));
	}

	private Long getPeriodID(RowX row) {
		return row.getLong(resultRowMeta.getFieldIndex("periodid"));
	}

	private Long getMaterialID(RowX row) {
		return row.getLong(resultRowMeta.getFieldIndex("material"));
	}
}
