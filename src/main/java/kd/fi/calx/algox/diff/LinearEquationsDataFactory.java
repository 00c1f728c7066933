/*
 * Serves two kinds of caller. The solvers use only their arguments and keep no state.
 * getTransOutToIn_1 reads the cost account, period, materials and dimensions from the two
 * parameter objects given to the constructor. For the transfer linkage, getGroupEntryMap collects
 * each group's source and target entries through getGroupDataSet, queryCostRecord loads the
 * outbound entries with their domain dimensions and the inbound entries with their queue type, and
 * the pairs are joined in memory into a new data set. Both solvers validate with checkAndGetSize,
 * work on a copy from copyAugmented and round through scaleResult, and close only writes a log
 * line.
 */
package kd.fi.calx.algox.diff;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Lists;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.diff.helper.ExFieldHelper;
import kd.fi.calx.algox.helper.AcctGroupModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;

/**
 * 线性方程组的数据与求解：矩阵计算中每个成本域一个未知单价，方程为 variableCoef * x = constantCoef；
 * 差异分摊中提供调出单与调入单的关联数据，调入单按调出单的成本域取差异率。
 * <p>
 * resolve uses Gaussian elimination with partial pivoting; resolveNew uses Gauss-Jordan
 * elimination with complete pivoting, which copes better with badly scaled systems. Both work in
 * BigDecimal with 34 significant digits and return the unknowns at scale 10, HALF_UP. A singular
 * system throws a KDBizException whose error code is the index of the unknown that has no pivot.
 */
public class LinearEquationsDataFactory {

    private static final Log logger = LogFactory.getLog(LinearEquationsDataFactory.class);

    /** 中间计算精度 */
    private static final MathContext MC = MathContext.DECIMAL128;

    /** 结果单价精度 */
    private static final int RESULT_SCALE = 10;

    /**
     * A pivot whose absolute value is below this counts as zero, since elimination in finite
     * precision leaves tiny remainders where an exact computation would give zero.
     */
    private static final BigDecimal ZERO_PIVOT = new BigDecimal("1E-20");

    /**
     * Used as the algo key of every data set built here and as the key passed to every query.
     */
    private static final String ALGOKEY = "kd.fi.calx.algox.diff.LinearEquationsDataFactory";

    /** 调出单字段前缀 */
    private static final String OUT_PREFIX = "out_1";

    /** 调入单关联字段 */
    private static final String IN_ENTRY_FIELD = "in_1costrecordentryid";

    /**
     * May be null; then getDomainDims adds no dimensions and the outbound rows carry only entry id
     * and queue type.
     */
    private final DiffAllocParamter param;

    /**
     * May be null; then no groups are read, the linkage stays empty and cost record queries filter
     * on cost account 0.
     */
    private final DiffAllocParamterEntry paramEntry;

    public LinearEquationsDataFactory(DiffAllocParamter param, DiffAllocParamterEntry paramEntry) {
        this.param = param;
        this.paramEntry = paramEntry;
    }

