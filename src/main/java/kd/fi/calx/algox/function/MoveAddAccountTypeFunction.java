/*
 * Computes moving-average costs for one reduce group of cost rows, keeping running quantity, cost
 * and per-element cost totals for each cost domain in the CostDomainDataInfo entries of domainMap.
 * reduce sorts the rows and passes them to doCalculate, which registers grouped rows, sums opening
 * balances, writes opening report lines, sets starting unit costs and then walks the sorted detail
 * rows one entry id at a time through calculateOut. Inbound rows add to the totals, outbound rows
 * take the current unit cost or a looked-up price, and joinCalculate writes each step as
 * quantity*price=cost report formulas while cost adjustments are recorded. Unless runningMode is
 * 0, afterCalculated then settles parked grouped rows, writes closing lines and statuses, saves
 * recent costs, queues cost-table updates, saves and audits adjustment bills and flushes the
 * reports. Domains marked ERROR at the close are skipped by the recent-cost, update and adjustment
 * steps.
 */
package kd.fi.calx.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CalRetroActiveInfo;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.ParamCache;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.accounttype.CostAdjustInfo;
import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.constant.CostAdjustBilCreateTypeEnum;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CalRetroActiveHelper;
import kd.fi.calx.algox.helper.CalServiceHelper;
import kd.fi.calx.algox.helper.CostPriceSourceTypeHelper;
import kd.fi.calx.algox.helper.PrevCostAdjustHelper;
import kd.fi.calx.algox.report.CalOutRptHolder;
import kd.fi.calx.algox.report.RptStatus;

/**
 * 核算流程执行函数
 * 
 */
public class MoveAddAccountTypeFunction extends AbstractAccountTypeFunction {
	private static final long serialVersionUID = -4302725707069780021L;
	private static Log logger = LogFactory.getLog(MoveAddAccountTypeFunction.class);
    /**
     * Sub-element id used as the only key of elementMap when the cost account is not calculated by
     * element; addGroupBillCostAdjustInfo then books the whole summed group difference against it.
     */
    public static final long DEFAULT_MATERIAL_SUBCOSTELEMENT = 773175233367685120L;
    /**
     * Per-group running state keyed by cost domain id: each entry carries the totals of quantity,
     * cost and per-element cost, the current unit costs, status flags and the report holder.
     * reduce clears it at the start of every call, and every later step, from balance loading to
     * the end-of-period flushes, reads and changes these entries.
     */
    private Map<String, CostDomainDataInfo> domainMap = new HashMap<>(128);
    /**
     * Entry id to cost domain id for every row that carries a non-empty groupid; calculateOut uses
     * it to fill in the domain of any row whose own cost domain id is empty.
     */
    private Map<Long, String> groupEntIdDomainIdMap = new HashMap<>(16);
    /**
     * Set by initElementMap from the first row of each group: either the full element map of the
     * context or a one-entry map holding only DEFAULT_MATERIAL_SUBCOSTELEMENT. The total-keeping
     * loops iterate its keys and look each one up in the domain's element total map, so that map
     * must contain all of them.
     */
    private Map<Long, CostSubElement> elementMap;
    /**
     * Biz type ids read once in the constructor; createCurrentRow marks a row as allowing zero
     * inbound cost when its biztypeid is in this set.
     */
    private Set<Long> zeroInOutBizTypeIds;
    /**
     * Rebuilt by reduce through createContext for each group, so it must not be read before reduce
     * has run.
     */
    AccountTypeContext ctx;

    /**
     * Read by loadParameters from the mode map under the MOVEDAVG_INTIME key. Value 0 makes
     * afterCalculated return before any end-of-period work; value 2 makes previously calculated
     * rows count as cost determined and restores their cost price source type from
     * costpricesource.
     */
    private int runningMode; // 计算模式

    /**
     * 会话公共信息
     */
    private CommonInfo commonInfo;

    // 成本域负库存取价结果缓存
    private Map<String, CostPriceResultInfo> domainIdNegQtyPriceResultMap = new HashMap<>(16);

    /**
     * Besides passing its arguments to the parent, reads the zeroInOutBizTypeIds parameter once;
     * createCurrentRow calls contains on the result for every row, so the parameter must be
     * present in the parameter cache.
     */
    public MoveAddAccountTypeFunction(RowMeta outRowMeta, CommonInfo commonInfo,
                                      Map<Long, CostAccount> costAccountMap) {
        super(outRowMeta, commonInfo, costAccountMap);
        this.commonInfo = commonInfo;
        zeroInOutBizTypeIds = (Set)commonInfo.getParamCache().getParamValue("zeroInOutBizTypeIds");
    }

