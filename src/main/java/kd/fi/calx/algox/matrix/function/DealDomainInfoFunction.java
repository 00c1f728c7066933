/*
 * Runs once per input row as a flat-map step and yields at most one output row. It resolves the
 * row's cost account and calculation range, and keeps the row only if its range, period and
 * material fall within the calculation scope. The output row gets the divide-basis and
 * accounting-dimension values, the range ids, and a domain id hashed from those parts. The
 * constructor builds the result metadata once, and flatMap relies on it starting with the input
 * fields in input order.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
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
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.CalRange;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;

/**
 * 为期初余额行、出库排序行匹配计算范围并生成各矩阵维度的成本域ID。
 * <p>
 * The output row is the input row followed by the domain fields and the matrix value fields that
 * the input does not already have (names compare case-insensitively); fields the input already has
 * are overwritten in place. The cost domain id is built from the same parts, in the same order and
 * with the same hash, as the cost domain key stored on cost records, so the two can be joined.
 * Balance rows (rowtype "0") fill subelementid, beginqty and begincost; other rows get zero
 * values. Rows whose cost account, calculation range, period or material is outside the
 * calculation are dropped.
 */
public class DealDomainInfoFunction extends FlatMapFunction {

    private static final long serialVersionUID = -3528195367702915836L;

    private static final char CONNECTOR = '_';

    /**
     * Same order as the parts of the cost domain key; changing it changes every id.
     */
    private static final List<String> COST_DOMAIN_LIST = Arrays.asList("calDimensionValue", "calrange", "costaccount",
            "divideBasisValue", "material");

    private final RowMeta rowMeta;

    private final RowMeta resultMeta;

    private final CommonInfo commonInfo;

    /**
     * Keyed by cost account id; a row whose account is absent is dropped.
     */
    private final Map<Long, CostAccount> costAccountMap;

    /**
     * The scopes checked by isInCalRange; an empty list drops every row.
     */
    private final List<CalOutDataRangeHolder.CalOutRange> calOutRangeList;

    public DealDomainInfoFunction(RowMeta rowMeta, CommonInfo commonInfo, Map<Long, CostAccount> costAccountMap,
                                  List<CalOutDataRangeHolder.CalOutRange> calOutRangeList) {
        this.rowMeta = rowMeta;
        this.commonInfo = commonInfo;
        this.costAccountMap = costAccountMap;
        this.calOutRangeList = calOutRangeList;
        this.resultMeta = MatrixDesignCostHelper.appendMatrixValueFields(rowMeta,
                new Field("domainid", DataType.StringType),
                new Field("calRange", DataType.LongType),
                new Field("calrangeid", DataType.LongType),
                new Field("divideBasis", DataType.LongType),
                new Field("divideBasisStr", DataType.StringType),
                new Field("divideBasisValue", DataType.StringType),
                new Field("calDimension", DataType.LongType),
                new Field("calDimensionStr", DataType.StringType),
                new Field("calDimensionValue", DataType.StringType),
                new Field("subelementid", DataType.LongType));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }

    @Override
    public void flatMap(RowX row, Collector collector) {
        MatrixDesignCostHelper helper = new MatrixDesignCostHelper();
        Long costAccountId = helper.getLong(rowMeta, row, "costaccount");
        CostAccount costAccount = costAccountMap.get(costAccountId);
        if (costAccount == null) {
            return;
        }
        CalRange range = getCalRange(row, costAccount, helper);
        if (range == null) {
            return;
        }
        Long rangeId = range.getRangeId();
        Long periodId = helper.getLong(rowMeta, row, "periodid");
        Long materialId = helper.getLong(rowMeta, row, "material");
        if (!isInCalRange(rangeId, periodId, materialId)) {
            return;
        }
        CalRange emptyRange = costAccount.getEmptyCalRange();
        // Only the empty range keeps divide-basis values, both in the output field and in the
        // domain id. Non-empty ranges get empty text there, which the domain key turns into "#".
        boolean isEmptyRange = emptyRange != null && emptyRange.getRangeId().compareTo(rangeId) == 0;

        // 拆分因子组合 如 f,g，拆分因子值组合 如 f_g_（只有空计算范围保留拆分因子值）
        StringBuilder basisSb = new StringBuilder();
        StringBuilder basisValueSb = new StringBuilder();
        for (String basis : costAccount.getDivideBasis()) {
            if (basisSb.length() > 0) {
                basisSb.append(',');
            }
            basisSb.append(basis);
            // Every basis value is followed by '_', the last included; e.g. bases f and g with
            // values 3 and empty build "f,g" and "3_#_".
            basisValueSb.append(getDimValue(row, basis));
            basisValueSb.append(CONNECTOR);
        }
        String rowBasisValue = helper.getString(rowMeta, row, "divideBasisValue");
        // A value already on the row wins for the output field, but the domain id below always
        // uses the value built here.
        String divideBasisValue = StringUtils.isNotEmpty(rowBasisValue) ? rowBasisValue : basisValueSb.toString();
        if (!isEmptyRange) {
            divideBasisValue = "";
        }

        // 核算维度，物料有特殊核算维度时取特殊核算维度，格式 id@维度
        String mGroupNo = helper.getString(rowMeta, row, "materialGroupNo");
        // Special dimension text has the form "id@fields"; e.g. "100@a,b" gives id 100 and fields
        // "a,b", and text with no "@" part leaves the fields empty.
        String spCaldimension = costAccount.getSpCaldimension(rangeId.toString(), materialId.toString(), mGroupNo);
        Long calDimensionId;
        String calDimensionStr;
        if (spCaldimension == null) {
            calDimensionId = range.getCalDimensionID();
            calDimensionStr = range.getCaldimension();
        } else {
            String[] spArr = spCaldimension.split("@");
            calDimensionId = Long.valueOf(spArr[0]);
            calDimensionStr = spArr.length > 1 ? spArr[1] : "";
        }
        String calDimensionValue;
        String domainDimValue;
        String rowDimValue = helper.getString(rowMeta, row, "calDimensionValue");
        // A dimension value already on the row serves both display and domain id. Otherwise the
        // two forms are built separately because their connectors can differ.
        if (StringUtils.isNotEmpty(rowDimValue)) {
            // 排序结果已带核算维度值
            calDimensionValue = rowDimValue;
            domainDimValue = rowDimValue;
        } else {
            calDimensionValue = buildDimValue(row, calDimensionStr, true);
            domainDimValue = buildDimValue(row, calDimensionStr, false);
        }

        Map<String, Object> domainMap = new HashMap<>(8);
        domainMap.put("calDimensionValue", domainDimValue);
        domainMap.put("calrange", rangeId);
        domainMap.put("costaccount", costAccountId);
        domainMap.put("divideBasisValue", isEmptyRange ? basisValueSb.toString() : "");
        domainMap.put("material", materialId);

        Object[] values = new Object[resultMeta.getFieldCount()];
        // Copying into the first slots assumes the result metadata starts with the input fields in
        // the same order. The named fields are then set by index, overwriting any same-named input
        // values.
        System.arraycopy(row.values(), 0, values, 0, rowMeta.getFieldCount());
        values[resultMeta.getFieldIndex("domainid")] = getCostDomainKey(domainMap);
        values[resultMeta.getFieldIndex("calRange")] = rangeId;
        values[resultMeta.getFieldIndex("calrangeid")] = rangeId;
        values[resultMeta.getFieldIndex("divideBasis")] = costAccount.getDivideBasisID();
        values[resultMeta.getFieldIndex("divideBasisStr")] = basisSb.toString();
        values[resultMeta.getFieldIndex("divideBasisValue")] = divideBasisValue;
        values[resultMeta.getFieldIndex("calDimension")] = calDimensionId;
        values[resultMeta.getFieldIndex("calDimensionStr")] = calDimensionStr;
        values[resultMeta.getFieldIndex("calDimensionValue")] = calDimensionValue;

        // 期初余额行计入期初数量金额
        helper.fillMatrixValues(resultMeta, values, null, false, BigDecimal.ZERO, BigDecimal.ZERO, null, null);
        int subElementIdx = resultMeta.getFieldIndex("subelementid");
        // The zero fill above runs first, so the begin quantity and cost set here for a balance
        // row are not reset; rows of other types keep the zero values.
        if ("0".equals(helper.getString(rowMeta, row, "rowtype"))) {
            int elementIdx = rowMeta.getFieldIndex("elementid", false);
            // subelementid is set only when the input has an elementid field.
            if (elementIdx >= 0) {
                values[subElementIdx] = row.getLong(elementIdx);
            }
            values[resultMeta.getFieldIndex("beginqty")] = helper.getBigDecimal(rowMeta, row, "baseqty");
            values[resultMeta.getFieldIndex("begincost")] = helper.getBigDecimal(rowMeta, row, "cost");
        }
        collector.collect(new RowX(values));
    }