    /**
     * 列主元高斯消元求解 variableCoef * x = constantCoef
     *
     * @param variableCoef n*n 系数矩阵，行为方程，列为未知数
     * @param constantCoef n 个常数项
     * @return n 个未知数，精度10位
     */
    public BigDecimal[] resolve(BigDecimal[][] variableCoef, BigDecimal[] constantCoef) {
        // Null, non-square or mismatched input is rejected before anything is allocated.
        int n = checkAndGetSize(variableCoef, constantCoef);
        // Works on an n by n+1 copy with the constants in column n, so the caller's arrays are
        // never modified and null cells read as zero.
        BigDecimal[][] a = copyAugmented(variableCoef, constantCoef, n);
        for (int k = 0; k < n; k++) {
            // 选本列绝对值最大的行作为主元行
            int pivotRow = k;
            // The search starts from the diagonal, so on a tie the current row is kept and no swap
            // is done.
            BigDecimal maxAbs = a[k][k].abs();
            for (int i = k + 1; i < n; i++) {
                BigDecimal abs = a[i][k].abs();
                if (abs.compareTo(maxAbs) > 0) {
                    maxAbs = abs;
                    pivotRow = i;
                }
            }
            // If every remaining entry of the column is below 1E-20 the column has no usable
            // pivot, so the system has no unique solution and the exception names unknown k.
            if (maxAbs.compareTo(ZERO_PIVOT) < 0) {
                throw singular(k);
            }
            // Swapping rows only exchanges array references, and the order of the unknowns does
            // not change, unlike in resolveNew.
            swapRows(a, k, pivotRow);
            for (int i = k + 1; i < n; i++) {
                // A row that is already zero in this column needs no elimination, which saves a
                // full row of BigDecimal arithmetic.
                if (a[i][k].signum() == 0) {
                    continue;
                }
                // factor makes row i minus factor times row k zero in column k. Example: rows
                // [1,2|5] and [3,4|6] swap so that 3 is the pivot; the factor for [1,2|5] is 1/3,
                // which leaves [0, 2/3 | 3].
                BigDecimal factor = a[i][k].divide(a[k][k], MC);
                // Columns left of k are already zero in both rows, so the loop starts at k and
                // runs through the constant column n.
                for (int j = k; j <= n; j++) {
                    a[i][j] = a[i][j].subtract(factor.multiply(a[k][j], MC), MC);
                }
            }
        }
        // 回代
        BigDecimal[] result = new BigDecimal[n];
        // After elimination the matrix is upper triangular, so each row from the bottom up yields
        // one new unknown. Continuing the example: x1 = 3 / (2/3) = 4.5, then x0 = (6 - 4*4.5) / 3
        // = -4.
        for (int i = n - 1; i >= 0; i--) {
            BigDecimal sum = a[i][n];
            for (int j = i + 1; j < n; j++) {
                sum = sum.subtract(a[i][j].multiply(result[j], MC), MC);
            }
            // a[i][i] is the pivot chosen at step i, whose absolute value is at least 1E-20, so
            // this division never divides by zero.
            result[i] = sum.divide(a[i][i], MC);
        }
        // Rounding to 10 places happens once at the end; all intermediate steps keep 34
        // significant digits.
        return scaleResult(result);
    }

