/*
 * Computes standard cost difference rates per cost domain, cost subelement and difference type for
 * one cost account's period. calcRate loads opening balances, this period's inbound and outbound
 * cost records and the difference bills into the instance maps. It then joins domains linked by
 * group transfers with a union-find, solves each joined set as one linear system and divides
 * directly for the remaining domains. The instance maps only accumulate and are never cleared, so
 * a second calcRate on the same instance would add the same data again. The getters expose the
 * filled maps afterwards.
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

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.diff.helper.ExFieldHelper;
import kd.fi.calx.algox.diff.helper.UnionFind;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.JsonEntryServiceHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * 差异率计算。
 * <p>
 * Differences are pooled per cost domain: the SHA-256 (Base64) of the values of those allocation
 * and equation set dimensions that are system dimensions, in sorted name order and concatenated
 * (a null value as its type's default), as the allocation steps build it. For each domain, cost
 * subelement and difference type the rate per unit of quantity is
 * <pre>
 *   rate = (opening diff + inbound diff + transferred-in diff - fixed outbound diff)
 *          / (opening qty + inbound qty - fixed outbound qty)
 * </pre>
 * Outbound records with fixed differences (their allocated difference bills were kept) leave the
 * pool with their own differences. The transferred-in difference of a group target is what its
 * group's current outbound sources carry, source qty times the source domain's rate, in proportion
 * to the target's weight. Domains linked by such transfers form one equation set and are solved
 * together; a domain without quantity gets rate 0.
 * <p>
 * Rate keys are "domain@subelementId@diffType" with diffType one of G,H,K,P,Q,R,M,S,T,C,X,W,Y, the
 * key the allocation steps look rates up by. The quantity maps are keyed by domain, the transferred
 * quantities by "source domain@target domain", the difference maps like the rates.
 */
public class DiffRateCalcService {

    private static final Log logger = LogFactory.getLog(DiffRateCalcService.class);

    /**
     * Prefix of every query name passed to the data services; each query appends its method name.
     */
    private static final String ALGOKEY = "kd.fi.calx.algox.diff.DiffRateCalcService";

    /**
     * Separator of the composite keys; Base64 output has no '@', so the domain part of a key never
     * contains it.
     */
    private static final String SPLIT_TAG = "@";