    /**
     * Handles one reduce group: opens an algo context, sorts the group by bizbillentryid, then
     * calbilltype and grouptype descending, clears domainMap so no totals carry over from the
     * previous group, rebuilds ctx around this collector and runs the calculation. Both the
     * context and the sorted DataSet are closed by try-with-resources even when the calculation
     * throws.
     */
    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
    	try(AlgoContext context = Algo.newContext()){
    		try(DataSet dataSet = createDataSet(rows).orderBy(
                    new String[] {"bizbillentryid", "calbilltype desc",
                            "grouptype desc"})) {
                domainMap.clear();
                // 上下文重新构建
                ctx = createContext(collector);
                // 核算计算
                doCalculate(dataSet);
            }
    	}
    }

    /**
     * 加载计算模式
     */
    private void loadParameters() {
        // The running mode for MOVEDAVG_INTIME is unboxed into an int, so a map without that key
        // throws a NullPointerException here.
        Map<String, Integer> runningModeMap = commonInfo.getRunningModeMap();
        runningMode =
                runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue());
    }

    /**
     * 初始化计算范围上下文信息
     * 
     * @param row
     */
    private void initCalRangeInfo(Row row) {
        // Called only for the first row of a group, so the parameters and the element map come
        // from that row's cost account and then apply to every domain in the group.
        loadParameters();
        initElementMap(row.getLong("costaccount"));
    }

    /**
     * Copy of the whole sorted group kept for beforeCalculated, which filters it per cost domain
     * to load retro-active adjustment data; while it is null beforeCalculated skips that part.
     */
    private DataSet cachedFullDataSet = null;
    /**
     * 计算范围内的明细记录集合
     * 
     * @param dataSet
     */
    private void doCalculate(DataSet dataSet) {
        // First pass gives every row to the group bill holder before any row is costed, so all of
        // them are registered by the time getGroupedRow is called. Each pass iterates a copy()
        // because the later loops need the same rows again.
        for (Row row : dataSet.copy()) {
            // 添加到非月结归并中
            ctx.getGroupBillHolder().addGroupRecord(row);
        }
        
        cachedFullDataSet = dataSet.copy();
        
        // 加载期初余额
        String balanceType = getBalanceRowType();
        // Opening balance rows are those whose rowtype equals getBalanceRowType, which is "0" here
        // and may be overridden.
        DataSet balanceData = dataSet.copy()
                .filter("rowtype = '" + balanceType + "'");
        // 筛选出需要进行计算的记录
        DataSet data = dataSet.copy().filter("rowtype in ('1','2')");

        // 加载计算范围信息
        boolean firstRow = true;
        ParamCache param = ctx.getParamCache();
        // Builds one CostDomainDataInfo per distinct costdomainid from the first row seen for that
        // domain, and records the domain of every grouped row even when the domain already exists.
        for (Row row : dataSet) {
            // 初始化当前计算范围的信息
            if (firstRow) {
                // initCalRangeInfo must run before the first CostDomainDataInfo is built, because
                // the constructor takes elementMap.
                initCalRangeInfo(row);
            }
            firstRow = false;

            String costDomainId = row.getString("costdomainid");

            String groupId = row.getString("groupid");
            // Done before the duplicate check below so grouped rows of an already known domain are
            // still mapped.
            if (StringUtils.isNotEmpty(groupId)) {
                groupEntIdDomainIdMap.put(row.getLong("entryid"),
                        costDomainId);
            }

            // 当前对象是否已经初始化过
            if (domainMap.containsKey(costDomainId)) {
                continue;
            }

            // The domain's settings come from this first row only: pricing flag, element costing
            // flag and the calc number.
            CostDomainDataInfo domainInfo = new CostDomainDataInfo(elementMap, row);

            Long costAccountId = row.getLong("costaccount");
            boolean calbycostelement = param.isCalByElement(costAccountId);

            Long calOrgId = row.getLong("calorg");
            // A missing iscyclebillcal value counts as false; a present value must be a Boolean or
            // the cast throws. The result becomes the domain's priced flag.
            Object iscyclebillcal =
                    param.getParamValue(calOrgId, "iscyclebillcal");
            boolean isPriced =
                    iscyclebillcal == null ? false : (
                            boolean) iscyclebillcal;
            domainInfo.setPriced(isPriced);
            domainInfo.setCalbycostelement(calbycostelement);
            domainInfo.setCalNumber(ctx.getCalNumber());
            domainMap.put(costDomainId, domainInfo);
        }

        // 累加期初余额
        dealBalanceData(balanceData);
        // 填充期初到报告
        addRptBeginData();

        // Opening balances have been summed into the domains and reported just above, after the
        // loop that creates every domain, since both steps look domains up by id. Detail rows are
        // then sorted with buildOrderByField; this order decides the moving average, because each
        // outbound row takes the unit cost left by the rows before it.
        data = data.orderBy(buildOrderByField());
        // 记录每个成本域的最后一条分录
        for (Row scanRow : data.copy()) {
            String domainId = scanRow.getString("costdomainid");
            Long entryId = scanRow.getLong("entryid");
            domainLastEntryIdMap.put(domainId, entryId);
        }
        // 计算前初始化单价及追溯信息
        beforeCalculated();

        // beforeCalculated has now turned the opening totals into starting unit costs. The loop
        // costs each entry one step late: a row is passed on only when the next row has a
        // different entryid, so of consecutive rows sharing an entryid only the last LocalRow is
        // used. Example: rows e1, e1, e2 give no call at the second e1, a call for e1 when e2
        // arrives, and a call for e2 after the loop.
        Long beforeRowId = null;
        LocalRow beforeRow = null;
        // 循环计算
        while (data.hasNext()) {
            Row row = data.next();

            String domainId = row.getString("costdomainid");
            // Every costed row's domain exists, since the first loop read these same rows and
            // created one entry per costdomainid.
            CostDomainDataInfo domainInfo = domainMap.get(domainId);
            // For domains with an empty range the row's divide basis value is recorded on the
            // report holder before the row is costed.
            if(domainInfo.isEmptyRange()) {
                domainInfo.getHolder().addDivideBasisValue(row.getString("divideBasisValue"));
            }
            Long currentId = row.getLong("entryid");
            // A LocalRow is built for every row, but only the last one of each entry reaches
            // doCalculate.
            LocalRow currentRow = createCurrentRow(row);

            // 同一分录只计算一次
            if (!currentId.equals(beforeRowId)) {
                // On the first row beforeRowId is still null and this call returns at once.
                doCalculate(ctx, beforeRowId, beforeRow);
            }
            beforeRowId = currentId;
            beforeRow = currentRow;
        }
        // Costs the last pending entry; with no detail rows beforeRowId is still null and nothing
        // happens.
        doCalculate(ctx, beforeRowId, beforeRow);

        // 计算完成后操作
        afterCalculated();
    }

    /**
     * 期末处理暂存的成组单据
     *
     */
    private void beforeEndCalculated() {
        // Settles the rows that were parked in each domain's temp list because they were
        // destination bills without a group cost yet. Rows are sorted by business date, then audit
        // time, then queuetype descending, so on a full tie a queuetype "1" row comes before a "0"
        // row and rows with a null queuetype tie; null dates would throw in the comparator.
        for (Map.Entry<String, CostDomainDataInfo> e : domainMap.entrySet()) {
            CostDomainDataInfo domainInfo = e.getValue();
            List<LocalRow> tempRows = domainInfo.getTempInGroupRow();
            if (tempRows.isEmpty()) {
                continue;
            }
            tempRows.sort(new Comparator<LocalRow>() {
                @Override
                public int compare(LocalRow row1, LocalRow row2) {
                    if (row1.getBizDate().equals(row2.getBizDate())) {
                        if (row1.getAuditTime().equals(row2.getAuditTime())) {
                            if (row1.getQueuetype() != null && row2.getQueuetype() != null) {
                                return 0 - row1.getQueuetype().compareTo(row2.getQueuetype());
                            } else {
                                return 0;
                            }
                        } else {
                            return row1.getAuditTime().compareTo(row2.getAuditTime());
                        }
                    } else {
                        return row1.getBizDate().compareTo(row2.getBizDate());
                    }
                }
            });
            
            ParamCache param = ctx.getParamCache();
            boolean calbycostelement =
                    param.isCalByElement(domainInfo.getCostAccountId());
            
            List<LocalRow> groupedRows = new ArrayList<>(tempRows.size());
            for (LocalRow cachedRow : tempRows) {
                // Rows for which getGroupedRow returns null are dropped from the batch and get no
                // cost here.
                LocalRow groupedRow = getGroupedRow(cachedRow.getEntryId(),
                        calbycostelement);
                if (groupedRow != null) {
                    groupedRows.add(groupedRow);
                }
            }
            
            // 进行月结再计算
            afterCalcGroupCost(groupedRows);

            // The group-cost plugin chain has just run over the whole batch in one call, and the
            // flags tested below are read after it.
            List<LocalRow> costNotDeterminedRows = new ArrayList<>(16);
            for (LocalRow row : groupedRows) {
                // 月末归集后再计算成本
                if (row.isGroupCostCalculated() && !row.isCostDetermined()) {
                    // Rows that are now group-costed but not cost determined take their cost
                    // source from the group. Inbound rows always queue an update; unpriced ones
                    // also get a report line tagged as deferred cost, while priced ones were
                    // already reported by calInQueueCost. Outbound rows queue an update and are
                    // reported.
                    CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row,
                            ctx.enableCoverdesigoutcost());
                    if ("0".equals(row.getQueuetype())) {
                        addCostUpdateInfo(row);
                        if (!row.isPriced()) {
                            joinCalculate(row, ResManager.loadKDString(
                                "（延后获取成本）", "MovedAvgIntimeAT_1",
                                "fi-calx-algox", new Object[0]), null);
                        }
                    } else {
                        addCostUpdateInfo(row);
                        joinCalculate(row, null, null);
                    }
                } else if (!row.isCostDetermined() && !row.isPriced()) {
                    // Rows that are neither group-costed nor cost determined nor priced are held
                    // back and reported together with a not-determined tag.
                    costNotDeterminedRows.add(row);
                }
                // 成组单据的调整信息计入核算
                joinCalculate(addGroupBillCostAdjustInfo(row), domainInfo);
            }
            // 成本未确定的单据标记警告
            if (!costNotDeterminedRows.isEmpty()) {
                // Each grouped row above has also passed its group adjustment to joinCalculate,
                // which ignores a null. Any not-determined row turns the domain status to WARNING
                // before those rows are reported.
                domainInfo.getHolder().setCalStatus(RptStatus.WARNING);
                for (LocalRow costNotDeterminedRow : costNotDeterminedRows) {
                    joinCalculate(costNotDeterminedRow,
                        ResManager.loadKDString("（成本未确定）",
                            "WeightedAvgAT_13", "fi-calx-algox",
                            new Object[0]),
                        null);
                }
            }
        }

    }

    /**
     * 获取成本域错误提示
     * 
     * @param domainInfo
     * @return
     */
    private String getEndErrorMsg(CostDomainDataInfo domainInfo) {
        // Returns null when the domain has no closing error, otherwise the text writeEndRpt
        // appends to the closing line. Checks run in order and the first hit wins: a failed price
        // in a report lookup (joinCalRpt) and a zero unit cost with no price (calOutQueueCost)
        // return bare messages; a failed price on a bill (getCostPrice4CostRecord) or rows with a
        // negative unit cost (addCostUpdateInfo) get a leading line break.
        if (domainInfo.isHasPriceFailed()) {
        	return ResManager.loadKDString("存在取价失败的场景，结转失败。",
        		"MovedAvgIntimeAT_2", "fi-calx-algox", new Object[0]);
        }
        if (domainInfo.isCurUnitCostZero()) {
            return ResManager.loadKDString("存在即时零单价，结转失败。",
            	"MovedAvgIntimeAT_5", "fi-calx-algox", new Object[0]);
        }

        StringBuilder endFormula = new StringBuilder();
        if (domainInfo.isHasPriceFailedBill()) {
            endFormula.append("\r\n");
            endFormula.append(
					ResManager.loadKDString("成本域内存在取价失败的单据，结转失败。",
						"AbstractAccountType_12", "fi-calx-algox", new Object[0]));
        } else if (domainInfo.getExceptionRow().size() > 0) {
            endFormula.append("\r\n");
            // Past maxError rows the list of bill numbers is cut off and ends with an ellipsis.
            final int maxError = 3;
            StringBuilder newendFormula = new StringBuilder();
            if (domainInfo.getExceptionRow().size() > maxError) {
                for (int i = 0; i <= maxError; i++) {
                    LocalRow row = domainInfo.getExceptionRow().get(i);
                    newendFormula.append(row.getBillnumber());
                    newendFormula.append(',');
                }
                // The list is non-empty here, so deleting the last character always removes the
                // trailing comma.
                newendFormula.deleteCharAt(newendFormula.length() - 1);
                newendFormula.append("...");
            } else {
                for (LocalRow row : domainInfo.getExceptionRow()) {
                    newendFormula.append(row.getBillnumber());
                    newendFormula.append(',');
                }
                newendFormula.deleteCharAt(newendFormula.length() - 1);
            }
            // The message names the bills collected in exceptionRow, the rows whose unit cost was
            // negative when their update was to be queued.
            String msg =
					String.format(ResManager.loadKDString("存在成组入库或出库单位材料成本小于0的单据“%1$s”，结转失败。",
						"AbstractAccountType_6", "fi-calx-algox", new Object[0]),
						newendFormula.toString());
            endFormula.append(msg);
        } else {
            return null;
        }
        return endFormula.toString();
    }

    /**
     * 获取成本域警告信息
     * 
     * @param domainInfo
     * @return
     */
    protected String getEndWarnMsg(CostDomainDataInfo domainInfo) {
        // Warnings are tested in order and only the first match is reported, using the closing
        // unit cost at scale 10. Example: quantity -5 with cost 10 gives unit -2, so the
        // negative-price warning wins over the negative-quantity one; quantity -5 with cost -10
        // gives unit 2 and reaches the quantity check. Returns null when nothing matches.
        StringBuilder endFormula = new StringBuilder();
        
        BigDecimal unitActualCost =
                domainInfo.getCurrentTotalQty().compareTo(BigDecimal.ZERO) == 0
                        ? BigDecimal.ZERO
                        : domainInfo.getCurrentTotalCost().divide(
                                domainInfo.getCurrentTotalQty(),
                                10,
                                RoundingMode.HALF_UP);

        if (domainInfo.getCurrentTotalQty().compareTo(BigDecimal.ZERO) != 0
                && unitActualCost.compareTo(BigDecimal.ZERO) == 0) {
            endFormula.append("\r\n");
            endFormula.append(
            		ResManager.loadKDString("警告：期末数量不为0，但期末单价=0。", "AbstractAccountType_13",
            				"fi-calx-algox", new Object[0]));
        } else if (domainInfo.getCurrentTotalQty()
                .compareTo(BigDecimal.ZERO) != 0
                && unitActualCost.compareTo(BigDecimal.ZERO) < 0) {
            endFormula.append("\r\n");
            endFormula.append(
            		ResManager.loadKDString("警告：期末数量不为0，但期末单价<0。", "AbstractAccountType_2",
            				"fi-calx-algox", new Object[0]));
        } else if (domainInfo.getCurrentTotalQty()
                .compareTo(BigDecimal.ZERO) < 0) {
            endFormula.append("\r\n");
            endFormula.append(ResManager.loadKDString("警告：期末数量<0，请确认。",
            		"AbstractAccountType_3", "fi-calx-algox", new Object[0]));
        } else if (domainInfo.getCurrentTotalQty()
                .compareTo(BigDecimal.ZERO) == 0
                && domainInfo.getCurrentTotalCost()
                        .compareTo(BigDecimal.ZERO) != 0) {
            endFormula.append("\r\n");
            endFormula.append(
            		ResManager.loadKDString("警告：期末数量为0但期末成本不为0，请确认。",
            				"AbstractAccountType_5", "fi-calx-algox", new Object[0]));
        } else {
            return null;
        }

        return endFormula.toString();
    }

    /**
     * 写期末报告
     */
    private void writeEndRpt() {
        // Writes one closing line per domain as quantity*unit cost=cost, each number rounded to
        // the domain's precisions and negatives in parentheses, then a sub-line per element with a
        // non-zero total.
        for (Map.Entry<String, CostDomainDataInfo> e : domainMap.entrySet()) {
            CostDomainDataInfo domainInfo = e.getValue();
            CalOutRptHolder holder = domainInfo.getHolder();
            StringBuilder endFormula = new StringBuilder();
            // createNewEntry returns the index that the bill type and formula setters below
            // address.
            int endindex = holder.createNewEntry();
            holder.setBillType(endindex, ResManager.loadKDString("期末余额", "AbstractAccountType_1", "fi-calx-algox", new Object[0]));
            
            endFormula.append(
            		toBigDecimalString(domainInfo.getCurrentTotalQty().setScale(
                            domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
            endFormula.append('*');
            
            // A zero quantity prints a zero price at price precision instead of dividing.
            BigDecimal unitActualCost =
                    domainInfo.getCurrentTotalQty().compareTo(BigDecimal.ZERO) == 0
                            ? BigDecimal.ZERO.setScale(domainInfo.getPricePrecision())
                            : domainInfo.getCurrentTotalCost().divide(
                                    domainInfo.getCurrentTotalQty(),
                                    domainInfo.getPricePrecision(),
                                    RoundingMode.HALF_UP);
            endFormula.append(toBigDecimalString(unitActualCost));
            
            endFormula.append('=');
            endFormula.append(toBigDecimalString(domainInfo.getCurrentTotalCost().setScale(
                    domainInfo.getAmtPrecision(), RoundingMode.HALF_UP)));
            holder.setBalanceFormula(endindex, endFormula.toString());

            // An error message marks the domain ERROR, which makes afterEndCalculated,
            // flushUpdateRow and flushCostAdjust skip it; warnings are only looked for when there
            // is no error, and they set WARNING.
            String errorInfo = getEndErrorMsg(domainInfo);
            if (StringUtils.isEmpty(errorInfo)) {
                String warnInfo = getEndWarnMsg(domainInfo);
                if (StringUtils.isNotEmpty(warnInfo)) {
                    holder.appendBalanceFormula(endindex, warnInfo);
                    holder.setCalStatus(RptStatus.WARNING);
                }
            } else {
                holder.setCalStatus(RptStatus.ERROR);
                holder.appendBalanceFormula(endindex, errorInfo);
            }

            for (Map.Entry<Long, BigDecimal> entry : domainInfo
                    .getCurrentTotalElementCostMap().entrySet()) {
                // The builder is reused, so it is emptied before each element line.
                endFormula.setLength(0);
                Long elementId = entry.getKey();
                BigDecimal elementTotalCost = entry.getValue();
                if (elementTotalCost.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // elementMap must hold every key of the element total map, or getName throws here.
                int subIndex = holder.createNewSubEntry(endindex,
                        elementMap.get(elementId).getName());
                endFormula.append(
                		toBigDecimalString(domainInfo.getCurrentTotalQty()
                                .setScale(domainInfo.getQtyPrecision(),
                            		RoundingMode.HALF_UP)));
                endFormula.append('*');
                
                // Each element's closing unit cost is its own total divided by the domain's whole
                // quantity.
                unitActualCost =
                        domainInfo.getCurrentTotalQty().compareTo(
                                BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(domainInfo.getPricePrecision())
                                : elementTotalCost.divide(
                                        domainInfo.getCurrentTotalQty(),
                                        domainInfo.getPricePrecision(),
                                        RoundingMode.HALF_UP);
                endFormula.append(toBigDecimalString(unitActualCost));
                
                endFormula.append('=');
                endFormula.append(toBigDecimalString(
                		elementTotalCost.setScale(domainInfo.getAmtPrecision(),
                        		RoundingMode.HALF_UP)));
                holder.setBalanceFormula(subIndex, endFormula.toString());
            }

        }
    }

    /**
     * 计算完成方法
     */
    protected void afterCalculated() {
        // With runningMode 0 nothing is settled, saved or reported. The order below matters:
        // parked grouped rows must change the totals before the closing line is written;
        // writeEndRpt sets the ERROR status the following steps check; afterEndCalculated removes
        // entries from each domain's element unit cost map while matching recent costs.
        if (runningMode == 0) {
            return;
        }

        // 期末处理暂存的成组单据
        beforeEndCalculated();
        // 期末
        writeEndRpt();
        // 更新最近成本
        afterEndCalculated();
        // 更新核算成本表
        flushUpdateRow();
        // 生成调整单
        flushCostAdjust();
        // 写核算报告
        insertCalRpt();
    }

    /**
     * 更新核算成本表
     */
    private void flushUpdateRow() {
        // For each domain not in ERROR, stamps every pending update array with domain-level values
        // before passing it to ctx: slots 20 to 23 get the recent cost id, closing quantity,
        // closing cost and report id.
        for (Map.Entry<String, CostDomainDataInfo> e : domainMap.entrySet()) {
            CostDomainDataInfo domainInfo = e.getValue();
            if (RptStatus.ERROR.getValue().equals(domainInfo.getHolder().getCalStatusValue())) {
                continue;
            }
            for (Object[] updateRowInfo : domainInfo.getToUpdatedRowMap()
                    .values()) {
                updateRowInfo[20] = domainInfo.getRecentCostId();
                updateRowInfo[21] = domainInfo.getCurrentTotalQty();
                updateRowInfo[22] = domainInfo.getCurrentTotalCost();
                updateRowInfo[23] = domainInfo.getHolder().getCalRptID();
                // 按最近成本ID分桶
                updateRowInfo[24] = domainInfo.getRecentCostId().hashCode() % 8;
                ctx.collectCostUpdateInfo(updateRowInfo);
            }
        }
    }

    /**
     * Runs for every domain, including those in ERROR. Reports are written only when isWriteRpt
     * holds, and when isOnlyWriteErrRpt holds, only for statuses other than success. Each domain's
     * write runs in its own new transaction: a failure marks it for rollback and rethrows, which
     * stops the remaining domains.
     */
    private void insertCalRpt() {
        for (Map.Entry<String, CostDomainDataInfo> e : domainMap.entrySet()) {
            CostDomainDataInfo domainInfo = e.getValue();
            CalOutRptHolder holder = domainInfo.getHolder();
            boolean matrix = ctx.enableMatrix();
            holder.setMatrix(matrix);
            // 期末日期参数
            boolean costatenddateenable = ctx.enableCostatenddateenable();
            // The end date is handed to the holder only when that option is on.
            holder.setCostatenddateenable(costatenddateenable);
            if(costatenddateenable) {
            	Date costatenddate = ctx.getCostatenddate();
                holder.setCostatenddate(costatenddate);
            }
            TXHandle h = TX.requiresNew();
            try {
                // 写核算报告
                if (ctx.isWriteRpt()) {
                    // 仅写错误报告
                    if (!ctx.isOnlyWriteErrRpt()
                            || !holder.getCalStatusValue().equals(
                                    RptStatus.SUCESS.getValue())) {
                        // Reports are written through the cal database route.
                        holder.flushRptInfo(new DBRoute("cal"));
                    }
                }
            } catch (Exception ex) {
                h.markRollback();
                throw ex;
            } finally {
                h.close();
            }
        }
    }

    /**
     * For each domain not in ERROR that holds adjustment infos: saves all their bills in one
     * batch, reloads them by id, runs audit with the ignoreop, ishasright and ignoreValidation
     * options set to true, and on success updates balances once per period with that period's
     * adjustment entry ids. A failed audit throws KDBizException carrying the operation message
     * and every error or validation message, one per line.
     */
    private void flushCostAdjust() {
        for (Map.Entry<String, CostDomainDataInfo> e : domainMap.entrySet()) {
            CostDomainDataInfo domainInfo = e.getValue();
            if (RptStatus.ERROR.getValue().equals(domainInfo.getHolder().getCalStatusValue())) {
                continue;
            }
            if (!domainInfo.getAdjustInfoMap().isEmpty()) {
                DynamicObject[] adjustDyInfos = new DynamicObject[domainInfo.getAdjustInfoMap()
                        .size()];
                int i = 0;
                // 保存期间和调整单ID的关系
                Map<Object, List<Long>> periodAdjustInfoMap = new HashMap<>(16);
                for (CostAdjustInfo adjustInfo : domainInfo.getAdjustInfoMap()
                        .values()) {
                    adjustDyInfos[i] = adjustInfo.getCostAdjustBill();
                    i++;
                    Object period = adjustInfo.getCostAdjustBill().get("period");
                    periodAdjustInfoMap.putIfAbsent(period, new ArrayList<>());
                    List<Long> adjustInfoList = periodAdjustInfoMap.get(period);
                    adjustInfoList.add(adjustInfo.getCostAdjustEntryId());
                }
                SaveServiceHelper.save(adjustDyInfos);
                // 重新加载已保存的调整单用于审核
                Set<Long> adjustIdSet = new HashSet<>(16);
                for(DynamicObject info : adjustDyInfos) {
                    // Ids are read from the objects after the save; duplicates collapse in the
                    // set.
                    adjustIdSet.add(info.getLong("id")); 
                }
                DynamicObject[] auditAdjustDyInfos = BusinessDataServiceHelper
                        .load(adjustIdSet.toArray(), EntityMetadataCache
                                .getDataEntityType("cal_costadjust_subentity"));
                OperateOption option = OperateOption.create();
                option.setVariableValue("ignoreop", "true");
                option.setVariableValue("ishasright", "true");
                option.setVariableValue("ignoreValidation", "true");
                OperationResult opResult = OperationServiceHelper
                        .executeOperate("audit", "cal_costadjust_subentity",
                                auditAdjustDyInfos, option);
                if (!opResult.isSuccess()) {
                	StringBuilder errorMsg = new StringBuilder();
                    String msg = String.format(ResManager.loadKDString(
                        "出库核算失败：%1$s", "CostAdjustDeleteFunction_2",
                        "fi-calx-algox", new Object[0]),
                        opResult.getMessage());
                    errorMsg.append(msg);
                    errorMsg.append('\n');
                    for (IOperateInfo error : opResult.getAllErrorOrValidateInfo()) {
                        OperateInfo operror = (OperateInfo) error;
                        errorMsg.append(operror.getMessage());
                        errorMsg.append('\n');
                    }
                    throw new KDBizException(errorMsg.toString());
                } else {
                	// Balances are updated only after the audit succeeded.
                	for (List<Long> entryIdList : periodAdjustInfoMap
                            .values()) {
                        ctx.getBalanceCalculator().updateBalance4CostAdjust(
                                entryIdList.toArray());
                    }
                }
            }
        }
    }

    /**
     * 更新最近成本表
     */
    private void afterEndCalculated() {
        // 期末单价的处理
        List<DynamicObject> updateRecentCosts = new ArrayList<>(16);
        // Updates the cal_recentcost records of each domain not in ERROR and creates the missing
        // ones. Records are matched on cost account, material, then either the divide basis values
        // (empty range) or the calrange id, then every calc dimension; base data properties are
        // compared as Long ids and others as strings, so base data values must be numeric text or
        // Long.valueOf throws.
        List<DynamicObject> addNewCost = new ArrayList<>(16);
        for (Map.Entry<String, CostDomainDataInfo> e : domainMap.entrySet()) {
            CostDomainDataInfo domainInfo = e.getValue();
            if (RptStatus.ERROR.getValue().equals(domainInfo.getHolder().getCalStatusValue())) {
                continue;
            }
            QFilter filter =
                    new QFilter("costaccount", "=",
                            domainInfo.getCostAccountId());
            filter.and("material", "=", Long.valueOf(domainInfo.getMaterialId()));
            // The entity type is read only to tell base data properties from plain ones.
            MainEntityType entityType =
                    MetadataServiceHelper.getDataEntityType("cal_recentcost");
            if(domainInfo.isEmptyRange()) {
                for (Map.Entry<String, String> entry : domainInfo.getDivideBasisValueMap().entrySet()) {
                    String property = entry.getKey();
                    if(entityType.findProperty(property) instanceof BasedataProp) {
                        filter.and(property, "=", Long.valueOf(entry.getValue()));   
                    } else {
                        filter.and(property, "=", entry.getValue());
                    }
                }
            } else {
                filter.and("calrange", "=", Long.valueOf(domainInfo.getCalRangeId()));
            }
            for(Map.Entry<String, String> entry : domainInfo.getCalDimensionMap().entrySet()) {
                String property = entry.getKey();
                if(entityType.findProperty(property) instanceof BasedataProp) {
                    filter.and(property, "=", Long.valueOf(entry.getValue()));   
                } else {
                    filter.and(property, "=", entry.getValue());
                }
            }
            
            DynamicObject[] recentCosts = BusinessDataServiceHelper.load(
                    "cal_recentcost",
                    "id,costsubelement,price,recentqty,recentcost,calrptid",
                    filter.toArray());
            // costsubelement is a base data reference; its id is the element key used for
            // matching.
            for (DynamicObject recentCost : recentCosts) {
                Long elementId = recentCost.getDynamicObject("costsubelement")
                        .getLong("id");
                // remove() both reads and consumes the element's unit cost, so after this loop the
                // map holds only elements with no existing record, and those are created below.
                // The domain's element unit cost map stays changed afterwards.
                BigDecimal unitCost = domainInfo.getCurrentElementUnitCost()
                        .remove(elementId);
                if (unitCost != null) {
                    recentCost.set("recentcost", domainInfo
                            .getCurrentTotalElementCostMap().get(elementId));
                    recentCost.set("calrptid",
                            domainInfo.getHolder().getCalRptID());
                    recentCost.set("recentqty",
                            domainInfo.getCurrentTotalQty());
                    // Price is written only when the domain's overall current unit cost is not
                    // negative; quantity, cost and report id are updated either way.
                    if (domainInfo.getCurrentUnitCost().compareTo(
                            BigDecimal.ZERO) >= 0) {
                        recentCost.set("price", unitCost);
                    }
                    updateRecentCosts.add(recentCost);
                }
            }
            // New records are filled with the same account, material, range or divide basis and
            // dimension values the filter matches on.
            if (!domainInfo.getCurrentElementUnitCost().isEmpty()) {
                for (Map.Entry<Long, BigDecimal> entry : domainInfo
                        .getCurrentElementUnitCost().entrySet()) {
                    DynamicObject recentCost = BusinessDataServiceHelper
                            .newDynamicObject("cal_recentcost");
                    addNewCost.add(recentCost);
                    recentCost.set("costaccount",
                            domainInfo.getCostAccountId());
                    recentCost.set("material", domainInfo.getMaterialId());
                    Long costSubElementId = entry.getKey();
                    // costelement is the parent element of the sub-element, read from elementMap.
                    recentCost.set("costelement", elementMap.get(
                            costSubElementId).getCostElementId());
                    recentCost.set("costsubelement", costSubElementId);
                    recentCost.set("currency", domainInfo.getCurrency());
                    if(domainInfo.isEmptyRange()) {
                        for (Map.Entry<String, String> divideEntry : domainInfo.getDivideBasisValueMap().entrySet()) {
                            String property = divideEntry.getKey();
                            if(entityType.findProperty(property) instanceof BasedataProp) {
                                recentCost.set(property, Long.valueOf(divideEntry.getValue()));   
                            } else {
                                recentCost.set(property, divideEntry.getValue());
                            }
                        }
                    } else {
                        recentCost.set("calrange", domainInfo.getCalRangeId());
                    }
                    for(Map.Entry<String, String> calDimensionEntry : domainInfo.getCalDimensionMap().entrySet()) {
                        String property = calDimensionEntry.getKey();
                        if(entityType.findProperty(property) instanceof BasedataProp) {
                            recentCost.set(property, Long.valueOf(calDimensionEntry.getValue()));   
                        } else {
                            recentCost.set(property, calDimensionEntry.getValue());
                        }
                    }
                    recentCost.set("recentcost", domainInfo
                            .getCurrentTotalElementCostMap().get(
                            		costSubElementId));
                    recentCost.set("calrptid",
                            domainInfo.getHolder().getCalRptID());
                    recentCost.set("recentqty",
                            domainInfo.getCurrentTotalQty());
                    if (domainInfo.getCurrentUnitCost().compareTo(
                            BigDecimal.ZERO) >= 0) {
                        recentCost.set("price", entry.getValue());
                    }
                }
            }
        }
        // Updated and new records are saved in two separate batches, each only when non-empty.
        if (!updateRecentCosts.isEmpty()) {
            SaveServiceHelper.save(updateRecentCosts.toArray(
                    new DynamicObject[updateRecentCosts.size()]));
        }
        if (!addNewCost.isEmpty()) {
            SaveServiceHelper.save(addNewCost.toArray(
                    new DynamicObject[addNewCost.size()]));
        }
    }

    /**
     * Returns null when the entry id is not part of a group; doCalculate then costs the detail row
     * as it is.
     */
    protected LocalRow getGroupedRow(Long rowId, boolean calbycostelement) {
        return ctx.getGroupBillHolder().getGroupedLocalRow(rowId,
                calbycostelement);
    }

    /**
     * 为成本记录行取价，失败时标记成本域存在取价失败的单据
     * 
     * @param row
     * @param priceObject
     */
    protected final void getCostPrice4CostRecord(LocalRow row, String priceObject) {
        // Only cost record rows (rowtype 1) are priced. The result is stored on the row even when
        // it failed; a null or failed result flags the domain, which getEndErrorMsg later turns
        // into a closing error.
        if (!"1".equals(row.getRowtype())) {
            return;
        }

        CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());
        CostPriceResultInfo priceResult = getCostPrice(row.getHeadid(),
                row.getEntryId(), row.getRowtype(), priceObject);
        row.setPriceResult(priceResult);
        if (priceResult == null || !priceResult.isSuccess()) {
            domainInfo.setHasPriceFailedBill(true);
        }
    }

    /**
     * 成组入库单据在成本未确定且未归集时取价
     * 
     * @param groupedRow
     */
    protected void loopInBillGetPrice(LocalRow groupedRow, boolean isPriced) {
        // Prices a grouped destination inbound row ahead of period-end grouping only when its cost
        // is neither determined nor group-calculated, its calc org has iscyclebillcal on and
        // enableLoopInBill is set.
        if (!groupedRow.isCostDetermined() && !groupedRow.isGroupCostCalculated() && isPriced
                && "0".equals(groupedRow.getQueuetype())
                && groupedRow.isDestBill() && ctx.enableLoopInBill()) {
            getCostPrice4CostRecord(groupedRow, "D");
        }
    }

    /**
     * 单行核算
     * 
     * @param rowId
     * @param localRow
     */
    protected void doCalculate(AccountTypeContext ctx, Long rowId,
            LocalRow localRow)
            throws KDBizException {
        // Costs one entry. rowId is null only on the first call from the loop. A row that belongs
        // to no group goes to calculateOut as it is; otherwise the merged group row is costed in
        // its place after the detail row's identity, dates and unit fields are copied onto it.
        if (rowId == null) {
            return;
        }

        ParamCache param = ctx.getParamCache();
        
        Long costAccountId = localRow.getCostaccountid();
        boolean calbycostelement =
                param.isCalByElement(costAccountId);
        // 进行月结归并后的成本
        LocalRow groupedRow = getGroupedRow(rowId, calbycostelement);

        // For an OUT bill in queue type 0 with enableNoSrcOutReturn on, a price is looked up
        // before costing.
        if (groupedRow == null) {
            if ("OUT".equals(localRow.getCalbilltype())
                    && "0".equals(localRow.getQueuetype())
                    && ctx.enableNoSrcOutReturn()) {
                getCostPrice4CostRecord(localRow, "I");
            }

            calculateOut(localRow);

        } else {
            // 计算月结归并成本
            if (!groupedRow.isCostDetermined()
                    && groupedRow.isGroupCostCalculated()) {
                // A destination bill whose group cost is calculated but not determined goes
                // through the plugin chain on its own at once, instead of waiting for
                // beforeEndCalculated.
                if (groupedRow.isDestBill()) {
                    List<LocalRow> localRows = new ArrayList<>(1);
                    localRows.add(groupedRow);
                    afterCalcGroupCost(localRows);
                }
            }
            Long calOrgId = groupedRow.getCalOrgId();
            Object iscyclebillcal =
                    param.getParamValue(calOrgId, "iscyclebillcal");
            // Same rule as in doCalculate: a missing iscyclebillcal means not priced.
            boolean isPriced =
                    iscyclebillcal == null ? false : (
                            boolean) iscyclebillcal;
            loopInBillGetPrice(groupedRow, isPriced);

            // These copies make the report label, the business date and audit time sort in
            // beforeEndCalculated, and the queued update use this entry's values rather than what
            // the group row held.
            groupedRow.setBizbillid(localRow.getBizbillid());
            groupedRow.setBizbillentryid(localRow.getBizbillentryid());
            groupedRow.setBilltypenum(localRow.getBilltypenum());
            groupedRow.setBilltype(localRow.getBilltype());
            groupedRow.setBillnumber(localRow.getBillnumber());
            groupedRow.setBizTypeId(localRow.getBizTypeId());
            groupedRow.setCalbilltype(localRow.getCalbilltype());
            groupedRow.setBizDate(localRow.getBizDate());
            groupedRow.setAuditTime(localRow.getAuditTime());
            groupedRow.setEntrySeq(localRow.getEntrySeq());
            groupedRow.setBaseUnitId(localRow.getBaseUnitId());
            groupedRow.setQtyPrecision(localRow.getQtyPrecision());

            // From here the group row, not the detail row, carries the cost.
            calculateOut(groupedRow);
        }
    }

    /**
     * 计算流程
     * 
     * @param row
     */
    protected void calculateOut(LocalRow row) {
        // Routes a row to the inbound path when queuetype is "0" and to the outbound path
        // otherwise. Before that it fills a missing domain id from groupEntIdDomainIdMap.
        if (StringUtils.isEmpty(row.getCostDomainId())) {
            String groupDomainId = groupEntIdDomainIdMap.get(row.getEntryId());
            row.setCostDomainId(groupDomainId);
        }
        // Any inbound row other than an adjustment with a non-zero actual cost clears the domain's
        // inBillAllAmtZero flag; a null cost counts as zero. The flag feeds the zero-cost outbound
        // rule in joinCalculate and the zero-price lookup in calOutQueueCost.
        if ("0".equals(row.getQueuetype()) && !"2".equals(row.getRowtype())) {
            CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());
            if (domainInfo != null) {
                BigDecimal amt = row.getActualCost() == null ? BigDecimal.ZERO
                        : row.getActualCost();
                if (BigDecimal.ZERO.compareTo(amt) != 0) {
                    domainInfo.setInBillAllAmtZero(false);
                }
            }
        }
        String calBillType = row.getCalbilltype();
        // An IN row drops the cached negative-stock price of its domain, so the next outbound row
        // on negative stock looks the price up again.
        if ("IN".equals(calBillType)) {
            domainIdNegQtyPriceResultMap.remove(row.getCostDomainId());
        }

        String currentRowType = row.getQueuetype();
        // 统一成本计算
        if ("0".equals(currentRowType)) {
            // 入库
            calInQueueCost(row);

        } else {
            // 出库
            calOutQueueCost(row);
        }
    }

    /**
     * 调整成本汇总
     */
    protected void sumToTotal(CostAdjustInfo adjustInfo, CostDomainDataInfo domainInfo) {
        // Adds an adjustment's amount to the domain's total cost and to each element total;
        // quantity is not touched. Every elementMap key must already be in the element total map.
        domainInfo.setCurrentTotalCost(domainInfo.getCurrentTotalCost()
                .add(adjustInfo.getAdjustAmt()));
        for (Long elementId : elementMap.keySet()) {
            BigDecimal elementTotalCost =
                    domainInfo.getCurrentTotalElementCostMap().get(elementId);
            BigDecimal rowElementCost = adjustInfo.getAdjustCost(elementId);
            elementTotalCost = elementTotalCost.add(rowElementCost);
            // stripTrailingZeros keeps the stored scale small; the values are rounded only when
            // printed.
            domainInfo.getCurrentTotalElementCostMap().put(elementId,
                    elementTotalCost.stripTrailingZeros());
        }
    }

    /**
     * 调整成本扣减
     */
    private void substractToTotal(CostAdjustInfo adjustInfo, CostDomainDataInfo domainInfo) {
        // Mirror of sumToTotal for outbound adjustments: the amounts are subtracted and quantity
        // stays unchanged.
        domainInfo.setCurrentTotalCost(domainInfo.getCurrentTotalCost()
                .subtract(adjustInfo.getAdjustAmt()));
        for (Long elementId : elementMap.keySet()) {
            BigDecimal elementTotalCost =
                    domainInfo.getCurrentTotalElementCostMap().get(elementId);
            BigDecimal rowElementCost = adjustInfo.getAdjustCost(elementId);
            elementTotalCost = elementTotalCost.subtract(rowElementCost);
            domainInfo.getCurrentTotalElementCostMap().put(elementId,
                    elementTotalCost.stripTrailingZeros());
        }
    }

    /**
     * 记录成本和数量到报告并累加到总额，后续使用总额进行移动加权平均
     * 
     * @param adjustInfo
     */
    private void joinCalculate(CostAdjustInfo adjustInfo, CostDomainDataInfo domainInfo) {
        // Reports an adjustment and applies it; a null info is ignored. The entry shows 0*0=amount
        // in the in column for call bill type A and in the out column otherwise, then the balance
        // before and after the change; A adds to the totals and any other type subtracts.
        if (adjustInfo == null) {
            return;
        }
        CalOutRptHolder holder = domainInfo.getHolder();
        int index = holder.createNewEntry(adjustInfo);
        StringBuilder formula = new StringBuilder();
        formula.append(
				toBigDecimalString(
						BigDecimal.ZERO.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(
				toBigDecimalString(
						BigDecimal.ZERO.setScale(domainInfo.getPricePrecision())));
        formula.append('=');
        formula.append(toBigDecimalString(adjustInfo.getAdjustAmt().setScale(domainInfo.getAmtPrecision(),
				RoundingMode.HALF_UP)));
        if ("A".equals(adjustInfo.getCallBillType())) {
            holder.setInFormula(index, formula.toString());
        } else {
            holder.setOutFormula(index, formula.toString());
        }
        // Adjustments linked to an inventory bill number are labelled with it.
        String invbillnum = CostPriceSourceTypeEnum.getCostAdjuestInvbillNum(adjustInfo);
        if (!StringUtils.isEmpty(invbillnum)) {
            String msg = String.format(ResManager.loadKDString(
                    "成本调整单(对应库存单据号：%1$s)",
                    "MoveAddAverageCalculate_14", "fi-calx-algox",
                    new Object[0]), invbillnum);
            holder.setBillType(index, msg);
        }

        // The builder is reused for the balance line.
        formula.setLength(0);
        BigDecimal currentTotalQty = domainInfo.getCurrentTotalQty();
        BigDecimal currentTotalCost = domainInfo.getCurrentTotalCost();
        formula.append(
        		toBigDecimalString(
        				currentTotalQty.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        // Balance lines divide at scale 10 before rounding to price precision; a zero quantity
        // shows price 0.
        BigDecimal tempUnitCost =
                currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                        : currentTotalCost.divide(currentTotalQty, 10,
                                RoundingMode.HALF_UP);
        formula.append(toBigDecimalString(tempUnitCost
                .setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(toBigDecimalString(currentTotalCost.setScale(
        		domainInfo.getAmtPrecision(), RoundingMode.HALF_UP)));
        formula.append('\n');
        holder.setBalanceFormula(index, formula.toString());

        Map<Long, Integer> subIndexMap =
                new HashMap<>(
                        elementMap.size());
        for (Map.Entry<Long, CostSubElement> entry : elementMap
                .entrySet()) {
            Long elementId = entry.getKey();
            BigDecimal elementCost = adjustInfo.getAdjustCost(elementId);
            BigDecimal elementTotalCost =
                    domainInfo.getCurrentTotalElementCostMap().get(elementId);
            // Elements with neither an adjustment amount nor a balance get no sub-line.
            if (elementCost.compareTo(BigDecimal.ZERO) == 0
                    && elementTotalCost.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            int subIndex =
                    holder.createNewSubEntry(index, entry.getValue().getName());
            formula.setLength(0);
            formula.append(toBigDecimalString(
                    adjustInfo.getAdjustCost(elementId)
                    			.setScale(domainInfo.getAmtPrecision(), RoundingMode.HALF_UP)));
            if ("A".equals(adjustInfo.getCallBillType())) {
                holder.setInFormula(subIndex, formula.toString());
            } else {
                holder.setOutFormula(subIndex, formula.toString());
            }

            formula.setLength(0);
            formula.append(
            		toBigDecimalString(currentTotalQty
            				.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            
            formula.append(currentTotalQty.compareTo(BigDecimal.ZERO) == 0
            		? toBigDecimalString(BigDecimal.ZERO.setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP))
            		: toBigDecimalString(
            				elementTotalCost.divide(currentTotalQty,
            						domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
            formula.append('=');
            formula.append(
            		toBigDecimalString(elementTotalCost.setScale(domainInfo.getAmtPrecision(),
            				RoundingMode.HALF_UP)));
            formula.append('\n');
            holder.setBalanceFormula(subIndex, formula.toString());
            subIndexMap.put(elementId, subIndex);
        }
        if ("A".equals(adjustInfo.getCallBillType())) {
            sumToTotal(adjustInfo, domainInfo);
        } else {
            substractToTotal(adjustInfo, domainInfo);
        }
        formula.setLength(0);
        // Totals are read again because sumToTotal or substractToTotal has just changed them.
        currentTotalCost = domainInfo.getCurrentTotalCost();
        currentTotalQty = domainInfo.getCurrentTotalQty();
        BigDecimal newUnitCost =
                currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                        : currentTotalCost.divide(currentTotalQty, 10,
                                RoundingMode.HALF_UP);

        // The domain unit cost moves only when quantity stays positive and the new unit cost is
        // not negative; otherwise the last value is kept. Example: quantity 10, cost 100 and an
        // out adjustment of 30 give cost 70 and unit 7; an out adjustment of 120 gives cost -20
        // and unit -2, so the unit cost stays 10.
        if (currentTotalQty.compareTo(BigDecimal.ZERO) > 0
                && newUnitCost.compareTo(BigDecimal.ZERO) >= 0) {
            domainInfo.setCurrentUnitCost(newUnitCost);
        }

        formula.append(
        		toBigDecimalString(currentTotalQty
        				.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(
        		toBigDecimalString(newUnitCost.setScale(domainInfo.getPricePrecision(),
        				RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(
        		toBigDecimalString(currentTotalCost.setScale(domainInfo.getAmtPrecision(),
        				RoundingMode.HALF_UP)));
        
        holder.appendBalanceFormula(index, formula.toString());
        for (Map.Entry<Long, Integer> entry : subIndexMap
                .entrySet()) {
            formula.setLength(0);
            BigDecimal elementTotalCost =
                    domainInfo.getCurrentTotalElementCostMap().get(entry.getKey());
            BigDecimal elementUnitCost =
                    currentTotalQty.compareTo(BigDecimal.ZERO) == 0
                            ? BigDecimal.ZERO
                            : elementTotalCost.divide(currentTotalQty, 10,
                                    RoundingMode.HALF_UP);
            // Element unit costs follow the same guard, tested with the overall new unit cost, and
            // only for elements that got a sub-line.
            if (currentTotalQty.compareTo(BigDecimal.ZERO) > 0
                    && newUnitCost.compareTo(BigDecimal.ZERO) >= 0) {
                domainInfo.getCurrentElementUnitCost().put(entry.getKey(),
                        elementUnitCost);
            }
            formula.append(
            		toBigDecimalString(currentTotalQty
            				.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            formula.append(
            		toBigDecimalString(elementUnitCost
            				.setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
            formula.append('=');
            formula.append(
            		toBigDecimalString(elementTotalCost.setScale(domainInfo.getAmtPrecision(),
            				RoundingMode.HALF_UP)));
            holder.appendBalanceFormula(entry.getValue(), formula.toString());
        }
    }

    /**
     * 记录成本和数量到报告并累加到总额，后续使用总额进行移动加权平均
     * 
     * @param row
     */
    private void joinCalculate(LocalRow row, String exDescription,
    		CostPriceResultInfo priceInfo) {
        // Reports one costed row and applies it to the domain totals, in this order: build the
        // label, apply a price result, apply gift or zero-cost rules, write the balance before,
        // the row's own line, update totals, write the balance after, run end-of-domain handling
        // on the domain's last row, and book a negative-to-positive stock adjustment when the last
        // total change crossed zero. exDescription replaces the label suffix when given.
        CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());

        CalOutRptHolder holder = domainInfo.getHolder();
        // createNewEntry(row) returns the index every setter below addresses for this row.
        int index = holder.createNewEntry(row);

        String costpricesource = row.getCostpricesource();
        String billtypestr = row.getBilltype();
        String costpriceSourceType = row.getCostpriceSourceType();
        boolean vouStr = false;
        String srcBillNo = null;
        boolean isGroupCost = false;
        boolean designatedcost = row.isDesignatedcost();
        boolean coverdesigoutcost = ctx.enableCoverdesigoutcost();
        // Labels for cost records: a voucher flag and a source bill number combine into one of
        // four label forms.
        if ("1".equals(row.getRowtype())) {
            if (row.isVoucher()) {
                vouStr = true;
            }
            if (StringUtils.isNotEmpty(costpricesource)) {
                String costPriceSourceStr =
                        CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
                // A destination bill whose last cost price source is group cost shows its source
                // bill number as a group source; the row's own source type is checked when
                // costpricesource gives no match.
                if (StringUtils.isNotEmpty(costPriceSourceStr)
                        && CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue()
                                .equals(costPriceSourceStr)
                        && row.isDestBill()) {
                    srcBillNo = row.getSrcbillno();
                    isGroupCost = true;
                }
            }
            if (!isGroupCost && StringUtils.isNotEmpty(costpriceSourceType)
                    && CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue().equals(
                            costpriceSourceType)
                    && row.isDestBill()) {
                srcBillNo = row.getSrcbillno();
                isGroupCost = true;
            }
            // A price-lookup source also shows the source bill number, unless the row has a
            // designated cost and coverdesigoutcost is off.
            if (StringUtils.isNotEmpty(costpriceSourceType)
                    && CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue().equals(
                            costpriceSourceType)
                    && (!designatedcost
                            || (designatedcost && coverdesigoutcost
                                ))) {
                srcBillNo = row.getSrcbillno();
            }
            if (vouStr && srcBillNo != null) {
                String msg = null;
                if (isGroupCost) {
                    msg = String.format(ResManager.loadKDString("%1$s（已生成凭证，来源单号：%2$s）",
                            "CalculateOutCostPlugin_32", "fi-calx-algox",
                            new Object[0]), billtypestr, srcBillNo);
                } else {
                    msg = String.format(ResManager.loadKDString("%1$s（已生成凭证，%2$s）",
                            "CalculateOutCostPlugin_35", "fi-calx-algox",
                            new Object[0]), billtypestr, srcBillNo);
                }
                billtypestr = msg;
            } else if (vouStr && srcBillNo == null) {
                String msg = String.format(
                        ResManager.loadKDString("%1$s（已生成凭证）",
                                "CalculateOutCostPlugin_33", "fi-calx-algox",
                                new Object[0]),
                        billtypestr);
                billtypestr = msg;
            } else if (!vouStr && srcBillNo != null) {
                String msg = null;
                if (isGroupCost) {
                    msg = String.format(ResManager.loadKDString("%1$s（来源单号：%2$s）",
                            "CalculateOutCostPlugin_34", "fi-calx-algox",
                            new Object[0]), billtypestr, srcBillNo);
                } else {
                    msg = String.format(ResManager.loadKDString("%1$s(%2$s)",
                            "CalculateOutCostPlugin_36", "fi-calx-algox",
                            new Object[0]), billtypestr, srcBillNo);
                }
                billtypestr = msg;
            }
            holder.setBillType(index, billtypestr);
        }

        // Adjustment rows are described by their create type and tagged when a voucher exists.
        if ("2".equals(row.getRowtype())) {
            // 成本调整单
            String createtype = row.getCreatetype();
            if (StringUtils.isNotEmpty(createtype)) {
                holder.setDescribe(index,
                        CostAdjustBilCreateTypeEnum.getEnumDesc(createtype));
                if (row.isVoucher()) {
                    String msg = String.format(ResManager.loadKDString(
                            "%1$s（已生成凭证）", "CalculateOutCostPlugin_33",
                            "fi-calx-algox",
                            new Object[0]), billtypestr);
                    holder.setBillType(index, msg);
                }
            }
        }
        // An explicit description wins; otherwise a priced row shows the price source name on
        // success or the price error message on failure.
        if (exDescription != null) {
            holder.setBillType(index, row.getBilltype() + exDescription);
        } else if (row.isPriced()) {
            CostPriceResultInfo billPriceInfo = row.getPriceResult();
            if (billPriceInfo.isSuccess()) {
                row.setCostpriceSourceType(
                		CostPriceSourceTypeEnum.GET_COST_SPECIFICATION
                			.getValue());
                String curBillType = billtypestr + '('+ billPriceInfo.getSrcPriceName() + ')';
                holder.setBillType(index, curBillType);
            } else {
                holder.setBillType(index,
                        row.getBilltype() + '(' + billPriceInfo.getErrMsg() + ')');
            }
        }

        // A successful price result overrides the row's cost unless the cost is designated and not
        // covered: the domain's current unit cost and element unit costs take the prices, and each
        // element cost becomes unit times quantity at amount precision. Example: unit 2.5,
        // quantity 4, precision 2 give 10.00. Elements already in the domain map but absent from
        // the result keep their old unit cost and are applied too.
        if(priceInfo != null) {
            if (priceInfo.isSuccess()) {
                row.setCostpriceSourceType(
                		CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                if (!designatedcost || (designatedcost && coverdesigoutcost)) {
                    BigDecimal currentUnitCost = priceInfo.getTotalUnitCost();
                    domainInfo.setCurrentUnitCost(currentUnitCost);
                    for (Map.Entry<Long, BigDecimal> priceEntry : priceInfo
                            .getCostSubElementUnitcostMap().entrySet()) {
                        domainInfo.getCurrentElementUnitCost().put(priceEntry.getKey(),
                                priceEntry.getValue());
                    }
                    for (Map.Entry<Long, BigDecimal> entry : domainInfo
                            .getCurrentElementUnitCost().entrySet()) {
                        Long elementId = entry.getKey();
                        BigDecimal unitCost = entry.getValue();
                        row.setDirectUnitCost(entry.getKey(), unitCost);
                        row.setDirectCost(elementId,
                            unitCost.multiply(row.getBaseqty()).setScale(
                                domainInfo.getAmtPrecision(), RoundingMode.HALF_UP));
                    }
                    // Recomputes the row's actual cost from the element direct costs just set.
                    row.refreshDirectActualCostByElement();
                }
            }
        }
        
        // Gift and zero-cost rules apply only to rows whose cost is not determined and which are
        // not group-costed destination bills.
        if (!(row.isDestBill() && row.isGroupCostCalculated())
                && !row.isCostDetermined()) {
            if ("0".equals(row.getQueuetype())) {
                //入库,存在赠品时设置成本为0，描述：“成品1(赠品)”
                if(row.isPresent()) {
                    // An inbound gift row has all element, direct and actual costs set to zero and
                    // its source set to document specified.
                    Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
                    // 各要素成本清零
                    for (Long element : elementCostMap.keySet()) {
                        elementCostMap.put(element, BigDecimal.ZERO);
                        row.setDirectCost(element, BigDecimal.ZERO);
                        row.setDirectUnitCost(element, BigDecimal.ZERO);
                    }
                    row.setDirectUnitActualCost(BigDecimal.ZERO);
                    row.setActualCost(BigDecimal.ZERO, true);
                    row.refreshDirectActualCostByElement();
                    // 标志设置单据成本来源为单据指定
                    row.setCostpriceSourceType(
                            CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());
                    String msg = String.format(ResManager.loadKDString("%1$s（赠品）",
                        "WeightedAvgAT_15", "fi-calx-algox", new Object[0]),
                        row.getBilltype());
                    holder.setBillType(index, msg);
                }
            } else {
                // 出库零成本处理
                CostDomainDataInfo di = domainMap.get(row.getCostDomainId());
                // An outbound row is zeroed when its inventory transaction asks for zero cost, or
                // when its biz type allows zero inbound cost while the domain's inBillAllAmtZero
                // flag is still set; only the first case adds the zero-cost tag to the label.
                if ((row.isInvTxZeroCost()
                        || (row.isEnableInBillZeroCost() && di.isInBillAllAmtZero()))
                        && "1".equals(row.getQueuetype())) {
                    row.setDirectUnitActualCost(BigDecimal.ZERO);
                    Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
                    for (Long element : elementCostMap.keySet()) {
                        elementCostMap.put(element, BigDecimal.ZERO);
                        row.setDirectCost(element, BigDecimal.ZERO);
                        row.setDirectUnitCost(element, BigDecimal.ZERO);
                    }
                    row.setDirectUnitActualCost(BigDecimal.ZERO);
                    row.setActualCost(BigDecimal.ZERO, true);
                    row.refreshDirectActualCostByElement();
                    // 标志设置单据成本来源为单据指定
                    row.setCostpriceSourceType(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());
                    // 库存事务零成本时标注描述
                    if(row.isInvTxZeroCost()) {
                        String msg = String.format(ResManager.loadKDString("%1$s（零成本）",
                                "WeightedAvgAT_14", "fi-calx-algox", new Object[0]),
                                row.getBilltype());
                            holder.setBillType(index, msg);
                    }
                }
            }
        } 
        // The description of cost records is then set from the row's cost price source.
        if("1".equals(row.getRowtype())) {
            CostPriceSourceTypeEnum.setDescribeByCostpricesource(row, coverdesigoutcost, holder, index, null);
        }
        // Balance before the row is applied, with quantity and price at the domain's precisions
        // and cost at the row's amount precision.
        StringBuilder formula = new StringBuilder();
        BigDecimal currentTotalQty = domainInfo.getCurrentTotalQty();
        BigDecimal currentTotalCost = domainInfo.getCurrentTotalCost();
        formula.append(
        		toBigDecimalString(currentTotalQty
        				.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        
        BigDecimal tempUnitCost =
                currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                        : currentTotalCost.divide(currentTotalQty, 10,
                                RoundingMode.HALF_UP);

        formula.append(toBigDecimalString(tempUnitCost
                .setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(
        		toBigDecimalString(currentTotalCost.setScale(row.getAmtprecision(),
        				RoundingMode.HALF_UP)));
        formula.append('\n');
        holder.setBalanceFormula(index, formula.toString());

        // One sub-line per element with a non-zero row cost or balance; their indexes are kept so
        // the balance after can be appended to the same sub-lines.
        Map<Long, Integer> subIndexMap = new HashMap<>(
                elementMap.size());
        for (Map.Entry<Long, CostSubElement> entry : elementMap
                .entrySet()) {
            Long elementId = entry.getKey();
            BigDecimal elementCost = row.getCost(elementId);
            BigDecimal elementTotalCost =
                    domainInfo.getCurrentTotalElementCostMap().get(elementId);
            if (elementCost.compareTo(BigDecimal.ZERO) == 0
                    && elementTotalCost.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            int subIndex =
                    holder.createNewSubEntry(index, entry.getValue().getName());
            formula.setLength(0);
            formula.append(
            		toBigDecimalString(
            				row.getCost(elementId).setScale(row.getAmtprecision(),
            						RoundingMode.HALF_UP)));
            // Inbound rows fill the in column, all others the out column.
            if ("0".equals(row.getQueuetype())) {
                holder.setInFormula(subIndex, formula.toString());
            } else {
                holder.setOutFormula(subIndex, formula.toString());
            }
           
            formula.setLength(0);
            formula.append(
            		toBigDecimalString(
            				currentTotalQty.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            formula.append(currentTotalQty.compareTo(BigDecimal.ZERO) == 0
            		? toBigDecimalString(
            				BigDecimal.ZERO.setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP))
            		: toBigDecimalString(
            				elementTotalCost.divide(currentTotalQty,
            						domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
            formula.append('=');
            formula.append(
            		toBigDecimalString(
            				elementTotalCost.setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
            formula.append('\n');
            holder.setBalanceFormula(subIndex, formula.toString());
            subIndexMap.put(elementId, subIndex);
        }

        // The row's own line: signed quantity times its unit actual cost equals its actual cost.
        formula.setLength(0);
        formula.append(
        		toBigDecimalString(
        				row.getBaseqty().setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
        
        formula.append('*');
        formula.append(
        		toBigDecimalString(row.getUnitActualCost()
        				.setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
        
        formula.append('=');
        formula.append(
        		toBigDecimalString(row.getActualCost().setScale(row.getAmtprecision(),
        				RoundingMode.HALF_UP)));
        if ("0".equals(row.getQueuetype())) {
            holder.setInFormula(index, formula.toString());
        } else {
            holder.setOutFormula(index, formula.toString());
        }
        // Inbound rows add to the totals and may reset the unit cost to zero in
        // zeroInClearUnitCost; other rows subtract.
        if ("0".equals(row.getQueuetype())) {
            sumToTotal(row);
            zeroInClearUnitCost(row, domainInfo);
        } else {
            substractToTotal(row);
        }

        formula.setLength(0);
        currentTotalCost = domainInfo.getCurrentTotalCost();
        currentTotalQty = domainInfo.getCurrentTotalQty();
        BigDecimal newUnitCost =
                currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                        : currentTotalCost.divide(currentTotalQty, 10,
                                RoundingMode.HALF_UP);
        boolean isCalbycostelement = row.isCalbycostelement();
        // Accounts calculated by element accept a zero closing quantity, others need it positive,
        // and the new unit cost must not be negative. Example: with a non-element account, an
        // outbound row that empties the stock leaves the unit cost as it was; with an element
        // account the zero quantity gives a new unit cost of 0, which is stored.
        if (((isCalbycostelement
                && currentTotalQty.compareTo(BigDecimal.ZERO) >= 0)
                || (!isCalbycostelement
                        && currentTotalQty.compareTo(BigDecimal.ZERO) > 0))
                && newUnitCost.compareTo(BigDecimal.ZERO) >= 0) {
            domainInfo.setCurrentUnitCost(newUnitCost);
        }

        formula.append(
        		toBigDecimalString(
        				currentTotalQty.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
        
        formula.append('*');
        formula.append(
        		toBigDecimalString(
        				newUnitCost.setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
        
        formula.append('=');
        formula.append(
        		toBigDecimalString(
        				currentTotalCost.setScale(domainInfo.getAmtPrecision(), RoundingMode.HALF_UP)));
        holder.appendBalanceFormula(index, formula.toString());
        for (Map.Entry<Long, Integer> entry : subIndexMap
                .entrySet()) {
            formula.setLength(0);
            BigDecimal elementTotalCost =
                    domainInfo.getCurrentTotalElementCostMap().get(entry.getKey());
            BigDecimal elementUnitCost =
                    currentTotalQty.compareTo(BigDecimal.ZERO) == 0
                            ? BigDecimal.ZERO
                            : elementTotalCost.divide(currentTotalQty, 10,
                                    RoundingMode.HALF_UP);
            if (((isCalbycostelement
                    && currentTotalQty.compareTo(BigDecimal.ZERO) >= 0)
                    || (!isCalbycostelement
                            && currentTotalQty.compareTo(BigDecimal.ZERO) > 0))
                    && newUnitCost.compareTo(BigDecimal.ZERO) >= 0) {
                domainInfo.getCurrentElementUnitCost().put(entry.getKey(),
                        elementUnitCost);
            }
            formula.append(
            		toBigDecimalString(
            				currentTotalQty.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            formula.append(
            		toBigDecimalString(
            				elementUnitCost.setScale(domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
           
            formula.append('=');
            formula.append(
            		toBigDecimalString(elementTotalCost.setScale(row.getAmtprecision(),
            				RoundingMode.HALF_UP)));
            holder.appendBalanceFormula(entry.getValue(), formula.toString());
        }
        
        // An adjustment row that has an out adjustment amount recorded for its entry skips
        // end-of-domain handling.
        boolean hasPerCostAdjust = "2".equals(row.getRowtype()) 
                && domainInfo.getOutAdjustCostMap().containsKey(row.getEntryId());
        // 成本域末行才处理负单价、负库存、小计出现负值
        if(!hasPerCostAdjust && isLastRowForDomain(row)) {
            // dealSpCondition runs when this row's entry id is the one doCalculate recorded last
            // for its domain.
            dealSpCondition(row);
        }
        
        // 负库存转正库存，生成调整单
        if (domainInfo.isNeg2pos()) {
            // neg2pos was set in this call by sumToTotal or substractToTotal when quantity went
            // from below zero to above it. The adjustment resets each element total to the row's
            // element unit cost times the new quantity. Example: unit 3, quantity 5, element total
            // 20: expected 15, adjustment 5 with call type B, which subtracts it and leaves 15.
            DynamicObject billType = (DynamicObject) ctx.getParamCache()
                    .getParamValue(domainInfo.getCalOrgId(), "costsumbilltype");
            CostAdjustInfo neg2PosAdjust = createCostAdjustInfo(row, 
            		"B", "N", billType, domainInfo);
            boolean notZeroAmt = false;
            for (Map.Entry<Long, CostSubElement> elementEntry : elementMap
                    .entrySet()) {
                Long elementId = elementEntry.getKey();
                // A missing unit cost map or element counts as unit cost zero, so that element's
                // total is adjusted down to zero.
                BigDecimal elementUnitCost = row.getElementUnitCostMap() !=null?
                        row.getElementUnitCostMap().get(elementId):null;
                elementUnitCost = elementUnitCost == null ? BigDecimal.ZERO : elementUnitCost;
                BigDecimal expectCost = elementUnitCost.multiply(currentTotalQty)
                        .setScale(row.getAmtprecision(), RoundingMode.HALF_UP);
                BigDecimal curElementCost = domainInfo.getCurrentTotalElementCostMap().get(elementId);
                BigDecimal adjustAmt = curElementCost.subtract(expectCost);
                neg2PosAdjust.setAdjustCost(elementEntry.getValue(), adjustAmt);
                notZeroAmt = notZeroAmt || (adjustAmt.compareTo(BigDecimal.ZERO) != 0);
            }
            if (notZeroAmt) {
                joinCalculate(neg2PosAdjust, domainInfo);
            } else {
                // With nothing to adjust the info stays registered by createCostAdjustInfo but is
                // flagged as an empty entry.
                neg2PosAdjust.setEmptyEntry(true);
            }
        	// Cleared so the adjustment is booked only once per crossing.
        	domainInfo.setNeg2pos(false);
        }
    }

    /**
     * Runs on the last row of a domain. Two independent cases are handled: a zero quantity with
     * non-zero cost, and a quantity and cost of opposite signs when the CALINTIME_DEAL_NEG_PRICE
     * parameter is on.
     */
    private void dealSpCondition(LocalRow row) {
        CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());
        ParamCache param = ctx.getParamCache();
        String creatediffbilltype =
                (String) param.getParamValue(
                        domainInfo.getCalOrgId(), "creatediffbilltype");
        // An empty creatediffbilltype defaults to diffadjust; only the value no disables the first
        // case.
        if (StringUtils.isEmpty(creatediffbilltype)) {
            creatediffbilltype = "diffadjust";
        }
        CostAdjustInfo adjustInfo = null;
        
        BigDecimal currentTotalQty = domainInfo.getCurrentTotalQty();
        BigDecimal currentTotalCost = domainInfo.getCurrentTotalCost();
        // 数量为0但成本不为0，成本域末行生成调整单处理
        if (currentTotalQty.compareTo(BigDecimal.ZERO) == 0
                && currentTotalCost.compareTo(BigDecimal.ZERO) != 0
                && !"no".equals(creatediffbilltype)) {
            // Zero quantity with leftover cost: an out (B) adjustment of each element's full total
            // brings every total to zero. Example: quantity 0 and cost 0.03 give an adjustment of
            // 0.03 and a closing cost of 0.
            DynamicObject billType =
                    (DynamicObject) ctx.getParamCache().getParamValue(
                            domainInfo.getCalOrgId(), 
                            "costsumbilltype");
            DynamicObject costAdjustOutBillType = billType;
            adjustInfo = createCostAdjustInfo(row, "B", "N", costAdjustOutBillType, domainInfo);
            for (Map.Entry<Long, BigDecimal> entry : domainInfo
                    .getCurrentTotalElementCostMap().entrySet()) {
                BigDecimal totalCost = entry.getValue();
                Long elementId = entry.getKey();
                adjustInfo.setAdjustCost(elementMap.get(elementId),
                        totalCost);
            }
            joinCalculate(adjustInfo, domainInfo);
        }

        Boolean dealNegPrice = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CALINTIME_DEAL_NEG_PRICE); 
        // A signum product below zero means one value is negative and the other positive; a zero
        // on either side skips this case.
        if(dealNegPrice && (currentTotalQty.signum() * currentTotalCost.signum()) < 0) {
            // Looks up a price with constant H; for each element the new cost is quantity times
            // the looked-up price when there is one, or else times the domain's element unit cost.
            // The adjustment is old minus new, booked as B, so the total ends at the new cost.
            // Example: quantity -2, cost 6, price 4: new cost -8, adjustment 14, closing cost -8.
            CostPriceResultInfo result = getCostPrice(row.getHeadid(),
                    row.getEntryId(), row.getRowtype(), "H");

            // This bill type is read without a calc org, unlike costsumbilltype in the first case.
            DynamicObject costAdjustOutBillType = (DynamicObject)ctx.getParamCache().getParamValue("costAdjustOutBillType");
            adjustInfo = createCostAdjustInfo(row, "B", "N", costAdjustOutBillType, domainInfo);
            
            BigDecimal totalQty = domainInfo.getCurrentTotalQty();
            int atmPrecision = domainInfo.getAmtPrecision();
            boolean isAllZeroAmt = true;
            for (Map.Entry<Long, BigDecimal> entry : domainInfo
                    .getCurrentTotalElementCostMap().entrySet()) {
                
                BigDecimal totalCost = entry.getValue();
                Long elementId = entry.getKey();
                BigDecimal newCost = BigDecimal.ZERO;
                if (result != null && result.isSuccess()
                        && result.getCostSubElementUnitcostMap() != null && result
                                .getCostSubElementUnitcostMap().get(elementId) != null) {
                    joinCalRpt(ResManager.loadKDString(
                            "负单价取价结果",
                            "MovedAvgIntimeAT_0", "fi-calx-algox",
                            new Object[0]),
                            result, domainInfo, row);

                    BigDecimal price =
                            result.getCostSubElementUnitcostMap().get(elementId);
                    newCost =
                            totalQty.multiply(price).setScale(atmPrecision, 4);

                    logger.info("checkRecentCost_negprice:newPrice:" + price
                            + ",balQty:" + totalQty
                            + ",oldCost:" + totalCost);
                } else {
                    // The domain's element unit cost map must hold every element of the total map
                    // here.
                    newCost = totalQty.multiply(domainInfo.getCurrentElementUnitCost().get(elementId))
                            .setScale(atmPrecision, 4);
                }
                BigDecimal adjustAmt = newCost.subtract(totalCost).negate();
                if (adjustAmt.compareTo(BigDecimal.ZERO) != 0) {
                    adjustInfo.setAdjustCost(elementMap.get(elementId),
                            adjustAmt);
                    isAllZeroAmt = false;
                }
            }
            
            // When no element needs a change, the adjustment registered by createCostAdjustInfo is
            // taken out of the map again and nothing is reported.
            if(isAllZeroAmt) {
                // 全部都是0，就直接去除该调整单
                domainInfo.getAdjustInfoMap().remove(adjustInfo.getCostAdjustEntryId());
                return;
            }
            joinCalculate(adjustInfo, domainInfo);
        }
    }

    /**
     * 减少核算成本
     * 
     * @param row
     */
    protected void substractToTotal(LocalRow row) {
        // Subtracts a row from the totals. baseqty is already signed, so a row with signnum -1
        // raises the quantity. neg2pos is set when quantity goes from below zero to above it.
        // Example: quantity -3 minus baseqty -5 gives 2, so neg2pos is true. Total cost is rounded
        // to the row's amount precision; element totals are only stripped of trailing zeros.
        CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());
        
        // 出库数量
        BigDecimal beforeQty = domainInfo.getCurrentTotalQty();
        BigDecimal afterQty = beforeQty.subtract(row.getBaseqty());
        domainInfo.setNeg2pos(
        		beforeQty.compareTo(BigDecimal.ZERO) < 0 && afterQty.compareTo(BigDecimal.ZERO) > 0);
        domainInfo.setCurrentTotalQty(afterQty.stripTrailingZeros());
       
        domainInfo.setCurrentTotalCost(domainInfo.getCurrentTotalCost()
                .subtract(row.getActualCost())
                .setScale(row.getAmtprecision(), RoundingMode.HALF_UP));
        for (Long elementId : elementMap.keySet()) {
            BigDecimal elementTotalCost =
                    domainInfo.getCurrentTotalElementCostMap().get(elementId);
            BigDecimal rowElementCost = row.getCost(elementId);
            elementTotalCost = elementTotalCost.subtract(rowElementCost);
            domainInfo.getCurrentTotalElementCostMap().put(elementId,
                    elementTotalCost.stripTrailingZeros());
        }
    }

    /**
     * 累加核算成本
     * 
     * @param row
     */
    protected void sumToTotal(LocalRow row) {
        // Adds a row to the totals with the same neg2pos rule as substractToTotal. Example:
        // quantity -3 plus an inbound 5 gives 2 and sets neg2pos.
        CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());

        BigDecimal beforeQty = domainInfo.getCurrentTotalQty();
        BigDecimal afterQty = beforeQty.add(row.getBaseqty());
        domainInfo.setNeg2pos(
        		beforeQty.compareTo(BigDecimal.ZERO) < 0 && afterQty.compareTo(BigDecimal.ZERO) > 0);
        domainInfo.setCurrentTotalQty(afterQty.stripTrailingZeros());

        domainInfo.setCurrentTotalCost(domainInfo.getCurrentTotalCost()
                .add(row.getActualCost())
                .setScale(row.getAmtprecision(), RoundingMode.HALF_UP));
        for (Long elementId : elementMap.keySet()) {
            BigDecimal elementTotalCost =
                    domainInfo.getCurrentTotalElementCostMap().get(elementId);
            BigDecimal rowElementCost = row.getCost(elementId);
            elementTotalCost = elementTotalCost.add(rowElementCost);
            domainInfo.getCurrentTotalElementCostMap().put(elementId,
                    elementTotalCost.stripTrailingZeros());
        }
    }

    /**
     * 记录取价信息到报告
     * 
     * @param priceInfo
     * @param domainInfo
     * @param row
     */
    private void joinCalRpt(String description, CostPriceResultInfo priceInfo,
            CostDomainDataInfo domainInfo, LocalRow row) {
        // Adds a report line for a price lookup. A failed result marks hasPriceFailed, which
        // getEndErrorMsg turns into a closing error, and shows the error message; a successful one
        // shows the total unit price and one sub-line per element, and stamps the row with the
        // price source as its source bill number and the price lookup as its source type.
        if (!priceInfo.isSuccess()) {
            domainInfo.setHasPriceFailed(true);
        }
        CalOutRptHolder holder = domainInfo.getHolder();
        int index = holder.createNewEntry();
        // The label reads description（source price name plus source bill number）, in full-width
        // brackets.
        description = description + '（' + priceInfo.getSrcPriceName()
                + priceInfo.getSrcBillno() + '）';
        holder.setBillType(index, description);
        if (!priceInfo.isSuccess()) {
            holder.setInFormula(index, priceInfo.getErrMsg());
        } else {
            holder.setInFormula(index, toBigDecimalString(priceInfo.getTotalUnitCost().setScale(
                    domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
            row.setSrcbillno(priceInfo.getSrcPriceName() + priceInfo.getSrcBillno());
            row.setCostpriceSourceType(
            		CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
            for (Map.Entry<Long, BigDecimal> priceEntry : priceInfo
                    .getCostSubElementUnitcostMap().entrySet()) {
                int subIndex = holder.createNewSubEntry(index,
                        elementMap.get(priceEntry.getKey())
                                .getName());
                holder.setInFormula(subIndex,
                        priceInfo.getSrcPriceName() + ':'
                                + toBigDecimalString(priceEntry.getValue().setScale(
                                        domainInfo.getPricePrecision(), RoundingMode.HALF_UP)));
            }
        }
    }

    /**
     * 出库
     * 
     * @param row
     */
    private void calOutQueueCost(LocalRow row) {
        // Outbound costing. Adjustments, cost-determined rows and destination bills are handled
        // first and return early. Other rows may get a price lookup when stock and unit cost are
        // both zero, when stock is negative, or when the unit cost is negative, and otherwise take
        // the domain's current element unit costs.
        CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());

        if ("2".equals(row.getRowtype())) {
            // 调整单直接按照成本累加计算
            joinCalculate(row, null, null);
            return;
        }

        // A cost-determined row keeps its cost; a destination bill not yet group-costed is parked
        // for beforeEndCalculated, otherwise the row is reported and, for destination bills, its
        // group adjustment added.
        if (row.isCostDetermined()) {
            // 成本已确定，这里只做累加
            if (2 == runningMode) {
                // In running mode 2 the source type is restored from the last entry of
                // costpricesource.
                row.setCostpriceSourceType(
                        CostPriceSourceTypeEnum.getLastByCostPriceSource(
                                row.getCostpricesource()));
            }
            if (row.isDestBill() && !row.isGroupCostCalculated()) {
                domainInfo.getTempInGroupRow().add(row);
            } else {
                joinCalculate(row, null, null);
                if (row.isDestBill()) {
                    joinCalculate(addGroupBillCostAdjustInfo(row), domainInfo);
                }
            }
            return;
        }

        // Destination bills with group cost take the allocated cost, queue their update and book
        // their group adjustment; those without are parked until period end.
        if (row.isDestBill()) {
            // 已归集则按分摊成本计算，否则暂存到期末处理
            if (row.isGroupCostCalculated()) {
                CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row,
                        ctx.enableCoverdesigoutcost());
                joinCalculate(row, null, null);
                addCostUpdateInfo(row);
                CostAdjustInfo costAdjustInfo = addGroupBillCostAdjustInfo(row);
                if (costAdjustInfo != null) {
                    joinCalculate(costAdjustInfo, domainInfo);
                }
            } else {
                domainInfo.getTempInGroupRow().add(row);
            }
            return;
        }

        BigDecimal qty = row.getBaseqty();
        BigDecimal currentTotalQty = domainInfo.getCurrentTotalQty();
         
        // 当前单价和结存数量均为0
        if (domainInfo.getCurrentUnitCost()
                .compareTo(BigDecimal.ZERO) == 0
                && currentTotalQty.compareTo(BigDecimal.ZERO) == 0) {
            // 出库零单价取价
            if(!row.isInvTxZeroCost()
                    && (!domainInfo.isBeginAmtAllZero() 
                        || !domainInfo.isInBillAllAmtZero()
                        || (domainInfo.getBeginPrice() == 0 && domainInfo.isBeginQtyAllZero()))) {
                // Zero unit cost and zero stock: a price is looked up with constant E unless the
                // row is a zero-cost transaction, and only when opening or inbound amounts were
                // not all zero, or the opening price was zero with all opening quantities zero. A
                // successful result costs the row and ends here; a failure flags curUnitCostZero
                // and the row goes on to the checks below.
                CostPriceResultInfo priceInfo = getCostPrice(row.getHeadid(),
                    row.getEntryId(), row.getRowtype(), "E");
                if (priceInfo != null && priceInfo.isSuccess()) {
                    joinCalRpt(ResManager.loadKDString(
                    		"零单价取价结果", "WeightedAvgAT_5",
                    			"fi-calx-algox", new Object[0]),
                        		priceInfo, domainInfo, row);

                    joinCalculate(row, null, priceInfo);
                    // Marked group-cost calculated once it has been costed from the price.
                    row.setGroupCostCalculated(true);
                    addCostUpdateInfo(row);
                    return;
                } else {
                    domainInfo.setCurUnitCostZero(true);
                }
            }
        }

        // 负库存处理
        if (currentTotalQty.compareTo(BigDecimal.ZERO) < 0) {
            // Negative stock: the price looked up with constant M is cached per domain until the
            // next IN row. Any non-null result ends this row here, reported through joinCalRpt;
            // joinCalculate applies it only when it succeeded, and a failed one flags
            // hasPriceFailed.
            CostPriceResultInfo priceInfo = domainIdNegQtyPriceResultMap.get(
            		row.getCostDomainId());
            if (priceInfo == null) {
                priceInfo = getCostPrice(row.getHeadid(), row.getEntryId(),
                        row.getRowtype(), "M");
                domainIdNegQtyPriceResultMap.put(row.getCostDomainId(),
                        priceInfo);
            }
            if (priceInfo != null) {
                joinCalRpt(ResManager.loadKDString(
                		"结存负库存取价结果", "MoveAddAccountTypeFunction_0",
                			"fi-calx-algox", new Object[0]),
                    	priceInfo, domainInfo, row);

                joinCalculate(row, null, priceInfo);
                row.setGroupCostCalculated(true);
                addCostUpdateInfo(row);
                return;
            }
        }

        if (domainInfo.getCurrentUnitCost()
                .compareTo(BigDecimal.ZERO) < 0) {
            // Negative unit cost: a price is looked up with constant H and an out adjustment moves
            // each element's balance to the new price before the row is costed. Example: quantity
            // 4, element unit -1, new unit 2: adjustment (-1-2)*4 = -12, subtracted from -4,
            // leaving 8, which is 4 times 2.
            CostPriceResultInfo priceInfo = getCostPrice(row.getHeadid(),
                    row.getEntryId(), row.getRowtype(), "H");
            if (priceInfo != null) {
                joinCalRpt(ResManager.loadKDString(
                		"负单价取价结果", "MovedAvgIntimeAT_0",
                			"fi-calx-algox", new Object[0]),
                		priceInfo, domainInfo, row);

                DynamicObject billType =
                        (DynamicObject) ctx.getParamCache().getParamValue(domainInfo.getCalOrgId(),
                        		"costsumbilltype");
                DynamicObject costAdjustOutBillType = billType;
                CostAdjustInfo adjustInfo =
                        createCostAdjustInfo(row, "B", "N", costAdjustOutBillType, domainInfo);
                for (Map.Entry<Long, BigDecimal> priceEntry : priceInfo
                        .getCostSubElementUnitcostMap().entrySet()) {
                    Long elementId = priceEntry.getKey();
                    BigDecimal newUnitCost =
                            priceEntry.getValue();
                    BigDecimal adjustUnitCost =
                            domainInfo.getCurrentElementUnitCost().get(elementId)
                                    .subtract(newUnitCost);
                    adjustInfo.setAdjustCost(
                            elementMap.get(elementId),
                            adjustUnitCost.multiply(currentTotalQty).setScale(
                                    row.getAmtprecision(), RoundingMode.HALF_UP));
                }
                // joinCalculate also moves the domain unit cost to the new price when quantity is
                // positive and the result is not negative.
                joinCalculate(adjustInfo, domainInfo);
            }
        }

        boolean designatedcost = row.isDesignatedcost();
        boolean coverdesigoutcost = ctx.enableCoverdesigoutcost();
        // Rows with a designated cost keep it unless coverdesigoutcost is on; others take the
        // domain's element unit costs.
        if (!designatedcost || (designatedcost && coverdesigoutcost
        )) {
            for (Map.Entry<Long, BigDecimal> entry : domainInfo
                    .getCurrentElementUnitCost().entrySet()) {
                Long elementId = entry.getKey();
                BigDecimal totalCost =
                        domainInfo.getCurrentTotalElementCostMap().get(elementId);
                BigDecimal unitCost = entry.getValue();
                row.setDirectUnitCost(entry.getKey(), unitCost);
                // When the row takes exactly the whole stock and the total cost has the quantity's
                // sign, it takes each element's remaining total rather than unit times quantity,
                // so each element total drops to exactly zero.
                if (qty.compareTo(currentTotalQty) == 0
                        && domainInfo.getCurrentTotalCost()
                                .signum() * qty.signum() > 0) {
                    row.setDirectCost(entry.getKey(), totalCost);
                } else {
                    row.setDirectCost(elementId,
                            unitCost.multiply(qty).setScale(
                                    domainInfo.getAmtPrecision(),
                                    RoundingMode.HALF_UP));
                }
            }
        }

        // Direct costs are folded into the actual cost before the row is reported and its update
        // queued.
        row.refreshDirectActualCostByElement();
        joinCalculate(row, null, null);
        row.setGroupCostCalculated(true);
        addCostUpdateInfo(row);
    }

    /**
     * 按行类型从成本记录或成本调整分录取价
     */
    protected final CostPriceResultInfo getCostPrice(Long rowHeadId,
            Long rowEntryId, String rowType, String priceConstant) {

        // Rowtype 1 is priced from cost records and 2 from cost adjustments, with the context's
        // zero-price, negative-price, negative-quantity and negative-balance switches; any other
        // rowtype returns null.
        CostPriceResultInfo result = null;
        if ("1".equals(rowType)) {
            result = ctx.getPriceHelper().getPriceFromEntryId(
                    "cal_costrecord_subentity", rowHeadId,
                    rowEntryId, priceConstant, ctx.enableZeroPrice(),
                    ctx.enableAvgNegPrice(), ctx.enableNegQtyPrice(),
                    ctx.enableBalanceNeg());
        } else if ("2".equals(rowType)) {
            result = ctx.getPriceHelper().getPriceFromEntryId(
                    "cal_costadjust_subentity", rowHeadId,
                    rowEntryId, priceConstant, ctx.enableZeroPrice(),
                    ctx.enableAvgNegPrice(), ctx.enableNegQtyPrice(),
                    ctx.enableBalanceNeg());
        }
        return result;
    }

    /**
     * 创建成本调整信息并登记到成本域
     * 
     * @param row
     * @param callBillType
     * @param createType
     * @param costAdjustOutBillType
     * @param domainInfo
     * @return
     */
    protected CostAdjustInfo createCostAdjustInfo(LocalRow row,
            String callBillType, String createType,
            DynamicObject costAdjustOutBillType, CostDomainDataInfo domainInfo) {
        // Builds an adjustment info from a cost record or an adjustment entry and registers it in
        // the domain's adjustInfoMap under its adjustment entry id, so a second info with the same
        // id replaces the first. Rowtypes other than 1 and 2 give null and register nothing.
        CostAdjustInfo info = null;
        if ("1".equals(row.getRowtype())) {
            // The bill-type flag is set only for OUT records that are neither destination nor
            // source bills and only for create type N.
            boolean isBillTypeToCostAdjust =
                    "OUT".equals(row.getCalbilltype())
                            && !row.isDestBill() && !row.isSrcBill()
                            && "N".equals(createType);
            info = CostAdjustInfo.createCostAdjustByRecord(row.getHeadid(),
                    row.getEntryId(), callBillType, createType,
                    costAdjustOutBillType, isBillTypeToCostAdjust);

        } else if ("2".equals(row.getRowtype())) {
            info = CostAdjustInfo.createCostAdjustByAdjust(row.getHeadid(),
                    row.getEntryId(), callBillType, createType,
                    costAdjustOutBillType);
        }
        if (info != null) {
            domainInfo.getAdjustInfoMap().put(info.getCostAdjustEntryId(), info);
        }
        return info;
    }
    /**
     * 调整前期出库单据的成本
     * 
     * @param row
     */
    protected final Set<CostAdjustInfo> addPrevCostBillCostAdjustInfo(LocalRow row, CostDomainDataInfo domainInfo) {
        // Returns null when there is nothing to adjust, or a set of adjustments that pass a
        // recorded out adjustment amount back to this entry. With a retro-active rule and retro
        // data for the entry, the amount is split over the retro infos; otherwise
        // createPrevCostAdjustInfo makes a single adjustment.
        Set<CostAdjustInfo> adjustInfoSet = new HashSet<>(16);
        Map<Long, BigDecimal> outAdjustCostMap = domainInfo.getOutAdjustCostMap();
        // 是否存在调整追溯规则
        if (domainInfo.isCalRetroactiveRule()) {
            Map<Long, List<CalRetroActiveInfo>> entryIdCalSessionSetCalRetroMap =
                    domainInfo.getEntryIdCalSessionSetCalRetroMap();
            if (entryIdCalSessionSetCalRetroMap != null
                    && entryIdCalSessionSetCalRetroMap.containsKey(
                    				row.getEntryId())) {
                // Nothing is adjusted when no amount is recorded, the amount is zero or the row's
                // own cost is zero; the last check also keeps the share division from dividing by
                // zero.
                if ( !outAdjustCostMap.containsKey(row.getEntryId()) ) {
                    return null;
                } else {
                    BigDecimal outAdjustCost = outAdjustCostMap.get(row.getEntryId());
                    if (outAdjustCost.compareTo(BigDecimal.ZERO) == 0) {
                        return null;
                    }
                    if (row.getActualCost().compareTo(BigDecimal.ZERO) == 0) {
                        return null;
                    }
                    Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
                    List<CalRetroActiveInfo> calRetroActiveInfos =
                            entryIdCalSessionSetCalRetroMap.get(row.getEntryId());
                    if (calRetroActiveInfos != null && !calRetroActiveInfos.isEmpty()) {
                        // A single retro info takes the whole amount.
                        if (calRetroActiveInfos.size() == 1) {
                            CalRetroActiveInfo result = calRetroActiveInfos.get(0);
                            createCalRetroActiveCostAdjustInfo(row, adjustInfoSet, elementCostMap, result, outAdjustCost, domainInfo);
                        } else { // 多条时按比例分摊，最后一条用总金额减前面
                            // With several retro infos, each but the last gets amount times its
                            // ratio at the row's amount precision and the last gets what is left,
                            // so the parts add up to the amount. Example: amount 10.01, ratios 0.3
                            // and 0.7: first 3.00, last 7.01.
                            BigDecimal totalCost = BigDecimal.ZERO;
                            for (int i = 0; i < calRetroActiveInfos.size(); i++) {
                                if (i == calRetroActiveInfos.size() - 1) { // 最后一条用总金额减前面
                                    CalRetroActiveInfo result = calRetroActiveInfos.get(i);
                                    BigDecimal diffCost = outAdjustCost.subtract(totalCost);
                                    if (null != diffCost && diffCost.compareTo(BigDecimal.ZERO) != 0) {
                                        createCalRetroActiveCostAdjustInfo(row, adjustInfoSet, elementCostMap, result, diffCost, domainInfo);
                                    }
                                } else {
                                    CalRetroActiveInfo result = calRetroActiveInfos.get(i);
                                    BigDecimal ratio = result.getRatio();
                                    // BigDecimal.ROUND_HALF_UP is the int form of
                                    // RoundingMode.HALF_UP.
                                    BigDecimal diffCost =
                                            outAdjustCost.multiply(ratio).setScale(row.getAmtprecision(),
                                                    BigDecimal.ROUND_HALF_UP);
                                    totalCost = totalCost.add(diffCost);
                                    if (null != diffCost && diffCost.compareTo(BigDecimal.ZERO) != 0) {
                                        createCalRetroActiveCostAdjustInfo(row, adjustInfoSet, elementCostMap, result, diffCost, domainInfo);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (createPrevCostAdjustInfo(row, adjustInfoSet, outAdjustCostMap, domainInfo)) {
                    return null;
                }
            }
        } else {
            if (createPrevCostAdjustInfo(row, adjustInfoSet, outAdjustCostMap, domainInfo)) {
                return null;
            }
        }
        return adjustInfoSet;
    }

    /**
     * @param row
     * @param adjustInfoSet
     * @param elementCostMap
     * @param result
     * @param outAdjustCost
     */
    private void createCalRetroActiveCostAdjustInfo(LocalRow row, Set<CostAdjustInfo> adjustInfoSet,
            Map<Long, BigDecimal> elementCostMap, CalRetroActiveInfo result, BigDecimal outAdjustCost, CostDomainDataInfo domainInfo) {
        // Splits an adjustment amount across elements in proportion to each element's share of the
        // row's actual cost, dividing at scale 10 before rounding to amount precision. Example:
        // row cost 10 with element costs 4 and 6 and an amount of 5 gives 2.00 and 3.00. The
        // adjustment is built from the retro info with create type V and registered here rather
        // than through createCostAdjustInfo.
        BigDecimal oldAdjustCost = row.getActualCost(); // 之前成本
        CostAdjustInfo adjustInfo = CostAdjustInfo.createCalRetroCostAdjustByAdjust(row.getHeadid(), row.getEntryId(), "B", "V", null,result);
        if (adjustInfo != null) {
            domainInfo.getAdjustInfoMap().put(adjustInfo.getCostAdjustEntryId(), adjustInfo);
        }
        for (Map.Entry<Long, BigDecimal> entry : elementCostMap.entrySet()) {
            BigDecimal oldSubCost = entry.getValue();// 该要素之前成本
            BigDecimal outSubCost = oldSubCost.divide(oldAdjustCost, 10, RoundingMode.HALF_UP)
                    .multiply(outAdjustCost).setScale(row.getAmtprecision(), RoundingMode.HALF_UP);
            if (adjustInfo != null) {
                adjustInfo.setAdjustCost(elementMap.get(entry.getKey()), outSubCost);
            }
        }
        adjustInfoSet.add(adjustInfo);
    }

    /**
     * Returns true when there is nothing to adjust (no recorded amount, a zero amount or a zero
     * row cost), which the caller turns into a null result; otherwise adds one adjustment split by
     * element share as in createCalRetroActiveCostAdjustInfo and returns false.
     */
    private boolean createPrevCostAdjustInfo(LocalRow row, Set<CostAdjustInfo> adjustInfoSet, Map<Long, BigDecimal> outAdjustCostMap, CostDomainDataInfo domainInfo) {
        if (!outAdjustCostMap.containsKey(row.getEntryId())) {
            return true;
        }
        BigDecimal outAdjustCost=outAdjustCostMap.get(row.getEntryId());
        if (outAdjustCost.compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }
        BigDecimal oldAdjustCost = row.getActualCost(); // 之前成本
        if (oldAdjustCost.compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }

        String callBillType = "B";
        // createCostAdjustInfo registers this adjustment in the domain's map with create type V
        // and no bill type.
        CostAdjustInfo adjustInfo = createCostAdjustInfo(row, callBillType,"V", null, domainInfo);

        Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
        for (Map.Entry<Long, BigDecimal> entry : elementCostMap.entrySet()) {
            BigDecimal oldSubCost = entry.getValue(); // 该要素之前成本
            BigDecimal outSubCost = oldSubCost.divide(oldAdjustCost, 10, RoundingMode.HALF_UP).multiply(outAdjustCost)
                    .setScale(row.getAmtprecision(), RoundingMode.HALF_UP);
            adjustInfo.setAdjustCost(elementMap.get(entry.getKey()), outSubCost);
        }

        adjustInfoSet.add(adjustInfo);
        return false;
    }

    /**
     * 添加月结归并的调整信息
     * 
     * @param row
     */
    protected final CostAdjustInfo addGroupBillCostAdjustInfo(LocalRow row) {
        // Builds the adjustment between a grouped row's allocated costs and its own costs; nothing
        // is built unless isGenGroupAdjBill holds. Inbound rows give call type A and others B.
        // Each difference is the absolute allocated amount minus the absolute row cost, times the
        // row's sign, and zero differences are skipped. Example: allocated 120, row cost 100, sign
        // 1 give 20.
        CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());

        if (!row.isGenGroupAdjBill()) {
            return null;
        }
        String callbilltype = null;
        if (row.getQueuetype().equals("0")) {
            callbilltype = "A";
        } else {
            callbilltype = "B";
        }
        CostAdjustInfo adjustInfo = null;
        BigDecimal totalAdjustAmt = BigDecimal.ZERO;
        // Amounts settled by invoice verification are skipped: for rows whose biz entity is in
        // purSet, the material part, and for rows in ominSet, the process part. With element
        // costing these are found by the element's type code, otherwise by the field name that
        // keys the amount.
        Set<Object> purSet = (Set<Object>)ctx.getParamCache().getParamValue("purBizEntityObjectSet");
        Set<Object> ominSet = (Set<Object>)ctx.getParamCache().getParamValue("ominBizEntityObjectSet");
        for (Map.Entry<Object, BigDecimal> entry : row.getGroupCostAmtMap()
                .entrySet()) {
            // 分摊金额
            BigDecimal adjustCost = BigDecimal.ZERO;
            if (row.isCalbycostelement()) {
                // With element costing the map is keyed by sub-element id, otherwise by cost field
                // name, so the key is cast accordingly.
                Long subElementId = (Long) entry.getKey();
                
                // 跳过采购/外协发票核销的金额
                if (purSet != null && purSet.contains(row.getBizEntityObject())
                        && row.isSubbillInvoiceverify() && ("001".equals(elementMap.get(subElementId) != null
                        ? elementMap.get(subElementId).getType() : ""))
                        || (ominSet != null && ominSet.contains(row.getBizEntityObject())
                                && row.isSubbillInvoiceverify() && ("005".equals(
                                        elementMap.get(subElementId) != null
                                                ? elementMap.get(subElementId).getType() : "")))) {
                    continue;
                }
                
                adjustCost = entry.getValue().abs()
                        .subtract(row.getCost((Long) entry.getKey()).abs());
            } else {
            	// 跳过采购/外协发票核销的金额
            	String entryField = (String) entry.getKey();
                if (purSet != null && purSet.contains(row.getBizEntityObject())
                        && row.isSubbillInvoiceverify()
                        && "materialcost".equals(entryField)
                        || (ominSet != null && ominSet.contains(row.getBizEntityObject())
                                && row.isSubbillInvoiceverify()
                                && "processcost".equals(entryField))) {
                    continue;
                }
                adjustCost = entry.getValue().abs()
                        .subtract(row.getCost((String) entry.getKey()).abs());
            }
            if (adjustCost.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // Created on the first non-zero difference only, so a row without differences returns
            // null.
            if (adjustInfo == null) {
                // 构造分摊调整信息
                adjustInfo = CostAdjustInfo
                        .createCostAdjustByRecord(row.getHeadid(),
                                row.getEntryId(), callbilltype, "F", null);
            }

            adjustCost = adjustCost.multiply(row.getSign());
            totalAdjustAmt = totalAdjustAmt.add(adjustCost);

            if (row.isCalbycostelement()) {
                adjustInfo.setAdjustCost(
                        elementMap.get((Long) entry.getKey()), adjustCost);
            }
        }
        if (adjustInfo != null) {
            // Without element costing the summed difference goes to the default material
            // sub-element. The info is registered directly in adjustInfoMap under its entry id.
            if (!row.isCalbycostelement()) {
                adjustInfo.setAdjustCost(
                        elementMap.get(DEFAULT_MATERIAL_SUBCOSTELEMENT),
                        totalAdjustAmt);
            }
            domainInfo.getAdjustInfoMap().put(adjustInfo.getCostAdjustEntryId(), adjustInfo);
        }
        return adjustInfo;
    }

    /**
     * 入队列
     * 
     * @param row
     */
    private void calInQueueCost(LocalRow row) {
        // Inbound costing. Adjustments are reported and then followed by any previous-cost
        // adjustments. Cost-determined rows and destination bills follow the same parking rule as
        // on the outbound side; other rows are reported with the cost they carry.
        CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());
        if ("2".equals(row.getRowtype())) {
            // 调整单直接按照成本累加计算
            joinCalculate(row, null, null);
            Set<CostAdjustInfo> prevCostBills = addPrevCostBillCostAdjustInfo(row, domainInfo);
            if (prevCostBills != null && prevCostBills.size() > 0) {
                for (CostAdjustInfo prevCostBill : prevCostBills) {
                    joinCalculate(prevCostBill, domainInfo);
                }
            }
        } else {
            if (row.isCostDetermined()) {
                // 已确定成本，直接累加计算或者加入暂存区
                if (2 == runningMode) {
                    row.setCostpriceSourceType(
                            CostPriceSourceTypeEnum.getLastByCostPriceSource(
                                    row.getCostpricesource()));
                }
                if (row.isDestBill() && !row.isGroupCostCalculated()) {
                    domainInfo.getTempInGroupRow().add(row);
                } else {
                    joinCalculate(row, null, null);
                    if (row.isDestBill()) {
                        joinCalculate(addGroupBillCostAdjustInfo(row), domainInfo);
                    }
                }

            } else {
                if (row.isDestBill()) {
                    // 已归集则按分摊的材料成本计算，否则暂存到期末处理
                    if (row.isGroupCostCalculated()) {
                        CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row,
                                ctx.enableCoverdesigoutcost());
                        joinCalculate(row, null, null);
                        addCostUpdateInfo(row);
                        CostAdjustInfo costAdjustInfo = addGroupBillCostAdjustInfo(row);
                        if (costAdjustInfo != null) {
                            joinCalculate(costAdjustInfo, domainInfo);
                        }
                    } else {
                        // A priced destination bill not yet group-costed is reported now and
                        // parked either way; on success its source becomes price lookup and its
                        // update is queued.
                        if (row.isPriced()) {
                            CostPriceResultInfo priceResult = row.getPriceResult();
                            if (priceResult.isSuccess()) {
                                row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION .getValue());
                                addCostUpdateInfo(row);
                                domainInfo.getTempInGroupRow().add(row);
                            } else {
                                // 需要执行归集后获取成本操作
                                domainInfo.getTempInGroupRow().add(row);
                            }
                            joinCalculate(row, null, null);
                        } else {
                            // 需要执行归集后获取成本操作
                            domainInfo.getTempInGroupRow().add(row);
                        }
                    }

                } else {
                    joinCalculate(row, null, null);
                }
            }
            // Group-costed destination bills and successfully priced rows queue their update
            // again; addCostUpdateInfo finds the array already stored under the entry id and
            // refreshes it instead of adding another.
            if ((row.isDestBill() && row.isGroupCostCalculated())
                    || (row.isPriced() && row.getPriceResult().isSuccess())) {
                addCostUpdateInfo(row);
            }
        }
    }

    /**
     * 累加更新服务器的更新信息
     * 
     * @param row
     */
    protected void addCostUpdateInfo(LocalRow row) {
        // Queues a row's cost for the cost table. A negative unit cost keeps the row out and lists
        // it in exceptionRow, which getEndErrorMsg reports as an error. Otherwise one update array
        // per entry id is created by ctx on first use, stamped in slot 35 with the report id,
        // tracked separately for destination bills and refreshed by ctx.setUpdateCost.
        CostDomainDataInfo domainInfo = domainMap.get(row.getCostDomainId());

        if (row.getUnitActualCost().compareTo(BigDecimal.ZERO) < 0) { // 负数成本的直接跳过
            domainInfo.getExceptionRow().add(row);
            return;
        }
        Object[] updateInfo =
                domainInfo.getToUpdatedRowMap().get(row.getEntryId());
        if (updateInfo == null) {
            updateInfo = ctx.createUpdateInfo(row);
            updateInfo[35] = domainInfo.getHolder()
                    .getCalRptID();
            domainInfo.getToUpdatedRowMap().put(row.getEntryId(), updateInfo);
        }

        updateInfo[35] = domainInfo.getHolder().getCalRptID();
        
        if (row.isDestBill()) {
        	domainInfo.getToUpdatedGroupRowMap().put(row.getEntryId(), updateInfo);
        }
        ctx.setUpdateCost(row, updateInfo);
    }

    /**
     * 创建当前明细记录
     * 
     * @param row
     */
    private LocalRow createCurrentRow(Row row) {
        // Turns one DataSet row into a LocalRow. Quantity and every cost are multiplied by
        // signnum, so one add and subtract path serves both directions. Example: baseqty 5 with
        // signnum -1 becomes -5.
        ParamCache param = ctx.getParamCache();
        
        Long costAccountId = row.getLong("costaccount");
        boolean calbycostelement = param.isCalByElement(costAccountId);
        
        LocalRow localRow =
                new LocalRow(calbycostelement, elementMap);
        localRow.setHeadid(row.getLong("id"));
        localRow.setEntyrId(row.getLong("entryid"));
        localRow.setCostaccountid(row.getLong("costaccount"));
        localRow.setLocalcurrencyid(row.getLong("localcurrency"));
        //计算精度，统一设置为10
        localRow.setPriceprecision(10);
        localRow.setAmtprecision(row.getInteger("amtprecision"));
        localRow.setQtyPrecision(row.getInteger("qtyprecision"));
        localRow.setRowtype(row.getString("rowtype"));

        BigDecimal signnum = BigDecimal.valueOf(row.getInteger("signnum"));
        localRow.setSignnum(signnum);
        // 乘以正负标志
        localRow.setBaseqty(row.getBigDecimal("baseqty").multiply(signnum));

        // The sign is the actual cost's sign times signnum for adjustments, and the signed
        // quantity's sign for cost records; addGroupBillCostAdjustInfo multiplies differences by
        // it.
        if ("2".equals(localRow.getRowtype())) {
            // 调整单的成本方向
            localRow.setSign(BigDecimal.valueOf(row.getBigDecimal("actualcost").signum()).multiply(signnum)); 
        } else if ("1".equals(localRow.getRowtype())) {
            // 初始化成本方向
            localRow.setSign(BigDecimal.valueOf(localRow.getBaseqty().signum()));
        }
        
        localRow.setQueuetype(row.getString("queuetype"));
        localRow.setCalbilltype(row.getString("calbilltype"));
        
        localRow.setBizbillid(row.getLong("bizbillid"));
        localRow.setBizbillentryid(row.getLong("bizbillentryid"));
        localRow.setBizTypeId(row.getLong("biztypeid"));
        localRow.setBilltypenum(row.getString("billtypenum"));
        
        String createtype = row.getString("createtype");
        localRow.setCreatetype(createtype);
        
        //如果是成本调整单
        String invbillnum = row.getString("invbillnum");
        // Adjustment rows with an inventory bill number carry it in their bill type label.
        if("2".equals(localRow.getRowtype())&& StringUtils.isNotEmpty(invbillnum)){
	        	String invMsg = String.format(ResManager.loadKDString(
					"（对应库存单据号：%1$s）",
					"CalculateOutCostPlugin_31", "fi-calx-algox",
					new Object[0]), invbillnum);
	        	localRow.setBilltype(
	        			row.getString("billtypename") + invMsg);
        }else{
	        localRow.setBilltype(row.getString("billtypename"));
        }
        localRow.setBillnumber(row.getString("billnumber"));
        localRow.setBizDate(row.getDate("bizdate"));
        localRow.setAuditTime(row.getDate("auditdate"));
        localRow.setPeriodid(row.getLong("periodid"));
        localRow.setBaseUnitId(row.getLong("baseunit"));
        localRow.setCostDomainId(row.getString("costdomainid"));
        localRow.setBizEntityObject(row.getString("bizentityobject"));
        localRow.setSubbillInvoiceverify(row.getBoolean("issubbillinvoiceverify"));
        // 乘以正负标志
        localRow.setMaterialcost(row.getBigDecimal("materialcost").multiply(signnum));
        localRow.setProcesscost(row.getBigDecimal("processcost").multiply(signnum));
        localRow.setFee(row.getBigDecimal("fee").multiply(signnum));
        // manufacturecost and resource may be null and then count as zero.
        BigDecimal manufacturecost = BigDecimal.ZERO;
        BigDecimal resource = BigDecimal.ZERO;
        if(row.getBigDecimal("manufacturecost") != null){
        	manufacturecost = row.getBigDecimal("manufacturecost");
        }
        if(row.getBigDecimal("resource") != null){
        	resource = row.getBigDecimal("resource");
        }
        // 乘以正负标志
        localRow.setManufacturecost(manufacturecost.multiply(signnum));
        localRow.setResource(resource.multiply(signnum));
        
        localRow.setEntrySeq(row.getInteger("entryseq"));
        boolean isVoucher = row.getBoolean("isvoucher");
        boolean isCalculated = row.getBoolean("iscalculated");
        boolean isrework = row.getBoolean("isrework");
        
        // A row's cost counts as determined when it has a voucher, was already calculated in
        // running mode 2, is rework with rework enabled, or when getCalGroupAcct holds for the
        // context.
        boolean isCalGroupAcctAndNotStd = ctx.getCalGroupAcct();
        localRow.setCostDetermined(isVoucher
                || (isCalculated && 2 == runningMode)
                || (isrework && ctx.enableRework()) || isCalGroupAcctAndNotStd);
        localRow.setVoucher(isVoucher);
        localRow.setInvTxZeroCost(row.getBoolean("invzerocost"));
        //是否存在赠品
        localRow.setPresent(row.getBoolean("ispresent"));

        //设置是否启用入库零成本策略
        localRow.setEnableInBillZeroCost(zeroInOutBizTypeIds.contains(
        		row.getLong("biztypeid")));
        localRow.setIsrework(isrework);

        // 乘以正负标志
        for (Long elementId : elementMap.keySet()) {
            // Each element cost is read from the column named by the element id; a missing value
            // counts as zero.
            BigDecimal elementCost = row.getBigDecimal(elementId.toString());
            if (elementCost == null) {
                elementCost = BigDecimal.ZERO;
            }
            localRow.setCost(elementId, elementCost.multiply(signnum));
        }
        
        // refreshActualCost must come after the element costs are set.
        localRow.refreshActualCost();

        localRow.setCostpricesource(row.getString("costpricesource"));
        localRow.setDesignatedcost(row.getBoolean("designatedcost"));

        localRow.setCalOrgId(row.getLong("calorg"));
        localRow.setCalParamValueStr(row.getString("calparamstr"));
        
        localRow.setInterSettlePrice(row.getBigDecimal("intersettleprice"));
        localRow.setLocalSettleAmount(row.getBigDecimal("localsettleamount"));
        // The profit flag is read per calc org from the shared parameter cache.
        localRow.setEnableProfit(commonInfo.getParamCache().isEnableProfit(localRow.getCalOrgId()));
        return localRow;
    }

    /**
     * 计算各成本域的当前单价，并加载调整追溯信息
     */
    protected void beforeCalculated() {
        
        // Sets each domain's starting unit cost and element unit costs from the loaded balances at
        // scale 10, zero when quantity is zero; example: quantity 4 and cost 10 give 2.5000000000.
        // Then, while the full DataSet is cached, reads each cost account's book type and
        // retro-active rule once into local caches and loads the domain's retro-active data from
        // its own rows.
        Map<Long, Long> accountBookTypeMap =
                new HashMap<>(16);
        Map<Long, Map<String, Map<String, Set<String>>>> costAccountRetroRuleCache =
                new HashMap<>(16);
        for (Map.Entry<String, CostDomainDataInfo> e : domainMap.entrySet()) {
            CostDomainDataInfo domainInfo = e.getValue();
            BigDecimal totalQty = domainInfo.getCurrentTotalQty();
            BigDecimal totalCost = domainInfo.getCurrentTotalCost();

            // 当前单价
            BigDecimal currentUnitCost = totalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : totalCost.divide(totalQty, 10, RoundingMode.HALF_UP);
            domainInfo.setCurrentUnitCost(currentUnitCost);

            // 要素的当前单价
            Map<Long, BigDecimal> currentElementUnitCost = new HashMap<>();
            for (Map.Entry<Long, BigDecimal> entry : domainInfo.getCurrentTotalElementCostMap().entrySet()) {
                currentElementUnitCost.put(entry.getKey(),
                		totalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : entry.getValue().divide(totalQty, 10, RoundingMode.HALF_UP));
            }
            domainInfo.setCurrentElementUnitCost(currentElementUnitCost);
            
            if (cachedFullDataSet != null) {
                Long costAccountId = domainInfo.getCostAccountId();
                Long calOrgId = domainInfo.getCalOrgId();
                if(!accountBookTypeMap.containsKey(costAccountId)) {
                    //获取账簿类型
                    QFilter filter = new QFilter("id", "=", costAccountId);
                    // Only accounts with status C and enable 1 yield a book type; without one the
                    // map gets no entry and null is passed on as the book type.
                    filter.and("status", "=", "C");
                    filter.and("enable", "=", "1");
                    DataSet costaccountDataSet =
                            QueryServiceHelper.queryDataSet(getClass().getName(),
                                "cal_bd_costaccount", "id,booktype", filter.toArray(), null);
                    for (Row account : costaccountDataSet) {
                        accountBookTypeMap.put(account.getLong("id"), account.getLong("booktype"));
                    }
                }
                
                if(!costAccountRetroRuleCache.containsKey(costAccountId)) {
                    //核算组织，成本账簿类型，对应的追溯规则
                    Map<String, Map<String, Set<String>>> retroActiveRuleMap = 
                            CalRetroActiveHelper.getRetroActiveRuleMap(calOrgId,
                                    accountBookTypeMap.get(costAccountId));
                    costAccountRetroRuleCache.put(costAccountId, retroActiveRuleMap);
                }
                
                Map<String, Map<String, Set<String>>> retroActiveRuleMap = 
                        costAccountRetroRuleCache.get(costAccountId);
                // A null or empty rule map means the domain has no retro-active rule.
                boolean isCalRetroactiveRule = retroActiveRuleMap == null ? false 
                        : !retroActiveRuleMap.isEmpty();
                domainInfo.setCalRetroactiveRule(isCalRetroactiveRule);
                // 按成本域处理调整追溯数据
                Map<Long, List<CalRetroActiveInfo>> entryIdCalRetroMap = new PrevCostAdjustHelper()
                        .dealRetroActiveAllDataSet(
                                cachedFullDataSet.copy()
                                        .filter("costdomainid = '" + e.getKey() + '\''),
                                calOrgId, costAccountId, domainInfo.getOutAdjustCostMap(),
                                domainInfo.getAmtPrecision(), isCalRetroactiveRule, retroActiveRuleMap,
                                accountBookTypeMap);
                // The retro data is keyed by entry id and read by addPrevCostBillCostAdjustInfo.
                domainInfo.setEntryIdCalSessionSetCalRetroMap(entryIdCalRetroMap);
            }
        }
    }

    /**
     * 核算没有归集和归并时的排序
     * 
     * @return
     */
    private String[] buildOrderByField() {
        // Sort keys for detail rows: with CALCMOVE_ORDER_MODEL A, by period, business date and
        // audit date; otherwise by period, audit date and header id. Both put queuetype descending
        // before entryid, so on equal earlier keys a queuetype 1 row comes before a 0 row, and
        // both end with grouptype descending.
        String orderModel =
                CalDbParamServiceHelper.getString(CalDbParamConstant.CALCMOVE_ORDER_MODEL, null);
        if ("A".equals(orderModel)) {
        	return new String[] {"periodsort", "bizdate", "auditdate", "queuetype desc",
                    "entryid", "grouptype desc"};
        } else {
        	return new String[] {"periodsort", "auditdate", "queuetype desc", "id",
                    "entryid", "grouptype desc"};
		}
    }

    /**
     * 增加期初信息
     */
    protected void addRptBeginData() {
        // Writes each domain's opening line from the loaded totals, with price at the calc price
        // precision, and records flags calOutQueueCost reads for the zero-price lookup: beginPrice
        // -1 for a negative opening price and 0 for a zero one, beginAmtAllZero cleared by any
        // non-zero price, beginQtyAllZero cleared by a non-zero quantity.
        for (Map.Entry<String, CostDomainDataInfo> e : domainMap.entrySet()) {
            CostDomainDataInfo domainInfo = e.getValue();
            CalOutRptHolder holder = domainInfo.getHolder();
            // 计算期初单价
            BigDecimal currentTotalQty = domainInfo.getCurrentTotalQty();
            BigDecimal currentTotalCost = domainInfo.getCurrentTotalCost();
            Map<Long, BigDecimal> currentTotalElementCost =
                    domainInfo.getCurrentTotalElementCostMap();
            int pricePrecision = domainInfo.getCalPricePrecision();
            int index = holder.createNewEntry();
            holder.setBillType(index, ResManager.loadKDString("期初余额", "AbstractAccountType_4", "fi-calx-algox", new Object[0]));
            StringBuilder formula = new StringBuilder();
            formula.append(
            		toBigDecimalString(currentTotalQty
            				.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            
            BigDecimal unitActualCost =
                    currentTotalQty.compareTo(BigDecimal.ZERO) == 0
                            ? BigDecimal.ZERO.setScale(pricePrecision)
                            : currentTotalCost.divide(currentTotalQty,
                                    pricePrecision, RoundingMode.HALF_UP);
            formula.append(toBigDecimalString(unitActualCost));
            formula.append('=');
            formula.append(
            		toBigDecimalString(currentTotalCost.setScale(domainInfo.getAmtPrecision(),
            				RoundingMode.HALF_UP)));
            holder.setBalanceFormula(index, formula.toString());

            // 记录期初单价及金额、数量是否全为0
            if (unitActualCost.compareTo(BigDecimal.ZERO) < 0) {
                domainInfo.setBeginPrice(-1);
                domainInfo.setBeginAmtAllZero(false);
            } else if(unitActualCost.compareTo(BigDecimal.ZERO) == 0) {
                domainInfo.setBeginPrice(0);
            } else {
                domainInfo.setBeginAmtAllZero(false);
            }
            
            if(currentTotalQty.compareTo(BigDecimal.ZERO) != 0) {
                domainInfo.setBeginQtyAllZero(false);
            }

            for (Map.Entry<Long, BigDecimal> entry : currentTotalElementCost
                    .entrySet()) {
                Long elementId = entry.getKey();
                BigDecimal elementBalance = entry.getValue();
                // Zero element balances get no sub-line.
                if (elementBalance.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                int subIndex = holder.createNewSubEntry(index,
                        elementMap.get(elementId).getName());
                formula.setLength(0);
                formula.append(
                		toBigDecimalString(currentTotalQty
                				.setScale(domainInfo.getQtyPrecision(), RoundingMode.HALF_UP)));
                formula.append('*');
                formula.append(
                		toBigDecimalString(currentTotalQty.compareTo(
                                BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                                        .setScale(pricePrecision)
                                : elementBalance.divide(currentTotalQty,
                                        pricePrecision, RoundingMode.HALF_UP)));
                formula.append('=');
                formula.append(
                		toBigDecimalString(elementBalance.setScale(domainInfo.getAmtPrecision(),
                				RoundingMode.HALF_UP)));
                holder.setBalanceFormula(subIndex, formula.toString());
            }
        }
    }

    /**
     * 处理期初数据
     * 
     * @param balanceData
     */
    private void dealBalanceData(DataSet balanceData) {
        // Adds each opening balance row into its domain's totals, counting rows that repeat a
        // balance id only once. The row's element columns are named by element id and added into
        // the element totals.
        Set<Long> balanceIdSet = new HashSet<>(16);
        while (balanceData.hasNext()) {
            Row row = balanceData.next();
            Long balanceId = row.getLong("id");
            if (balanceIdSet.contains(balanceId)) {
                continue;
            }
            balanceIdSet.add(balanceId);
            String costDomainId = row.getString("costdomainid");
            CostDomainDataInfo domainInfo = domainMap.get(costDomainId);
            // Empty-range domains also collect the balance row's divide basis value for the
            // report.
            if(domainInfo.isEmptyRange()) {
                domainInfo.getHolder().addDivideBasisValue(row.getString("divideBasisValue"));
            }
            BigDecimal actualcost = row.getBigDecimal("actualcost");
            BigDecimal qty = row.getBigDecimal("baseqty");
            Map<Long, BigDecimal> currentTotalElementCost =
                    domainInfo.getCurrentTotalElementCostMap();
            for (Long elementId : elementMap.keySet()) {
                BigDecimal elementBalance =
                        currentTotalElementCost.get(elementId);
                currentTotalElementCost.put(elementId, elementBalance
                        .add(row.getBigDecimal(elementId.toString())));
            }

            domainInfo.setCurrentTotalCost(
                    domainInfo.getCurrentTotalCost().add(actualcost));
            domainInfo.setCurrentTotalQty(
                    domainInfo.getCurrentTotalQty().add(qty));
        }
    }

    /**
     * 初始化成本要素
     * 
     * @param costaccountId
     */
    protected void initElementMap(Long costaccountId) {
        // Element costing uses the context's full element map; otherwise only the default material
        // sub-element, so every cost is carried in that one element.
        ParamCache param = ctx.getParamCache();
        boolean calbycostelement = param.isCalByElement(costaccountId);
        if (calbycostelement) {
            elementMap = ctx.getElementMap();
        } else {
            elementMap = new HashMap<>();
            elementMap.put(DEFAULT_MATERIAL_SUBCOSTELEMENT,
                    ctx.getElementMap().get(DEFAULT_MATERIAL_SUBCOSTELEMENT));
        }
    }

    /**
     * Rowtype that marks opening balance rows; subclasses may override it.
     */
    protected String getBalanceRowType() {
        return "0";
    }
    
    /**
     * After an inbound row with non-zero quantity and all element costs zero, resets the domain's
     * unit cost and element unit costs to zero. joinCalculate calls this right after sumToTotal
     * and before recomputing the unit cost, so the zeros stay only where that later guard does not
     * store new values.
     */
    private void zeroInClearUnitCost(LocalRow row, CostDomainDataInfo domainInfo) {
        boolean inQtyNotZero = row.getBaseqty().compareTo(BigDecimal.ZERO) != 0;
        Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
        boolean allEleCostIsZero = true;
        for(Map.Entry<Long, BigDecimal> entry : elementCostMap.entrySet()) {
            if(entry.getValue().compareTo(BigDecimal.ZERO) != 0) { 
                allEleCostIsZero = false;
                break;
            }
        }
        if(inQtyNotZero && allEleCostIsZero) {
            domainInfo.setCurrentUnitCost(BigDecimal.ZERO);
            for(Map.Entry<Long, BigDecimal> entry : domainInfo.getCurrentElementUnitCost().entrySet()) {
                entry.setValue(BigDecimal.ZERO);
            }
        }
    }
    
    // 已处理成本域的集合
    private Set<String> processedDomainIds = new HashSet<>();
    private String lastProcessedDomainId = null;
    // 成本域最后一条记录的映射
    private Map<String, Long> domainLastEntryIdMap = new HashMap<>(16);
    
    void markLastRowDomain(String domainId) {
        lastProcessedDomainId = domainId;
    }
    
    /**
     * True only when the row's entry id is the one doCalculate recorded last for its domain; a
     * null row or a domain with no recorded entry gives false.
     */
    private boolean isLastRowForDomain(LocalRow currentRow) {
        if (currentRow == null) {
            return false;
        }
        String domainId = currentRow.getCostDomainId();
        Long lastEntryId = domainLastEntryIdMap.get(domainId);
        return lastEntryId != null && lastEntryId.equals(currentRow.getEntryId());
    }
    
    /**
     * Plain notation without exponent; negatives are wrapped in parentheses with the minus kept,
     * so -1.50 prints as (-1.50).
     */
    protected String toBigDecimalString(BigDecimal bigdecimal) {
		String bgStr = bigdecimal.toPlainString();
		if (bigdecimal.signum() < 0) {
			bgStr = '(' + bgStr + ')';
		}
		return bgStr;
	}
    
    /**
     * 计算完月末归集成本后的一些后续处理
     * 
     * @param inGroupRows
     */
    protected Map<Long, String> afterCalcGroupCost(List<LocalRow> inGroupRows) {
    	// 获取计算组成本的插件列表
    	List<String> implClassList =
        		ctx.getCalGroupCostImplClasses();
    	// Runs the group-cost plugin chain from ctx over the rows and returns its result map; null
    	// or empty input returns null without running it. The first row's actual cost is logged
    	// before and after, with the elapsed time, so a change made by the chain shows in the log.
    	CalServiceHelper calServiceHelper = new CalServiceHelper();
    	if(inGroupRows == null || inGroupRows.size() < 1) {
    		return null;
    	}
    	BigDecimal actualCost = inGroupRows.get(0) == null ? BigDecimal.ZERO : inGroupRows.get(0).getActualCost();
    	Long entryid = inGroupRows.get(0) == null ? Long.valueOf(0L) : inGroupRows.get(0).getEntryId();
    	DiffAllocHelper.writeLog(logger,"AbstractAccountType_afterCalcGroupCost_billentryid:"+entryid+"_before_afterCalcGroupCost_actualcost:"+actualCost);
    	Long currtime = System.currentTimeMillis(); 
		// 获取月结分摊成本
		Map<Long, String> result = calServiceHelper.doBizChain(implClassList,
				inGroupRows);
		Long times = System.currentTimeMillis()-currtime;
		DiffAllocHelper.writeLog(logger,"AbstractAccountType_afterCalcGroupCost_time:"+times+"ms");
		actualCost = inGroupRows.get(0) == null ? BigDecimal.ZERO : inGroupRows.get(0).getActualCost();
    	DiffAllocHelper.writeLog(logger,"AbstractAccountType_afterCalcGroupCost_billentryid:"+entryid+"_after_afterCalcGroupCost_actualcost:"+actualCost);
    	return result;
    }
}