    /**
     * 全主元高斯-约当消元求解 variableCoef * x = constantCoef
     *
     * @param variableCoef n*n 系数矩阵，行为方程，列为未知数
     * @param constantCoef n 个常数项
     * @return n 个未知数，精度10位
     */
    public BigDecimal[] resolveNew(BigDecimal[][] variableCoef, BigDecimal[] constantCoef) {
        int n = checkAndGetSize(variableCoef, constantCoef);
        BigDecimal[][] a = copyAugmented(variableCoef, constantCoef, n);
        // colOrder[j] 为第j列对应的原未知数下标，列交换时同步交换
        int[] colOrder = new int[n];
        for (int j = 0; j < n; j++) {
            colOrder[j] = j;
        }
        for (int k = 0; k < n; k++) {
            // 在剩余子矩阵中选绝对值最大的元素作为主元
            int pivotRow = k;
            int pivotCol = k;
            // Starting at zero lets any element of at least 1E-20 become the pivot; an all-zero
            // block leaves maxAbs at zero and leads to the singular case.
            BigDecimal maxAbs = BigDecimal.ZERO;
            for (int i = k; i < n; i++) {
                for (int j = k; j < n; j++) {
                    BigDecimal abs = a[i][j].abs();
                    if (abs.compareTo(maxAbs) > 0) {
                        maxAbs = abs;
                        pivotRow = i;
                        pivotCol = j;
                    }
                }
            }
            if (maxAbs.compareTo(ZERO_PIVOT) < 0) {
                // colOrder[k] maps the current column back to the caller's unknown, so the error
                // names the unknown by its index in the input.
                throw singular(colOrder[k]);
            }
            swapRows(a, k, pivotRow);
            // A column swap reorders unknowns, so it is applied to every row, including the rows
            // above k that are already reduced, and is recorded in colOrder. Example: if the
            // largest remaining element is in column 3, columns k and 3 swap and position k then
            // stands for unknown colOrder[3].
            if (pivotCol != k) {
                for (int i = 0; i < n; i++) {
                    BigDecimal tmp = a[i][k];
                    a[i][k] = a[i][pivotCol];
                    a[i][pivotCol] = tmp;
                }
                int tmpCol = colOrder[k];
                colOrder[k] = colOrder[pivotCol];
                colOrder[pivotCol] = tmpCol;
            }
            // 主元行归一
            BigDecimal pivot = a[k][k];
            // After the division the pivot is 1; columns left of k are already zero in this row,
            // so only columns k..n change.
            for (int j = k; j <= n; j++) {
                a[k][j] = a[k][j].divide(pivot, MC);
            }
            // 消去其余各行的本列
            for (int i = 0; i < n; i++) {
                if (i == k || a[i][k].signum() == 0) {
                    continue;
                }
                // Because the pivot row now has a 1 in column k, the row's own entry in column k
                // is the factor.
                BigDecimal factor = a[i][k];
                for (int j = k; j <= n; j++) {
                    a[i][j] = a[i][j].subtract(factor.multiply(a[k][j], MC), MC);
                }
            }
        }
        // Row k's constant is the value of the unknown that sits in column k, and colOrder maps it
        // back to its original index. Example: for [[0,1],[2,0]] with constants [3,4], the rows
        // swap, no column swaps, and the result is x0 = 2, x1 = 3.
        BigDecimal[] result = new BigDecimal[n];
        for (int k = 0; k < n; k++) {
            result[colOrder[k]] = a[k][n];
        }
        return scaleResult(result);
    }