    /**
     * 构成成本域的系统维度，分摊各步骤与方程组数据按同样的维度构成成本域
     */
    public static final Set<String> DOMAIN_DIMS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("configuredcode",
            "assist", "tracknumber", "project", "lot", "costaccount", "material", "calorg", "wbs")));

    /**
     * 差异类型，顺序与差异单字段一致
     */
    private static final String[] DIFF_TYPES = {"G", "H", "K", "P", "Q", "R", "M", "S", "T", "C", "X", "W", "Y"};

    /**
     * 差异率精度
     */
    private static final int RATE_SCALE = 10;

    private final DiffAllocParamter param;

    private final DiffAllocParamterEntry paramEntry;

    /**
     * 跨期单据对应的成本记录分录，其差异已由跨期差异单确定
     */
    private final Set<Long> crossRecordEntryIds;

    /**
     * 本期出库数量：成本域 - 数量
     */
    private final Map<String, BigDecimal> periodOutputQtyMap = new HashMap<>(64);

    /**
     * 本期固定差异的出库数量：成本域 - 数量
     */
    private final Map<String, BigDecimal> periodFixedOutputQtyMap = new HashMap<>(64);

    /**
     * 调入数量：源成本域@目标成本域 - 源单数量按目标单占比折算的数量
     */
    private final Map<String, BigDecimal> transInQtyWithDmMap = new HashMap<>(64);

    /**
     * 本期入库数量：成本域 - 数量
     */
    private final Map<String, BigDecimal> periodIntputQtyMap = new HashMap<>(64);

    /**
     * 已确定差异的出库单据的差异：成本域@子要素@差异类型 - 差异
     */
    private final Map<String, BigDecimal> crossPeriodOutputDiffMap = new HashMap<>(64);

    /**
     * 本期入库差异：成本域@子要素@差异类型 - 差异
     */
    private final Map<String, BigDecimal> periodInputDiffMap = new HashMap<>(64);

    /**
     * 期初差异：成本域@子要素@差异类型 - 差异
     */
    private final Map<String, BigDecimal> periodBeginDiffMap = new HashMap<>(64);

    /**
     * 期初数量：成本域 - 数量
     */
    private final Map<String, BigDecimal> periodBeginQtyMap = new HashMap<>(64);

    /**
     * 各成本域的差异合计：成本域 - 子要素@差异类型 - 差异
     */
    private final Map<String, Map<String, BigDecimal>> domainDiffs = new HashMap<>(64);

    public DiffRateCalcService(DiffAllocParamter param, DiffAllocParamterEntry paramEntry, Set<Long> crossRecordEntryIds) {
        this.param = param;
        this.paramEntry = paramEntry;
        // A null set becomes an empty one, so loadTransIn can call contains without a null check.
        this.crossRecordEntryIds = crossRecordEntryIds == null ? Collections.emptySet() : crossRecordEntryIds;
    }

    /**
     * 计算差异率
     *
     * @param param 分摊参数
     * @return 成本域@子要素@差异类型 - 差异率
     */
    public Map<String, BigDecimal> calcRate(DiffAllocParamter param) {
        // The merged dimensions drive every query's select fields and grouping; domainDims is
        // their sorted subset of system dimensions, which feeds the domain hash.
        String allDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims());
        List<String> domainDims = getDomainDims(allDims);

        // Order matters: loadFixedOutDiff needs outRecords, loadTransIn needs both record maps and
        // fixedOutDiffs, and the domain set is built only after every load has filled the maps.
        loadBeginQty(allDims, domainDims);
        loadBeginDiff(allDims, domainDims);
        // 本期出入库成本记录：分录id - [成本域, 数量]
        Map<Long, Object[]> inRecords = loadCostRecords(allDims, domainDims, "0");
        Map<Long, Object[]> outRecords = loadCostRecords(allDims, domainDims, "1");
        // Quantities are signed (baseqty times signnum), so a record with negative signnum lowers
        // the sum.
        for (Object[] inRecord : inRecords.values()) {
            periodIntputQtyMap.merge((String) inRecord[0], (BigDecimal) inRecord[1], BigDecimal::add);
        }
        for (Object[] outRecord : outRecords.values()) {
            periodOutputQtyMap.merge((String) outRecord[0], (BigDecimal) outRecord[1], BigDecimal::add);
        }
        // Must run before loadTransIn, which adds fixed source differences to the same
        // periodInputDiffMap and domain totals.
        loadInputDiff(allDims, domainDims);
        // 固定差异出库单据：分录id - 子要素@差异类型 - 差异
        Map<Long, Map<String, BigDecimal>> fixedOutDiffs = loadFixedOutDiff(outRecords);
        // 成组调入：目标成本域 - 源成本域 - 折算数量
        Map<String, Map<String, BigDecimal>> transCoefs = loadTransIn(inRecords, outRecords, fixedOutDiffs);

        // 每个成本域的数量合计
        Set<String> domains = new HashSet<>(periodBeginQtyMap.keySet());
        // The domainDiffs keys are included so that a domain with differences but no quantity
        // still gets rates, which are 0.
        domains.addAll(periodIntputQtyMap.keySet());
        domains.addAll(periodOutputQtyMap.keySet());
        domains.addAll(domainDiffs.keySet());
        Map<String, BigDecimal> domainQtys = new HashMap<>(domains.size());
        for (String domain : domains) {
            // Example: opening 100, inbound 50, fixed outbound 30 gives 120. Other outbound
            // quantity is not subtracted, because it is priced at the rate being computed.
            BigDecimal qty = getValue(periodBeginQtyMap, domain).add(getValue(periodIntputQtyMap, domain))
                    .subtract(getValue(periodFixedOutputQtyMap, domain));
            domainQtys.put(domain, qty);
        }

        // Insertion order is kept: equation-set rates come first, then the directly divided ones.
        Map<String, BigDecimal> rateData = new LinkedHashMap<>(domains.size() * 4);
        // 按调拨关系划分方程组
        UnionFind<String> uf = new UnionFind<>();
        // Each target domain is joined with each of its sources, so a chain A to B to C ends in
        // one component.
        for (Map.Entry<String, Map<String, BigDecimal>> transCoef : transCoefs.entrySet()) {
            for (String srcDomain : transCoef.getValue().keySet()) {
                uf.union(transCoef.getKey(), srcDomain);
            }
        }
        Map<String, Set<String>> components = uf.getComponents();
        Set<String> solvedDomains = new HashSet<>(16);
        // Only domains that appear in transfers are in the union-find; all other domains are
        // handled by the loop below.
        for (Set<String> component : components.values()) {
            solveEquations(new ArrayList<>(component), transCoefs, domainDiffs, domainQtys, rateData);
            solvedDomains.addAll(component);
        }
        // 无调拨关系的成本域直接计算
        for (String domain : domains) {
            if (solvedDomains.contains(domain)) {
                continue;
            }
            BigDecimal qty = domainQtys.get(domain);
            Map<String, BigDecimal> diffs = domainDiffs.get(domain);
            // A domain with quantity but no differences produces no rate keys.
            if (diffs == null) {
                continue;
            }
            for (Map.Entry<String, BigDecimal> diff : diffs.entrySet()) {
                // Example: difference 50 over quantity 120 gives 0.4166666667, ten decimals
                // rounded half up; zero quantity gives 0 instead of dividing.
                BigDecimal rate = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                        : diff.getValue().divide(qty, RATE_SCALE, RoundingMode.HALF_UP);
                rateData.put(domain + SPLIT_TAG + diff.getKey(), rate);
            }
        }
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":DiffRateCalcService.calcRate domains:" + domains.size()
                + ",equationSets:" + components.size() + ",rates:" + rateData.size());
        return rateData;
    }

    /**
     * These maps are empty until calcRate has run.
     */
    public Map<String, BigDecimal> getPeriodOutputQtyMap() {
        return periodOutputQtyMap;
    }

    public Map<String, BigDecimal> getPeriodFixedOutputQtyMap() {
        return periodFixedOutputQtyMap;
    }

    public Map<String, BigDecimal> getTransInQtyWithDmMap() {
        return transInQtyWithDmMap;
    }

    public Map<String, BigDecimal> getPeriodIntputQtyMap() {
        return periodIntputQtyMap;
    }

    public Map<String, BigDecimal> getCrossPeriodOutputDiffMap() {
        return crossPeriodOutputDiffMap;
    }

    public Map<String, BigDecimal> getPeriodInputDiffMap() {
        return periodInputDiffMap;
    }

    public Map<String, BigDecimal> getPeriodBeginDiffMap() {
        return periodBeginDiffMap;
    }

    /**
     * 一组由调拨关系连通的成本域：对每个要素、子要素、差异类型求解
     * qty(d) * rate(d) - sum(transQty(s->d) * rate(s)) = diff(d)。
     * A domain whose quantity is zero gets the equation rate = 0.
     */
    private void solveEquations(List<String> component, Map<String, Map<String, BigDecimal>> transCoefs,
                                Map<String, Map<String, BigDecimal>> diffsByDomain, Map<String, BigDecimal> domainQtys,
                                Map<String, BigDecimal> rateData) {
        // Row i and column i both stand for component.get(i); domainIndex turns a source domain
        // into its column.
        int size = component.size();
        Map<String, Integer> domainIndex = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            domainIndex.put(component.get(i), i);
        }
        BigDecimal[][] variableCoef = new BigDecimal[size][size];
        boolean[] zeroQty = new boolean[size];
        for (int i = 0; i < size; i++) {
            Arrays.fill(variableCoef[i], BigDecimal.ZERO);
            String domain = component.get(i);
            BigDecimal qty = getValue(domainQtys, domain);
            // A zero-quantity row becomes 1 * rate(i) = constant, and its constant is forced to 0
            // below, so its rate is 0 and the row is never all zero.
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                zeroQty[i] = true;
                variableCoef[i][i] = BigDecimal.ONE;
                continue;
            }
            // The diagonal is the domain quantity, so a component of one domain without sources
            // reduces to qty * rate = diff.
            variableCoef[i][i] = qty;
            Map<String, BigDecimal> srcCoefs = transCoefs.get(domain);
            if (srcCoefs == null) {
                continue;
            }
            for (Map.Entry<String, BigDecimal> srcCoef : srcCoefs.entrySet()) {
                // Every source was joined with this target in the union-find, so it belongs to the
                // same component and the lookup never returns null.
                int j = domainIndex.get(srcCoef.getKey());
                // Subtracting, not assigning, lets a source that transfers into its own domain
                // lower the diagonal.
                variableCoef[i][j] = variableCoef[i][j].subtract(srcCoef.getValue());
            }
        }
        // 组内出现的子要素@差异类型
        Set<String> diffKeys = new HashSet<>(16);
        // Keys are collected over the whole component, so a domain without a given key still gets
        // a rate for it, driven only by its sources.
        for (String domain : component) {
            Map<String, BigDecimal> diffs = diffsByDomain.get(domain);
            if (diffs != null) {
                diffKeys.addAll(diffs.keySet());
            }
        }
        // One factory serves every difference key of the component; the matrix stays the same and
        // only the constant vector changes. It is closed in finally even if solving throws.
        LinearEquationsDataFactory linearEquationsDataFactory = new LinearEquationsDataFactory(param, paramEntry);
        try {
            for (String diffKey : diffKeys) {
                BigDecimal[] constantCoef = new BigDecimal[size];
                boolean allZero = true;
                for (int i = 0; i < size; i++) {
                    Map<String, BigDecimal> diffs = diffsByDomain.get(component.get(i));
                    // A domain with no entry for this key contributes 0.
                    BigDecimal diff = zeroQty[i] || diffs == null ? BigDecimal.ZERO : getValue(diffs, diffKey);
                    constantCoef[i] = diff;
                    if (diff.compareTo(BigDecimal.ZERO) != 0) {
                        allZero = false;
                    }
                }
                BigDecimal[] rates;
                // All-zero constants have the all-zero solution, so the solver is skipped.
                if (allZero) {
                    rates = new BigDecimal[size];
                    Arrays.fill(rates, BigDecimal.ZERO);
                } else {
                    // Example: A has qty 10 and diff 50, and B has qty 20, diff 40 and 5
                    // transferred from A. Then 10 rA = 50 gives rA = 5, and 20 rB - 5 rA = 40
                    // gives rB = 3.25.
                    rates = linearEquationsDataFactory.resolve(variableCoef, constantCoef);
                }
                for (int i = 0; i < size; i++) {
                    rateData.put(component.get(i) + SPLIT_TAG + diffKey, rates[i]);
                }
            }
        } finally {
            linearEquationsDataFactory.close();
        }
    }

    /**
     * 记下一笔差异：计入明细集合（成本域@子要素@差异类型），并按符号计入成本域的差异合计
     */
    private void addDiff(Map<String, BigDecimal> diffMap, String domain, String diffKey, BigDecimal diff, BigDecimal sign) {
        // The detail map keeps the raw amount, while the domain total gets it times sign. Example:
        // a fixed outbound difference of 12 is stored as 12 in crossPeriodOutputDiffMap and as -12
        // in the domain total.
        diffMap.merge(domain + SPLIT_TAG + diffKey, diff, BigDecimal::add);
        domainDiffs.computeIfAbsent(domain, k -> new HashMap<>(16)).merge(diffKey, diff.multiply(sign), BigDecimal::add);
    }

    /**
     * 期初数量：上期期末的核算余额数量。
     * With compressed balance data the element rows' quantities are added; otherwise each element
     * row repeats the quantity and it is counted once per dimension key.
     */
    private void loadBeginQty(String allDims, List<String> domainDims) {
        QFilter filter = getBeginBalFilter();
        // Only balance rows with account type D are read for quantities.
        filter.and("accounttype", "=", "D");
        String selectFields = ExFieldHelper.getSelectFieldsStr("cal_bal", allDims, "")
                + ",costelement,costsubelement,baseqty_bal as qty";
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY + ".loadBeginQty", "cal_bal", selectFields, filter.toArray(), null);
        String[] dims = allDims.split(",");
        // The first grouping sums rows per dimension key, cost element and subelement; the second
        // collapses the elements per dimension key.
        dataSet = dataSet.groupBy((allDims + ",costelement,costsubelement").split(",")).sum("qty").finish();
        Boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        // Example: three element rows that each repeat qty 10 give 10 with max; with compression
        // the element quantities 4, 3 and 3 are summed to 10.
        dataSet = Boolean.TRUE.equals(balCompress) ? dataSet.groupBy(dims).sum("qty").finish()
                : dataSet.groupBy(dims).max("qty").finish();
        for (Row row : dataSet) {
            BigDecimal qty = row.getBigDecimal("qty");
            // A group whose quantity is null adds nothing and creates no domain.
            if (qty != null) {
                periodBeginQtyMap.merge(getDomain(dataSet.getRowMeta(), row, domainDims), qty, BigDecimal::add);
            }
        }
    }

    /**
     * 期初差异：上期期末的标准成本差异余额
     */
    private void loadBeginDiff(String allDims, List<String> domainDims) {
        QFilter filter = getBeginBalFilter();
        StringBuilder selectFields = new StringBuilder(ExFieldHelper.getSelectFieldsStr("cal_standcost_bal", allDims, ""));
        selectFields.append(",costelement,costsubelement");
        // The aliases drop the _bal suffix, so collectDiffs can read diff_g through diff_y with
        // the prefix "diff_".
        for (String diffType : DIFF_TYPES) {
            selectFields.append(",diff_").append(diffType.toLowerCase()).append("_bal as diff_").append(diffType.toLowerCase());
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY + ".loadBeginDiff", "cal_standcost_bal", selectFields.toString(),
                filter.toArray(), null);
        collectDiffs(dataSet, domainDims, "diff_", periodBeginDiffMap);
    }

    /**
     * 本期出入库成本记录，每个分录一行
     *
     * @return 分录id - [成本域, 带符号的基本数量]
     */
    private Map<Long, Object[]> loadCostRecords(String allDims, List<String> domainDims, String queueType) {
        QFilter filter = DiffAllocDataFactory.getCostRecordFilter(paramEntry);
        // queueType "0" yields the inbound records and "1" the outbound ones, as calcRate calls
        // it.
        filter.and("entry.queuetype", "=", queueType);
        String selectFields = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", allDims, "")
                + ",entry.id as entryid,entry.baseqty*entry.signnum as qty";
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY + ".loadCostRecords", "cal_costrecord_subentity", selectFields,
                filter.toArray(), null);
        Map<Long, Object[]> records = new HashMap<>(64);
        for (Row row : dataSet) {
            // A null quantity counts as 0, so the record still joins its domain and can serve as a
            // group source or target.
            BigDecimal qty = row.getBigDecimal("qty") == null ? BigDecimal.ZERO : row.getBigDecimal("qty");
            // An entry id that occurs on several rows keeps the values of the last row read.
            records.put(row.getLong("entryid"), new Object[]{getDomain(dataSet.getRowMeta(), row, domainDims), qty});
        }
        return records;
    }

    /**
     * 本期入库差异：已审核、更新成本的入库差异单（不含G类标准成本调整），含跨期差异单
     */
    private void loadInputDiff(String allDims, List<String> domainDims) {
        // Dimension columns are selected so that each bill row can be hashed into its own domain.
        DataSet dataSet = queryDiffBillDetail(allDims, "0", false);
        collectDiffs(dataSet, domainDims, "ddiff_", periodInputDiffMap);
    }

    /**
     * 已有差异分摊出库差异单的出库单据：数量计入固定出库数量，差异计入已确定出库差异
     *
     * @return 出库分录id - 子要素@差异类型 - 差异
     */
    private Map<Long, Map<String, BigDecimal>> loadFixedOutDiff(Map<Long, Object[]> outRecords) {
        Map<Long, Map<String, BigDecimal>> fixedOutDiffs = new HashMap<>(16);
        // No dimensions are selected: the domain comes from the matching outbound record.
        DataSet dataSet = queryDiffBillDetail(null, "1", true);
        for (Row row : dataSet) {
            Long entryId = row.getLong("invbillentryid");
            Object[] outRecord = outRecords.get(entryId);
            // Bill rows for entries outside this period's outbound records are skipped.
            if (outRecord == null) {
                continue;
            }
            String domain = (String) outRecord[0];
            // The entry is registered before its amounts are checked, so an entry whose
            // differences are all zero still counts as fixed.
            Map<String, BigDecimal> entryDiffs = fixedOutDiffs.computeIfAbsent(entryId, k -> new HashMap<>(16));
            for (String diffType : DIFF_TYPES) {
                BigDecimal diff = row.getBigDecimal("ddiff_" + diffType.toLowerCase());
                if (diff == null || diff.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                String diffKey = row.getString("costsubelement") + SPLIT_TAG + diffType;
                entryDiffs.merge(diffKey, diff, BigDecimal::add);
                addDiff(crossPeriodOutputDiffMap, domain, diffKey, diff, BigDecimal.ONE.negate());
            }
        }
        // Each fixed entry's quantity is counted once, however many bill rows it has. Example: an
        // entry of qty 30 with two subelement rows adds 30, not 60.
        for (Long entryId : fixedOutDiffs.keySet()) {
            Object[] outRecord = outRecords.get(entryId);
            periodFixedOutputQtyMap.merge((String) outRecord[0], (BigDecimal) outRecord[1], BigDecimal::add);
        }
        return fixedOutDiffs;
    }

    /**
     * 成组调入：本期出库源单与本期入库目标单（跨期目标单除外）。
     * A target takes weight / total target weight of its group (an equal share when the weights add
     * up to zero). A source without fixed difference adds source qty times that share to the
     * transfer from its domain; a source with fixed difference adds its difference times that share
     * to the target domain's inbound difference.
     *
     * @return 目标成本域 - 源成本域 - 折算数量
     */
    private Map<String, Map<String, BigDecimal>> loadTransIn(Map<Long, Object[]> inRecords, Map<Long, Object[]> outRecords,
                                                             Map<Long, Map<String, BigDecimal>> fixedOutDiffs) {
        Map<String, Map<String, BigDecimal>> transCoefs = new HashMap<>(16);
        DiffAllocDataFactory dataFactory = new DiffAllocDataFactory(param, paramEntry);
        Map<String, List<Long>> groupSrcIds = new HashMap<>(16);
        Map<String, Map<Long, BigDecimal>> groupTargetWeights = new HashMap<>(16);
        try {
            // Rows are consumed inside try, before closeBizGroup runs in finally; closeBizGroup
            // runs even if reading throws.
            DataSet groupDataSet = Algo.create(ALGOKEY + ".loadTransIn").createDataSet(dataFactory.getSrcGroupDataSet());
            for (Row row : groupDataSet) {
                String groupId = row.getString("bizgrouprecordid");
                Long entryId = row.getLong("calRecordEntryid");
                // Type "0" rows are sources and are kept only if they are this period's outbound
                // records. Other rows are targets and must be this period's inbound records
                // outside crossRecordEntryIds.
                if ("0".equals(row.getString("type"))) {
                    if (outRecords.containsKey(entryId)) {
                        groupSrcIds.computeIfAbsent(groupId, k -> new ArrayList<>()).add(entryId);
                    }
                } else if (inRecords.containsKey(entryId) && !crossRecordEntryIds.contains(entryId)) {
                    // A missing weight counts as 0; repeated rows of the same target add up their
                    // weights.
                    BigDecimal weight = row.getBigDecimal("weight") == null ? BigDecimal.ZERO : row.getBigDecimal("weight");
                    groupTargetWeights.computeIfAbsent(groupId, k -> new HashMap<>()).merge(entryId, weight, BigDecimal::add);
                }
            }
        } finally {
            dataFactory.closeBizGroup();
        }
        for (Map.Entry<String, Map<Long, BigDecimal>> group : groupTargetWeights.entrySet()) {
            List<Long> srcIds = groupSrcIds.get(group.getKey());
            // Groups without a current source pass nothing on; groups without a current target
            // never enter this loop.
            if (srcIds == null) {
                continue;
            }
            Map<Long, BigDecimal> weights = group.getValue();
            BigDecimal totalWeight = BigDecimal.ZERO;
            for (BigDecimal weight : weights.values()) {
                totalWeight = totalWeight.add(weight);
            }
            for (Map.Entry<Long, BigDecimal> target : weights.entrySet()) {
                // Example: weights 3 and 1 give shares 0.75 and 0.25; two targets whose weights
                // add up to 0 get 0.5 each.
                BigDecimal share = totalWeight.compareTo(BigDecimal.ZERO) == 0
                        ? BigDecimal.ONE.divide(BigDecimal.valueOf(weights.size()), MathContext.DECIMAL64)
                        : target.getValue().divide(totalWeight, MathContext.DECIMAL64);
                String targetDomain = (String) inRecords.get(target.getKey())[0];
                for (Long srcId : srcIds) {
                    Map<String, BigDecimal> fixedDiffs = fixedOutDiffs.get(srcId);
                    // A fixed source's differences go straight into the target's inbound
                    // difference with sign +1. loadFixedOutDiff already took them out of the
                    // source domain's total, so they move from one pool to the other.
                    if (fixedDiffs != null) {
                        for (Map.Entry<String, BigDecimal> fixedDiff : fixedDiffs.entrySet()) {
                            addDiff(periodInputDiffMap, targetDomain, fixedDiff.getKey(), fixedDiff.getValue().multiply(share),
                                    BigDecimal.ONE);
                        }
                        continue;
                    }
                    Object[] srcRecord = outRecords.get(srcId);
                    String srcDomain = (String) srcRecord[0];
                    // Example: a source qty of 8 with share 0.75 transfers 6 into the target's
                    // equation as the coefficient of the source domain's rate.
                    BigDecimal transQty = ((BigDecimal) srcRecord[1]).multiply(share);
                    transCoefs.computeIfAbsent(targetDomain, k -> new HashMap<>(4)).merge(srcDomain, transQty, BigDecimal::add);
                    // The same quantity is also kept per domain pair for callers of
                    // getTransInQtyWithDmMap.
                    transInQtyWithDmMap.merge(srcDomain + SPLIT_TAG + targetDomain, transQty, BigDecimal::add);
                }
            }
        }
        return transCoefs;
    }

    /**
     * 本期差异单明细，差异按signnum带符号。
     * Without fixedOnly every bill except the G standard cost adjustments is read, but not the
     * group target bills of earlier allocations (created W, business type A, with a source bill),
     * whose differences this allocation passes on through the transfers. With fixedOnly only the
     * kept outbound bills of earlier allocations are read (created W, business type B, no source
     * bill entry). Columns: the given dimensions, invbillentryid, costelement, costsubelement and
     * ddiff_g .. ddiff_y.
     */
    private DataSet queryDiffBillDetail(String allDims, String queueType, boolean fixedOnly) {
        QFilter filter = DiffAllocDataFactory.getMaterialDiffBillFilter(paramEntry);
        filter.and("entryentity.queuetype", "=", queueType);
        if (fixedOnly) {
            // A fixed bill is one created W, business type B, whose entries have no source bill
            // entry.
            filter.and("createtype", "=", "W");
            filter.and("biztype", "=", "B");
            filter.and("entryentity.srcbillentryid", "=", 0L);
        } else {
            filter.and("createtype", "!=", "G");
            // By De Morgan, this keeps every bill except one that is created W, business type A
            // and has a source bill.
            QFilter notGroupBill = new QFilter("createtype", "!=", "W");
            notGroupBill.or("biztype", "!=", "A");
            notGroupBill.or("entryentity.srcbillid", "=", 0L);
            filter.and(notGroupBill);
        }
        StringBuilder selectFields = new StringBuilder();
        // Passing null dims omits the dimension columns, as loadFixedOutDiff does.
        if (allDims != null) {
            selectFields.append(ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", allDims, "")).append(',');
        }
        selectFields.append("entryentity.invbillentryid as invbillentryid,entryentity.signnum as signnum");
        selectFields.append(",entryentity.subentryentity.costelement as costelement");
        selectFields.append(",entryentity.subentryentity.costsubelement as costsubelement");
        for (String diffType : DIFF_TYPES) {
            String field = "ddiff_" + diffType.toLowerCase();
            selectFields.append(",entryentity.subentryentity.").append(field).append(" as ").append(field);
        }
        DataSet dataSet = JsonEntryServiceHelper.queryJsonSubEntryDataSet(ALGOKEY + ".queryDiffBillDetail", "cal_stdcostdiffbill",
                selectFields.toString(), "entryentity.subentryentity", filter.toArray(), null);
        StringBuilder resultFields = new StringBuilder();
        if (allDims != null) {
            resultFields.append(allDims).append(',');
        }
        resultFields.append("invbillentryid,costelement,costsubelement");
        for (String diffType : DIFF_TYPES) {
            String field = "ddiff_" + diffType.toLowerCase();
            // The sign is applied after the query. Example: ddiff_g of 5 with signnum -1 comes out
            // as -5.
            resultFields.append(',').append(field).append("*signnum as ").append(field);
        }
        return dataSet.select(resultFields.toString());
    }

    /**
     * 把差异行按"成本域@子要素@差异类型"累加到目标集合并计入成本域差异合计，字段名为前缀加小写差异类型
     */
    private void collectDiffs(DataSet dataSet, List<String> domainDims, String fieldPrefix, Map<String, BigDecimal> target) {
        for (Row row : dataSet) {
            String domain = getDomain(dataSet.getRowMeta(), row, domainDims);
            // The subelement id becomes the first part of the key. Example: subelement 7 with type
            // H gives the key "7@H" within its domain.
            String elementKey = row.getString("costsubelement");
            for (String diffType : DIFF_TYPES) {
                BigDecimal diff = row.getBigDecimal(fieldPrefix + diffType.toLowerCase());
                // Null and zero amounts are skipped, so they create no keys and no rate entries.
                if (diff == null || diff.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                addDiff(target, domain, elementKey + SPLIT_TAG + diffType, diff, BigDecimal.ONE);
            }
        }
    }

    /**
     * 期初余额：期间早于本期且结束期间不早于本期的余额行
     */
    private QFilter getBeginBalFilter() {
        // Selects the balance row in force at the end of the previous period: it starts before the
        // current period and ends in it or later.
        QFilter filter = new QFilter("period", "<", paramEntry.getPeriod());
        filter.and("endperiod", ">=", paramEntry.getPeriod());
        filter.and("costaccount", "=", paramEntry.getCostAccountId());
        // A null or non-positive calculation range adds no condition, so balances of every range
        // count.
        if (paramEntry.getCalRangeId() != null && paramEntry.getCalRangeId() > 0) {
            filter.and("calrange", "=", paramEntry.getCalRangeId());
        }
        // Null or empty means every material.
        if (paramEntry.getMatIdSet() != null && !paramEntry.getMatIdSet().isEmpty()) {
            filter.and("material", "in", paramEntry.getMatIdSet());
        }
        return filter;
    }

    /**
     * 成本域的维度：合并维度中属于系统维度的，按名称排序
     */
    public static List<String> getDomainDims(String allDims) {
        List<String> dims = new ArrayList<>(16);
        // allDims must be a comma-separated string with no spaces, or the names would not match
        // DOMAIN_DIMS.
        for (String dim : allDims.split(",")) {
            if (DOMAIN_DIMS.contains(dim)) {
                dims.add(dim);
            }
        }
        // Sorting gives the same hash for the same dimensions whatever their order in allDims,
        // matching the allocation steps.
        Collections.sort(dims);
        return dims;
    }

    /**
     * 成本域：维度值依次连接（空值取类型默认值：数值0、文本一个空格）后取SHA-256的Base64
     */
    private String getDomain(RowMeta rowMeta, Row row, List<String> domainDims) {
        StringBuilder domain = new StringBuilder();
        for (String dim : domainDims) {
            Object value = row.get(dim);
            if (value == null) {
                DataType dataType = rowMeta.getField(dim).getDataType();
                // IntegerType gets int 0 and every other non-string type gets long 0, so both
                // print as "0". Example: material 1001 and a null text lot concatenate, in sorted
                // order, to "1001" plus one space after the lot's position.
                value = DataType.StringType.equals(dataType) ? " " : DataType.IntegerType.equals(dataType) ? (Object) 0 : (Object) 0L;
            }
            domain.append(value);
        }
        // Hashing turns any number of dimension values into a key that contains no '@'.
        return CommonUtils.getSHA256Base64Str(domain.toString());
    }

    private BigDecimal getValue(Map<String, BigDecimal> map, String key) {
        BigDecimal value = map.get(key);
        // Missing keys read as zero, so sums and divisions never meet null.
        return value == null ? BigDecimal.ZERO : value;
    }
}
