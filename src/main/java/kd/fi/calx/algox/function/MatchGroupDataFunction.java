/*
 * Computes a group cost-domain key for each input row and emits the row with that key appended as
 * one extra column, groupcostdomainid. flatMap chooses the first conditional range of the row's
 * cost account whose conditions match, and falls back to the account's empty range. collectNewRow
 * then resolves the accounting dimensions for that range before getCostDomainID hashes them. A row
 * produces nothing when its cost account is not in the map, or when it matches no range and the
 * account has no empty range.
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
import kd.fi.calx.algox.CalRange;
import kd.fi.calx.algox.CostAccount;

/**
 * 匹配计算范围并返回新的行数据
 **/
public class MatchGroupDataFunction extends FlatMapFunction {

	private static final long serialVersionUID = -2125941122376567922L;

	private static Log log = LogFactory.getLog(MatchGroupDataFunction.class);

	private RowMeta rowMeta;

	// 新规则行DataSet Meta
	private RowMeta resultRowMeta;

	// 成本账户
	private Map<Long, CostAccount> costAccountMap;

	private static final char CONNECTOR = '_';

	/**
	 * Only these five names, in this order, feed the hashed key; the period put into the key map
	 * is not among them.
	 */
	private List<String> costDomainList = Arrays.asList("calDimensionValue", "calrange", "costaccount",
			"divideBasisValue", "material");

	public MatchGroupDataFunction(RowMeta rowMeta, Map<Long, CostAccount> costAccountMap) {
		this.rowMeta = rowMeta;
		resultRowMeta = createResultMeta(rowMeta);
		this.costAccountMap = costAccountMap;
	}

	public RowMeta getResultRowMeta() {
		return this.resultRowMeta;
	}

	@Override
	public void flatMap(RowX row, Collector collector) {
		try {
			// 成本账户
			Long costaccountid = (Long) getRowValue(row, "costaccount", false);
			CostAccount costAccount = this.costAccountMap.get(costaccountid);
			// Rows whose cost account is not in the map are skipped rather than failing.
			if (costAccount == null) {
				return;
			}
			// The first matching range returns at once, so each row yields at most one output row.
			for (CalRange calRange : costAccount.getNotEmptyCalRange()) {
				// 条件计算范围
				CalRange.CalRangeEntry rangeEntry = calRange.getValidCalRangeEntry(row, this.rowMeta);
				if (null != rangeEntry) {
					collectNewRow(row, costAccount, calRange, collector);
					return;
				}
			}

			CalRange emptyRange = costAccount.getEmptyCalRange();
			if (null == emptyRange) {
				return;
			}

			collectNewRow(row, costAccount, emptyRange, collector);
		} catch (Exception e) {
			log.error("MatchGroupDataFunction出现异常", e);
			// Logged and rethrown unchanged, so the failure still reaches the caller.
			throw e;
		}
	}

	private RowMeta createResultMeta(RowMeta rowMeta) {
		Field[] sourceFields = rowMeta.getFields();
		int sourceArrLength = sourceFields.length;
		Field costdomianid = new Field("groupcostdomainid", DataType.StringType);
		// One column is appended after the source fields, so collectNewRow writes the key at index
		// sourceCount.
		Field[] resultFields = new Field[sourceArrLength + 1];

		System.arraycopy(sourceFields, 0, resultFields, 0, sourceArrLength);
		resultFields[sourceArrLength] = costdomianid;
		return new RowMeta(resultFields);
	}

	/**
	 * 生成新的行，并设置新行的成本域
	 */
	private void collectNewRow(RowX row, CostAccount costAccount, CalRange range, Collector collector) {
		Long materialId = (Long) getRowValue(row, "material", false);
		int sourceCount = this.rowMeta.getFieldCount();
		RowX resultRow = new RowX(this.resultRowMeta.getFieldCount());
		// The result layout starts with the source fields in order, so copying by index keeps each
		// column in place.
		for (int i = 0; i < sourceCount; i++) {
			resultRow.set(i, row.get(i));
		}
		
		// A range with id 0 is replaced by the account's empty range, and the row's calrangeid
		// column is set to that range's id. When the account has no empty range, the column gets 0
		// and the original range is kept.
		if (range == null || range.getRangeId() == 0L) {
			Long emptyRangeId = costAccount.getEmptyCalRange()==null?Long.valueOf(0L):costAccount.getEmptyCalRange().getRangeId();
			resultRow.set(this.rowMeta.getFieldIndex("calrangeid"), emptyRangeId);
			range = costAccount.getEmptyCalRange() == null ? range : costAccount.getEmptyCalRange();
		}
		// 物料组分类码
		String mGroupNo = (String) getRowValue(row, "materialGroupNo", false);
		// 获取物料特殊核算维度
		String spCaldimension = null;
		Long rangeId = range.getRangeId();
		spCaldimension = costAccount.getSpCaldimension(rangeId.toString(), materialId.toString(),
				mGroupNo);
		// 核算维度
		String calDimesionStr = "";
		// A material-specific dimension text such as "12@f,g" overrides the range's dimension
		// list. Only the names after "@" are used here; the id before it is ignored.
		if (spCaldimension == null) {
			calDimesionStr = range.getCaldimension();
		} else {
			String[] spArr = spCaldimension.split("@");
			calDimesionStr = spArr[1];
		}
		// 成本域id
		resultRow.set(sourceCount, getCostDomainID(row, costAccount, range, calDimesionStr));

		// The row is emitted as soon as its key is set; no range or period filter applies here.
		collector.collect(resultRow);
	}

	/**
	 * 根据字段名返回行值. 空值时, isDivideOrCaldimension为true时, 返回#特殊值
	 */
	private Object getRowValue(RowX row, String field, boolean isDivideOrCaldimension) {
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
		CalRange emptyCalRange = costAccount.getEmptyCalRange();
		StringBuilder divideVal = new StringBuilder();
		// Split-factor values enter the key only when the range is the account's empty range;
		// otherwise the empty string becomes "#" in the key.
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

		Long materialId = (Long) getRowValue(row, "material", false);
		// The account's current period goes into the map, but period is not in costDomainList. The
		// key therefore depends only on dimension values, range, account, split values and
		// material.
		Long periodId = costAccount.getCurrentPeriod();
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
		// Each listed value, with null or "" turned into "#", is followed by "_" before hashing.
		// Dimension value "A_", range 10, account 5, no split values and material 7 give
		// "A__10_5_#_7_".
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
	 * Returns SHA-256 of the UTF-8 bytes, Base64-encoded to 44 characters. A missing algorithm
	 * becomes a KDBizException that includes the input.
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


}