    /**
     * 调出单与调入单的关联数据：本期归并组中，源单（分组类型0）为出库、目标单（分组类型1）为入库的每一对，
     * 一行为调入单分录ID（in_1costrecordentryid）加调出单分录ID及调出单的成本域维度（字段名前缀 out_1）。
     * 已生成跨期分组单据的调入分录（crossRecordEntryIds）不再关联。
     *
     * @param crossRecordEntryIds 跨期分组单据对应的成本记录分录ID，可为 null
     */
    public DataSet getTransOutToIn_1(Set<Long> crossRecordEntryIds) {
        // An empty dimension list leaves the outbound select with only entry id and queue type.
        String dims = getDomainDims();
        // The entry id and queue type carry the out_1 prefix, and the same prefix is passed on for
        // the dimension columns.
        String outFields = "entry.id as " + OUT_PREFIX + "costrecordentryid,entry.queuetype as " + OUT_PREFIX + "queuetype"
                + (dims.isEmpty() ? "" : "," + ExFieldHelper.getSelectFieldsStr("cal_costrecord", dims, OUT_PREFIX));
        // key-归并组ID，value-[源单分录, 目标单分录]
        Map<String, List<Set<Long>>> groupEntryMap = getGroupEntryMap();
        // All source entries are queried. Target entries already covered by a cross-period group
        // are left out here, so their queue type is not read and they get no rows below.
        Set<Long> srcEntryIds = new HashSet<>(16);
        Set<Long> tgtEntryIds = new HashSet<>(16);
        for (List<Set<Long>> entrySets : groupEntryMap.values()) {
            srcEntryIds.addAll(entrySets.get(0));
            for (Long tgtEntryId : entrySets.get(1)) {
                if (crossRecordEntryIds == null || !crossRecordEntryIds.contains(tgtEntryId)) {
                    tgtEntryIds.add(tgtEntryId);
                }
            }
        }
        Map<Long, Object[]> outEntryValueMap = new HashMap<>(16);
        // Each set is queried with the cost account filter; an entry that is not found leaves no
        // map entry and is skipped in the pairing.
        RowMeta outMeta = queryCostRecord(outFields, srcEntryIds, outEntryValueMap);
        Map<Long, Object[]> inEntryValueMap = new HashMap<>(16);
        // The queue type is the second selected field, so it sits at index 1 of each inbound value
        // array.
        queryCostRecord("entry.id as entryid,entry.queuetype as queuetype", tgtEntryIds, inEntryValueMap);

        // The result layout is in_1costrecordentryid followed by every outbound column in query
        // order, so a row is the target entry id plus a copy of the outbound row.
        List<Field> fields = new ArrayList<>(outMeta.getFieldCount() + 1);
        fields.add(new Field(IN_ENTRY_FIELD, DataType.LongType));
        fields.addAll(Arrays.asList(outMeta.getFields()));
        RowMeta resultMeta = new RowMeta(fields.toArray(new Field[0]));
        DataSetBuilder builder = Algo.create(ALGOKEY).createDataSetBuilder(resultMeta);
        int outQueueIdx = outMeta.getFieldIndex(OUT_PREFIX + "queuetype");
        for (List<Set<Long>> entrySets : groupEntryMap.values()) {
            for (Long tgtEntryId : entrySets.get(1)) {
                Object[] inValues = inEntryValueMap.get(tgtEntryId);
                // 调入单为入库序列
                if (!tgtEntryIds.contains(tgtEntryId) || inValues == null || !"0".equals(String.valueOf(inValues[1]))) {
                    continue;
                }
                // Every qualifying source of the same group is paired with the target. A group
                // with two outbound and three inbound entries can yield six rows, and an entry
                // found in several groups yields rows for each of them.
                for (Long srcEntryId : entrySets.get(0)) {
                    Object[] outValues = outEntryValueMap.get(srcEntryId);
                    // 调出单为出库序列
                    if (outValues == null || !"1".equals(String.valueOf(outValues[outQueueIdx]))) {
                        continue;
                    }
                    // values[0] is the target id and the outbound values follow from index 1,
                    // matching resultMeta.
                    Object[] values = new Object[resultMeta.getFieldCount()];
                    values[0] = tgtEntryId;
                    System.arraycopy(outValues, 0, values, 1, outValues.length);
                    builder.append(values);
                }
            }
        }
        return builder.build();
    }

    /**
     * 分摊维度与方程组维度中构成成本域的系统维度，逗号分隔
     */
    private String getDomainDims() {
        // Without parameters no dimensions are added to the linkage.
        if (param == null) {
            return "";
        }
        // Keeps only names in DiffRateCalcService.DOMAIN_DIMS, trimmed, without duplicates and in
        // the order they first appear. Example: "a, b,a", where a and b are domain dimensions,
        // gives "a,b".
        String allDims = DiffAllocHelper.mergDiffAllocDims(param.getEquationSetDims(), param.getAllocDims());
        List<String> dims = new ArrayList<>(8);
        for (String dim : allDims.split(",")) {
            String trimDim = dim.trim();
            if (DiffRateCalcService.DOMAIN_DIMS.contains(trimDim) && !dims.contains(trimDim)) {
                dims.add(trimDim);
            }
        }
        return String.join(",", dims);
    }