    /**
     * 行已带计算范围时按ID取，否则按计算范围条件匹配，都未匹配时取空计算范围
     */
    private CalRange getCalRange(RowX row, CostAccount costAccount, MatrixDesignCostHelper helper) {
        // The range id is read from calrange when that field exists, otherwise from calrangeid.
        Long rowRangeId = rowMeta.getFieldIndex("calrange", false) >= 0
                ? helper.getLong(rowMeta, row, "calrange") : helper.getLong(rowMeta, row, "calrangeid");
        List<CalRange> notEmptyRanges = costAccount.getNotEmptyCalRange();
        CalRange emptyRange = costAccount.getEmptyCalRange();
        // A nonzero id is looked up only in the range map. An id not found there, or a missing
        // map, gives null and the row is dropped, with no fallback to condition matching.
        if (rowRangeId != 0L) {
            // 计算范围信息由 CalOutByMatrixService 按成本账簿的全部计算范围初始化
            Map<Long, CalRange> calRangeInfoMap = commonInfo.getCalRangeInfoMap();
            return calRangeInfoMap == null ? null : calRangeInfoMap.get(rowRangeId);
        }
        if (notEmptyRanges != null) {
            // Non-empty ranges are tried in list order and the first whose entry matches the row
            // wins. If none match, the empty range is used, and a null empty range also drops the
            // row.
            for (CalRange calRange : notEmptyRanges) {
                if (calRange.getValidCalRangeEntry(row, rowMeta) != null) {
                    return calRange;
                }
            }
        }
        return emptyRange;
    }

    /**
     * 核算维度值组合。forShow 时若某个维度值含 "_"，连接符改为 "_@,"；成本域ID固定用 "_" 连接。
     */
    private String buildDimValue(RowX row, String calDimensionStr, boolean forShow) {
        if (StringUtils.isEmpty(calDimensionStr)) {
            return "";
        }
        String[] dimensions = calDimensionStr.split(",");
        String connector = String.valueOf(CONNECTOR);
        // Example for fields a,b with values "x_1" and empty: the display form is "x_1_@,#_@," and
        // the domain form "x_1_#_". Every value, the last included, is followed by the connector.
        if (forShow) {
            for (String dimension : dimensions) {
                if (getDimValue(row, dimension).contains(String.valueOf(CONNECTOR))) {
                    connector = "_@,";
                    break;
                }
            }
        }
        StringBuilder valueSb = new StringBuilder();
        for (String dimension : dimensions) {
            valueSb.append(getDimValue(row, dimension));
            valueSb.append(connector);
        }
        return valueSb.toString();
    }

    /**
     * 维度值，空值为 "#"；行中没有该维度字段时也为 "#"
     */
    private String getDimValue(RowX row, String field) {
        int index = rowMeta.getFieldIndex(field, false);
        Object value = index < 0 ? null : row.get(index);
        if (value == null || "".equals(value)) {
            return "#";
        }
        return String.valueOf(value);
    }

    private boolean isInCalRange(Long calRangeId, Long periodId, Long materialId) {
        for (CalOutDataRangeHolder.CalOutRange range : calOutRangeList) {
            // A row passes when some scope has the same range and period and either covers all
            // materials or holds the material id in one of its sets.
            if (calRangeId.equals(range.getCalRangeId()) && periodId.equals(range.getPeriodId())) {
                if (range.isAllMaterial()) {
                    return true;
                }
                for (Set<Object> materialIdSet : range.getMaterialSetList()) {
                    if (materialIdSet.contains(materialId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private String getCostDomainKey(Map<String, Object> map) {
        StringBuilder dimensionStr = new StringBuilder();
        for (String field : COST_DOMAIN_LIST) {
            Object value = map.get(field);
            // Missing or empty parts become "#", so an empty dimension or basis value gives the
            // same key as an absent one.
            if (value == null || "".equals(value)) {
                value = "#";
            }
            dimensionStr.append(value);
            dimensionStr.append(CONNECTOR);
        }
        try {
            // Hashes the UTF-8 bytes with SHA-256 and encodes the digest in Base64. For example,
            // dimension "", range 5, account 7, no basis and material 9 hash the text
            // "#_5_7_#_9_". Every Java platform must provide SHA-256, so the catch only satisfies
            // the checked exception.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(dimensionStr.toString().getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new KDBizException(String.format("getSHA256Base64Str:[%s] args:[%s]", e.getMessage(), dimensionStr));
        }
    }
}