    /**
     * 本期本成本账簿的归并组分录，按归并组ID分为源单与目标单两组
     */
    private Map<String, List<Set<Long>>> getGroupEntryMap() {
        // LinkedHashMap keeps groups in the order they are read, which sets the order of the rows
        // built by getTransOutToIn_1.
        Map<String, List<Set<Long>>> groupEntryMap = new LinkedHashMap<>(16);
        // Without an entry parameter there is no period or cost account to read, so the map stays
        // empty.
        if (paramEntry == null) {
            return groupEntryMap;
        }
        try (DataSet groupDs = getGroupDataSet()) {
            for (Row row : groupDs) {
                String groupId = row.getString("groupid");
                Long entryId = row.getLong("costrecordentryid");
                String type = row.getString("type");
                // Rows without a group or entry id are ignored; a type other than "0" or "1"
                // creates the group but adds no entry.
                if (groupId == null || entryId == null) {
                    continue;
                }
                // Each group holds two sets, index 0 for source entries and index 1 for target
                // entries; the sets drop duplicate entry ids.
                List<Set<Long>> entrySets = groupEntryMap.computeIfAbsent(groupId,
                        k -> Arrays.asList(new HashSet<>(4), new HashSet<>(4)));
                if ("0".equals(type)) {
                    entrySets.get(0).add(entryId);
                } else if ("1".equals(type)) {
                    entrySets.get(1).add(entryId);
                }
            }
        }
        return groupEntryMap;
    }

    /**
     * 归并组记录：groupid,costrecordentryid,type。业务数据成组模式由成组记录服务取数。
     */
    private DataSet getGroupDataSet() {
        Set<Object> matIdSet = paramEntry.getMatIdSet();
        if (AcctGroupModelHelper.isBizGroupModel()) {
            Map<Long, Set<Object>> costAccount2MaterialidMap = new HashMap<>(4);
            // An empty material set is passed as null rather than as an empty set.
            costAccount2MaterialidMap.put(paramEntry.getCostAccountId(), matIdSet == null || matIdSet.isEmpty() ? null : matIdSet);
            String cacheId = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupRecordService",
                    "getGroupRecordDS", new Object[] {costAccount2MaterialidMap, "period,groupid,costrecordentryid,type"});
            // The service reports failure by returning text that starts with the exception class
            // name instead of a cache id, and that text becomes the exception message.
            if (cacheId.startsWith(Exception.class.getName())) {
                throw new KDBizException(cacheId);
            }
            // The cached data set is read back under this class's algo key; the service call is
            // not limited to a period, so the period filter is applied afterwards.
            DataSet ds = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(ALGOKEY), true);
            Map<String, Object> filterParams = new HashMap<>(2);
            filterParams.put("periodid", paramEntry.getPeriodId());
            // The select trims the rows to the three columns getGroupEntryMap reads.
            return ds.filter("period = periodid", filterParams).select("groupid,costrecordentryid,type");
        }
        // The ordinary path first finds the ids of groups that have an entry of this period and
        // cost account and, when given, of these materials.
        QFilter filter = new QFilter("entryentity.period", "=", paramEntry.getPeriodId());
        filter.and("entryentity.costaccount.id", "=", paramEntry.getCostAccountId());
        if (matIdSet != null && !matIdSet.isEmpty()) {
            filter.and("entryentity.material.id", "in", matIdSet);
        }
        Set<Long> groupIds = new HashSet<>(16);
        try (DataSet idDs = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_account_grouprecord", "id", filter.toArray(), null)) {
            for (Row row : idDs) {
                groupIds.add(row.getLong("id"));
            }
        }
        // The second query returns every entry of the matched groups, including entries that did
        // not meet the first filter themselves.
        return QueryServiceHelper.queryDataSet(ALGOKEY, "cal_account_grouprecord",
                "TO_CHAR(id) as groupid,entryentity.costrecordentryid as costrecordentryid,entryentity.type as type",
                new QFilter("id", "in", groupIds).toArray(), null);
    }

    /**
     * 按分录ID分批查询成本记录，首列为分录ID；返回查询字段的行元数据
     */
    private RowMeta queryCostRecord(String fields, Set<Long> entryIds, Map<Long, Object[]> entryValueMap) {
        // The IN list is split into batches of the configured size, or 5000 when the parameter is
        // missing or not positive. Example: 12000 ids with the default give batches of 5000, 5000
        // and 2000.
        Integer batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE);
        int size = batchSize == null || batchSize <= 0 ? 5000 : batchSize;
        RowMeta rowMeta = null;
        // An empty id set still runs one query with an empty list, so rowMeta is set and the
        // caller can build its layout even when there are no rows.
        List<List<Long>> batches = entryIds.isEmpty() ? Collections.singletonList(new ArrayList<>())
                : Lists.partition(new ArrayList<>(entryIds), size);
        for (List<Long> batch : batches) {
            QFilter filter = new QFilter("entry.id", "in", new ArrayList<>(batch));
            // Restricts rows to the current cost account, or to account 0 when there is no
            // paramEntry.
            filter.and("costaccount", "=", paramEntry == null ? 0L : paramEntry.getCostAccountId());
            try (DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costrecord", fields, filter.toArray(), null)) {
                rowMeta = ds.getRowMeta();
                int fieldCount = rowMeta.getFieldCount();
                for (Row row : ds) {
                    Object[] values = new Object[fieldCount];
                    for (int i = 0; i < fieldCount; i++) {
                        values[i] = row.get(i);
                    }
                    // The first selected column is the entry id; a later row with the same id
                    // replaces the earlier one.
                    entryValueMap.put(row.getLong(0), values);
                }
            }
        }
        // This is the layout of the last batch; every batch selects the same fields.
        return rowMeta;
    }

    /**
     * 释放求解数据
     */
    public void close() {
        // Only logs the cost account and batch; the factory holds nothing that needs releasing.
        logger.info("LinearEquationsDataFactory closed, costAccount:" + (paramEntry == null ? null : paramEntry.getCostAccountId())
                + ", batch:" + (param == null ? null : param.getBatchInfo()));
    }

    /**
     * Rows and constants must agree in size and every row must be square; a missing cell counts as
     * zero.
     */
    private int checkAndGetSize(BigDecimal[][] variableCoef, BigDecimal[] constantCoef) {
        if (variableCoef == null || constantCoef == null) {
            throw new KDBizException("LinearEquationsDataFactory: variableCoef or constantCoef is null");
        }
        int n = variableCoef.length;
        if (constantCoef.length != n) {
            throw new KDBizException("LinearEquationsDataFactory: " + n + " equations but " + constantCoef.length + " constants");
        }
        for (int i = 0; i < n; i++) {
            // A null row fails the same check as a row of the wrong length.
            if (variableCoef[i] == null || variableCoef[i].length != n) {
                throw new KDBizException("LinearEquationsDataFactory: row " + i + " is not of size " + n);
            }
        }
        return n;
    }

    private BigDecimal[][] copyAugmented(BigDecimal[][] variableCoef, BigDecimal[] constantCoef, int n) {
        // Example: a 2 by 2 system gives 2 rows of 3 cells.
        BigDecimal[][] a = new BigDecimal[n][n + 1];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                a[i][j] = variableCoef[i][j] == null ? BigDecimal.ZERO : variableCoef[i][j];
            }
            a[i][n] = constantCoef[i] == null ? BigDecimal.ZERO : constantCoef[i];
        }
        return a;
    }

    private void swapRows(BigDecimal[][] a, int i, int j) {
        if (i != j) {
            BigDecimal[] tmp = a[i];
            a[i] = a[j];
            a[j] = tmp;
        }
    }

    private BigDecimal[] scaleResult(BigDecimal[] result) {
        for (int i = 0; i < result.length; i++) {
            // HALF_UP at 10 places: 4.49999999999 becomes 4.5000000000.
            result[i] = result[i].setScale(RESULT_SCALE, RoundingMode.HALF_UP);
        }
        return result;
    }

    /**
     * The error code carries the index of the unknown, so the caller can name its cost domain.
     */
    private KDBizException singular(int index) {
        // resolve passes the elimination step here, while resolveNew passes the original index of
        // the unknown.
        return new KDBizException(null, new ErrorCode(String.valueOf(index),
                "LinearEquationsDataFactory: the equations have no unique solution, no pivot for unknown %s"), index);
    }
}
