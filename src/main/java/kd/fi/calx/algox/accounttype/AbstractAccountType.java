/*
 * Base class for the per-range outbound costing algorithms. calculateOut reads one range's rows
 * once, seeds the running balance from the opening balance rows, then replays cost records and
 * adjustment rows in the order the subclass chooses, passing each entry to the abstract
 * calculateOut(LocalRow). Running quantity, total cost and per-cost-element totals live in
 * instance fields that subclasses change through sumToTotal, substractToTotal and
 * addTotalCostElementCost. Cost write-backs and cost adjustments are only collected in maps during
 * the pass; afterAllCalculate later writes the closing balance line, sets the report status, then
 * flushes updates, saves and audits adjustment bills and writes the report. calculateOut must run
 * before afterAllCalculate, and both return at once when the running mode is 0.
 */
package kd.fi.calx.algox.accounttype;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CalRetroActiveInfo;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.ParamCache;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.function.AccountTypeContext;
import kd.fi.calx.algox.helper.CalServiceHelper;
import kd.fi.calx.algox.helper.CostRecCalParamHelper;
import kd.fi.calx.algox.report.CalOutRptHolder;
import kd.fi.calx.algox.report.RptStatus;

public abstract class AbstractAccountType implements IAccountType, Serializable {
    protected static Log logger = LogFactory.getLog(AbstractAccountType.class);
    private static final long serialVersionUID = -7439548560172786861L;
    // 算法处理结果
    protected CalOutRptHolder holder = new CalOutRptHolder();
    // 内部变量
    private long calOrgId;  //计算组织
    private long costAccountId; //成本账簿
    private long materialId;    //物料
    private long divideBasis;       //核算口径
    private String divideBasisStr;
    private String divideBasisValue;
    /**
     * Built on the first call to getDivideBasisValueMap and then reused, so it reflects
     * divideBasisStr and divideBasisValue as they stood at that first call.
     */
    private Map<String, String> divideBasisValueMap = null;     // 核算口径和值的map
    private long calDimension;      //计算维度
    private String calDimensionStr;
    /**
     * Built on the first call to getCalDimensionMap and reused afterwards; that first call also
     * overwrites the dimension id fields as a side effect.
     */
    private Map<String, String> calDimensionMap = null;
    private String calDimensionValue;
    private String costDomainKey;
    /**
     * When true, the divide-basis value of every balance row and data row read is added to the
     * report holder.
     */
    private boolean isEmptyRange;
    // 零单业务类型
    protected Set<Long> zeroInOutBizTypeIds;       //零单业务类型分录行Id集合
    private long calRangeId;        //算法计算范围ID
    private String accountType;     //计划账户类型
    private Long periodId; //会计期间
    private int amtPrecision = 2;        // 成本金额精度
    private int pricePrecision = 10;       // 单价精度
    private Long currency = 0L;
    private int calPricePrecision = 10;
    private int qtyPrecision = 2;         //数量精度
    // 期初单价符号：负为-1，零为0，正为1
    private int BeginPrice = 1;
    /**
     * 结存数量是否由负转正
     */
    protected boolean neg2pos = false;
    /**
     * Set by addRptBeginData when a weighted, special-price or in-time moving average range opens
     * with zero quantity and zero cost.
     */
    private boolean invalidCalBal = false;
    // 期初数量是否都为0
    private boolean beginQtyAllZero = true;
    // 月末单价为0时，期初金额是否全为0
    private boolean beginAmtAllZero = true;
    // 月末单价为0时，入库数量是否全为0
    private boolean inBillQtyAllZero = true;
    // 入库金额是否全为0
    private boolean weightInBillAmtAllZero = true;
    // 出库单位金额是否全为0
    private boolean weightOutBillUnitAmtAllZero = true;
    // 维度信息
    private Long assistId = 0l;   //辅助属性
    private Long configuredcodeId = 0l;    //配置代码
    private Long projectId = 0l;  //项目
    private Long tracknumberId = 0l; //跟踪号
    /**
     * Shared context that supplies parameters, the price helper, the group-bill holder, the
     * balance calculator and the sink that collects cost updates.
     */
    protected AccountTypeContext ctx;

    /**
     * 核算口径
     *
     * @return
     */
    public String getDivideBasisStr() {
        return divideBasisStr;
    }

    /**
     * 核算口径值
     *
     * @return
     */
    public String getDivideBasisValue() {
        return divideBasisValue;
    }

    /**
     * 计算维度
     *
     * @return
     */
    public String getCalDimensionStr() {
        return calDimensionStr;
    }

    /**
     * 计算维度值
     *
     * @return
     */
    public String getCalDimensionValue() {
        return calDimensionValue;
    }

    /**
     * 核算口径值集合
     *
     * @return
     */
    public Map<String, String> getDivideBasisValueMap() {
        // Pairs names split on commas with values split on underscores by position, so the value
        // string must have at least as many parts as there are names; for names "a,b" and value
        // "100_#" the result is {a=100}.
        if (this.divideBasisValueMap == null) {
            String[] names = this.divideBasisStr.split(",");
            String[] values = this.divideBasisValue.split("_");
            this.divideBasisValueMap = new HashMap<>(names.length);
            for (int i = 0; i < names.length; i++) {
                String value = values[i];
                // '#' marks a basis with no value, and such names are left out of the map, so
                // callers see a missing key instead of '#'.
                if (value.equals("#")) {
                    continue;
                }
                this.divideBasisValueMap.put(names[i], value);
            }
        }
        return this.divideBasisValueMap;
    }

    /**
     * 计算维度集合
     *
     * @return
     */
    public Map<String, String> getCalDimensionMap() {
        if (this.calDimensionMap == null) {
            String[] names = this.calDimensionStr.split(",");
            String connector = "_";
            // Values joined with "_@," are split on that longer connector so that plain
            // underscores inside a value survive; otherwise a single "_" separates the values.
            if (this.calDimensionValue.contains("_@,")) {
                connector = "_@,";
            }
            String[] values = this.calDimensionValue.split(connector);
            this.calDimensionMap = new HashMap<>(names.length);
            // 进行维度的填充
            for (int i = 0; i < names.length; i++) {
                // Empty names, for example from a doubled comma, are skipped, but the value index
                // still advances with them.
                if (StringUtils.isEmpty(names[i])) {
                    continue;
                }
                String value = values[i];
                if (value.equals("#")) {
                    continue;
                }
                // Reading the map also refreshes the matching dimension id from the value; for
                // names "assist,project" and values "11_#", assistId becomes 11 and project is
                // skipped.
                if ("assist".equals(names[i])) {
                    // 进行辅助属性ID的赋值
                    if (!StringUtils.isEmpty(value)) {
                        this.assistId = Long.parseLong(value);
                    }
                } else if ("configuredcode".equals(names[i])) {
                    if (!StringUtils.isEmpty(value)) {
                        this.configuredcodeId = Long.parseLong(value);
                    }
                } else if ("project".equals(names[i])) {
                    if (!StringUtils.isEmpty(value)) {
                        this.projectId = Long.parseLong(value);
                    }
                } else if ("tracknumber".equals(names[i])) {
                    if (!StringUtils.isEmpty(value)) {
                        this.tracknumberId = Long.parseLong(value);
                    }
                }

                // An empty value is still stored under its name, while the matching dimension id
                // keeps its earlier value.
                this.calDimensionMap.put(names[i], value);
            }
        }
        return this.calDimensionMap;
    }

    /**
     * 算法计算范围是否为空
     *
     * @return
     */
    public boolean isEmptyRange() {
        return this.isEmptyRange;
    }

    /**
     * 获取Rpt的核算范围ID
     *
     * @return 核算范围ID
     */
    public long getCalRangeId() {
        return calRangeId;
    }

    /**
     * 获取Rpt的成本账簿ID
     *
     * @return 成本账簿ID
     */
    public long getCostAccountId() {
        return costAccountId;
    }

    /**
     * 获取Rpt的物料ID
     *
     * @return 物料ID
     */
    public long getMaterialId() {
        return materialId;
    }

    /**
     * 获取Rpt的单价精度
     *
     * @return 单价精度
     */
    public int getPricePrecision() {
        return pricePrecision;
    }

    /**
     * 获取Rpt的金额精度
     *
     * @return 金额精度
     */
    public int getAmtPrecision() {
        return amtPrecision;
    }

    /**
     * 获取Rpt的期初单价符号
     *
     * @return 期初单价符号
     */
    public int getBeginPrice() {
        return BeginPrice;
    }

    /**
     * 获取Rpt的计划账户类型
     *
     * @return 期计划账户类型
     */
    public String getAccountType() {
        return accountType;
    }

    public boolean isBeginQtyAllZero() {
        return beginQtyAllZero;
    }

    public boolean isInvalidCalBal() {
        return this.invalidCalBal;
    }

    public void setInvalidCalBal(boolean invalidCalBal) {
        this.invalidCalBal = invalidCalBal;
    }

    /*
     * 月初所有单价为0
     */
    public boolean isBeginAmtAllZero() {
        return beginAmtAllZero;
    }

    ////////////////////
    private BigDecimal currentTotalQty = BigDecimal.ZERO;//结存数量
    /**
     * Running balance cost in local currency, seeded by dealBalanceData and rescaled to the row's
     * amount precision on each row sum or subtract.
     */
    private BigDecimal currentTotalCost = BigDecimal.ZERO;//结存金额（本位币）
    /**
     * Created in initCalRangeInfo with a zero for every key of getElementMap; the accumulators
     * read it without a null check, so every element key must already be present before rows are
     * summed.
     */
    private Map<Long, BigDecimal> currentTotalElementCost;//按成本项目列的结存金额（本位币）
    /**
     * Keyed by entry id, so repeated addCostUpdateInfo calls for one entry reuse and refill one
     * update array; it is flushed by flushUpdateRow.
     */
    private Map<Long, Object[]> toUpdatedRowMap = new HashMap<>();  //待更新数据
    /**
     * Shares its arrays with toUpdatedRowMap for group destination rows; when the report ends in
     * ERROR only these entries are flushed.
     */
    private Map<Long, Object[]> toUpdatedGroupRowMap = new HashMap<>(16); //待更新数据 (组成单)
    protected List<LocalRow> tempInGroupRow = new ArrayList<>(); //待更新数据 (组成单) 需要重新计算
    /**
     * Rows with a negative unit cost; they are never written back, and a non-empty list turns into
     * the end-of-period error message.
     */
    private List<LocalRow> exceptionRow = new ArrayList<>(); //单位成本为负的行
    private int runningMode;
    // 要参与计算的数据
    protected DataSet dataSet;
    /**
     * Entry id of the last data row read; the row it names is computed only when a row with
     * another entry id arrives or when the loop ends.
     */
    private Long beforeRowId = null;
    private LocalRow beforeRow = null;
    /**
     * Set by loadParameters from the cost account; it decides whether getElementMap covers every
     * cost element or only the default material element.
     */
    private boolean calbycostelement = false;
    // 结转周期参数 - >是否循环单据计算
    private boolean isPriced = false;
    // 结转周期参数 - >差异调整单类型
    private String createDiffBillType = "diffadjust";
    /**
     * Cached on first use by getElementMap and never rebuilt.
     */
    private Map<Long, CostSubElement> elementMap;
    /**
     * Set by getCostPrice4CostRecord when a price lookup returns null or fails; it takes
     * precedence in getEndErrorMsg.
     */
    private boolean hasPriceFailedBill = false;
    /**
     * k: 成本调整单分录ID v: 成本调整信息
     */
    private Map<Long, CostAdjustInfo> adjustInfoMap = new HashMap<>();
    /**
     * Stays empty with the first constructor, which makes isLastPeriodData return false so the
     * report is not skipped for a period mismatch.
     */
    private Map<Long, CostAccount> costAccountMap = new HashMap<>();

    // 结转周期参数 - >差异范围设置
    private BigDecimal diffrange;
    /**
     * 当前行数据是否为一个库存域内的最后一条数据
     *
     * 默认为false
     */
    protected boolean isLastRow = false;

    /**
     * Filled from every row of the range in calculateOut with each non-zero entry id, and left for
     * subclasses to read.
     */
    protected Set<Long> same_domain_entryIds;

    /**
     * zeroInOutBizTypeIds is taken from the shared parameter cache here and consulted for every
     * row in createCurrentRow.
     */
    public AbstractAccountType(AccountTypeContext ctx, DataSet dataSet, int runningMode) {
        this.ctx = ctx;
        this.dataSet = dataSet;
        this.runningMode = runningMode;
        this.zeroInOutBizTypeIds = (Set<Long>) ctx.getParamCache().getParamValue("zeroInOutBizTypeIds");
        this.same_domain_entryIds = new HashSet<>(32);
    }

    /**
     * Takes the cost account map that isLastPeriodData checks against the account's current
     * period; zeroInOutBizTypeIds is not assigned by this constructor.
     */
    public AbstractAccountType(AccountTypeContext ctx, DataSet dataSet, int runningMode, Map<Long, CostAccount> costAccountMap) {
        this.ctx = ctx;
        this.dataSet = dataSet;
        this.runningMode = runningMode;
        this.costAccountMap = costAccountMap;
        this.same_domain_entryIds = new HashSet<>(32);
    }

    @Override
    public void calculateOut() {
        // 运行模式为0时不处理
        if (this.runningMode == 0) {
            return;
        }
        // Rows whose rowtype equals this value are treated as balance rows; subclasses may
        // override the default "0".
        String balanceType = getBalanceRowType();
        // Five views of the same rows: 0 and 1 both hold the balance rows (one for the opening
        // report line, one for summing), 2 holds cost records '1' and adjustments '2', and 3 and 4
        // hold every row, 3 for range setup and 4 to replace this.dataSet.
        DataSet[] dataSets = this.dataSet.splitByFilter(
                new String[]{
                        "rowtype = '" + balanceType + "'",
                        "rowtype = '" + balanceType + "'",
                        "rowtype in ('1','2')",
                        "1=1",
                        "1=1"
                },
                false);
        // Hook that by default returns the rows unchanged; subclasses may drop rows past the cost
        // end date taken from the context.
        DataSet data = filterEndDate(dataSets[2], ctx.getCostatenddate());
        // 用于初始化核算范围信息并收集库存域内的分录ID
        DataSet copyData = dataSets[3];

        this.dataSet = dataSets[4];
        boolean enter = false;
        // The first row sets up precisions, account type, parameters and the element totals; this
        // must happen before dealBalanceData and addRptBeginData because both read the
        // element-total map it creates.
        while (copyData.hasNext()) {
            Row row = copyData.next();
            if (!enter) {
                initCalRangeInfo(row);
                enter = true;
            }

            if (row != null) {
                Long currentId = row.getLong("entryid");
                if (currentId != null && currentId.compareTo(0L) != 0) {

                    this.same_domain_entryIds.add(currentId);
                }
            }

        }
        // Balances are summed before the opening line is written, since that line formats the
        // totals dealBalanceData has just built.
        dealBalanceData(dataSets[1]);
        addRptBeginData(dataSets[0]);

        // Sorting appends entryid as the last key, so all rows of one entry sit next to each
        // other, which the change detection below depends on.
        data = data.orderBy(buildOrderByField());

        beforeCalculated();
        while (data.hasNext()) {
            Row row = data.next();
            if (isEmptyRange) {
                holder.addDivideBasisValue(row.getString("divideBasisValue"));
            }
            Long currentId = row.getLong("entryid");

            // 分录变化时计算上一分录
            if (!currentId.equals(beforeRowId)) {
                // An entry is computed only when the next entry begins; for entry ids 5, 5, 7 the
                // first row calls a no-op because beforeRowId is still null, the second row
                // changes nothing, and the third computes entry 5.
                doCalculate(ctx);
            }
            // When one entry has several rows, only the LocalRow built from its last row reaches
            // doCalculate.
            this.beforeRow = createCurrentRow(row);

            this.beforeRowId = currentId;
        }
        // isLastRow is raised before the final call, so subclasses can tell the last entry of the
        // range from the others; with no data rows beforeRowId stays null and this call does
        // nothing.
        this.isLastRow = true;
                doCalculate(ctx);
        afterCalculated();
    }

    protected String getBalanceRowType() {
        return "0";
    }

    protected void afterCalculated() {
    }

    protected void beforeCalculated() {
    }

    protected void beforeEndCalculated() {
    }

    protected void afterEndCalculated() {
    }

    /**
     * 合计成本、数量
     */
    protected void sumToTotal(LocalRow row) {
        // neg2pos is true only when the balance crosses from negative to positive; a balance of -5
        // plus a row quantity of 8 gives 3, so it is true.
        this.neg2pos = currentTotalQty.compareTo(BigDecimal.ZERO) < 0
                && currentTotalQty.add(row.getBaseqty()).compareTo(BigDecimal.ZERO) > 0;
        currentTotalQty = currentTotalQty.add(row.getBaseqty()).stripTrailingZeros();
        // The total cost is rounded HALF_UP to this row's amount precision on every sum, while the
        // element totals only have trailing zeros stripped.
        currentTotalCost = currentTotalCost.add(row.getActualCost()).setScale(row.getAmtprecision(), RoundingMode.HALF_UP);
        for (Long elementId : this.getElementMap().keySet()) {
            BigDecimal elementTotalCost = currentTotalElementCost.get(elementId);
            BigDecimal rowElementCost = row.getCost(elementId);
            elementTotalCost = elementTotalCost.add(rowElementCost);
            currentTotalElementCost.put(elementId, elementTotalCost.stripTrailingZeros());
        }

    }

    /**
     * 合计调整成本
     */
    protected void sumToTotal(CostAdjustInfo adjustInfo) {
        // Adjustments change cost only; quantity and neg2pos stay as they were and no rounding is
        // applied.
        currentTotalCost = currentTotalCost.add(adjustInfo.getAdjustAmt());
        for (Long elementId : this.getElementMap().keySet()) {
            BigDecimal elementTotalCost = currentTotalElementCost.get(elementId);
            BigDecimal rowElementCost = adjustInfo.getAdjustCost(elementId);
            elementTotalCost = elementTotalCost.add(rowElementCost);
            currentTotalElementCost.put(elementId, elementTotalCost.stripTrailingZeros());
        }

    }

    protected void substractToTotal(LocalRow row) {
        // Subtracting a negative quantity can also flip the sign: a balance of -5 minus a row
        // quantity of -8 gives 3, so neg2pos becomes true.
        this.neg2pos = currentTotalQty.compareTo(BigDecimal.ZERO) < 0
                && currentTotalQty.subtract(row.getBaseqty()).compareTo(BigDecimal.ZERO) > 0;
        currentTotalQty = currentTotalQty.subtract(row.getBaseqty()).stripTrailingZeros();
        currentTotalCost = currentTotalCost.subtract(row.getActualCost()).setScale(row.getAmtprecision(), RoundingMode.HALF_UP);

        for (Long elementId : this.getElementMap().keySet()) {
            BigDecimal elementTotalCost = currentTotalElementCost.get(elementId);
            BigDecimal rowElementCost = row.getCost(elementId);
            elementTotalCost = elementTotalCost.subtract(rowElementCost);
            currentTotalElementCost.put(elementId, elementTotalCost.stripTrailingZeros());
        }
    }

    protected void substractToTotal(CostAdjustInfo adjustInfo) {
        currentTotalCost = currentTotalCost.subtract(adjustInfo.getAdjustAmt());
        for (Long elementId : this.getElementMap().keySet()) {
            BigDecimal elementTotalCost = currentTotalElementCost.get(elementId);
            BigDecimal rowElementCost = adjustInfo.getAdjustCost(elementId);
            elementTotalCost = elementTotalCost.subtract(rowElementCost);
            currentTotalElementCost.put(elementId, elementTotalCost.stripTrailingZeros());
        }
    }

    /**
     * 直接累加总成本
     */
    protected final void addTotalCostElementCost(Long elementId, BigDecimal amt) {
        // Adds the amount to the element and to the overall total together so the two stay in
        // step; neither is rounded here.
        BigDecimal elementTotalCost = currentTotalElementCost.get(elementId);
        elementTotalCost = elementTotalCost.add(amt);
        currentTotalElementCost.put(elementId, elementTotalCost);
        currentTotalCost = currentTotalCost.add(amt);
    }

    /**
     * 获取成本项目的结存金额
     */
    protected BigDecimal getElementTotalCost(Long elementId) {
        // A missing element is stored as zero, so later calls see the same entry in
        // getElementTotalCostMap.
        BigDecimal totalCost = this.currentTotalElementCost.get(elementId);
        if (totalCost == null) {
            totalCost = BigDecimal.ZERO;
            currentTotalElementCost.put(elementId, totalCost);
        }
        return totalCost;
    }

    protected Map<Long, BigDecimal> getElementTotalCostMap() {
        return this.currentTotalElementCost;
    }

    protected BigDecimal getCurrentTotalQty() {
        return currentTotalQty;
    }

    protected BigDecimal getCurrentTotalCost() {
        return currentTotalCost;
    }

    protected LocalRow getGroupedRow(Long rowId) {
        // Returns the merged row of a group this entry belongs to, or null when the entry is not
        // grouped; doCalculate branches on this.
        return ctx.getGroupBillHolder().getGroupedLocalRow(rowId, calbycostelement);
    }

    private LocalRow createCurrentRow(Row row) {
        LocalRow localRow = new LocalRow(calbycostelement, this.getElementMap());
        localRow.setHeadid(row.getLong("id"));
        localRow.setEntyrId(row.getLong("entryid"));
        localRow.setCostaccountid(row.getLong("costaccount"));
        localRow.setLocalcurrencyid(row.getLong("localcurrency"));
        // 单价精度
        localRow.setPriceprecision(10);
        localRow.setAmtprecision(row.getInteger("amtprecision"));
        localRow.setQtyPrecision(row.getInteger("qtyprecision"));
        localRow.setRowtype(row.getString("rowtype"));
        // 方向系数
        BigDecimal signnum = BigDecimal.valueOf(row.getInteger("signnum"));
        localRow.setSignnum(signnum);
        localRow.setBaseqty(row.getBigDecimal("baseqty").multiply(signnum));
        // 调整行按金额正负、记录行按数量正负确定方向
        if ("2".equals(localRow.getRowtype())) {
            // For an adjustment the direction follows its cost: an actualcost of -30 with signnum
            // 1 gives sign -1, with signnum -1 it gives 1; record rows take the sign of the
            // already signed quantity.
            localRow.setSign(BigDecimal.valueOf(row.getBigDecimal("actualcost").signum()).multiply(signnum));
        } else if ("1".equals(localRow.getRowtype())) {
            localRow.setSign(BigDecimal.valueOf(localRow.getBaseqty().signum()));
        }

        localRow.setQueuetype(row.getString("queuetype"));
        localRow.setCalbilltype(row.getString("calbilltype"));
        // 来源单据
        localRow.setBizbillid(row.getLong("bizbillid"));
        localRow.setBizbillentryid(row.getLong("bizbillentryid"));
        localRow.setBizTypeId(row.getLong("biztypeid"));
        localRow.setBilltypenum(row.getString("billtypenum"));
        // 创建类型
        String createtype = row.getString("createtype");
        localRow.setCreatetype(createtype);
        // 调整行在单据类型后附加对应库存单据号
        String invbillnum = row.getString("invbillnum");
        // Adjustment rows that name a stock bill show that bill number after the bill type name in
        // the report.
        if ("2".equals(localRow.getRowtype()) && StringUtils.isNotEmpty(invbillnum)) {
            String msg = String.format(ResManager.loadKDString("（对应库存单据号：%1$s）", "CalculateOutCostPlugin_31", "fi-calx-algox"), invbillnum);
            localRow.setBilltype(row.getString("billtypename") + msg);
        } else {
            localRow.setBilltype(row.getString("billtypename"));
        }
        localRow.setBillnumber(row.getString("billnumber"));

        localRow.setBizDate(row.getDate("bizdate"));
        localRow.setAuditTime(row.getDate("auditdate"));
        localRow.setPeriodid(row.getLong("periodid"));
        localRow.setBaseUnitId(row.getLong("baseunit"));
        localRow.setBizEntityObject(row.getString("bizentityobject"));
        localRow.setInCostAdjustEntryId(row.getLong("incostadjustentryid"));
        localRow.setSubbillInvoiceverify(row.getBoolean("issubbillinvoiceverify"));

        // For FIFO and periodic FIFO outside mode 0, a row with an ancestor entry is tied back to
        // that cost record entry.
        if ((AccountTypeEnum.FIFO.getValue().equals(accountType)
                || AccountTypeEnum.FIN_FOUT_PERIOD.getValue().equals(accountType))
                && 0 != runningMode && row.get("ancestorentryid") != null) {
            {
                localRow.setCostRecordEntryid(row.getLong("ancestorentryid"));
            }
        }

        localRow.setMaterialcost(row.getBigDecimal("materialcost").multiply(signnum));
        localRow.setProcesscost(row.getBigDecimal("processcost").multiply(signnum));
        localRow.setFee(row.getBigDecimal("fee").multiply(signnum));
        // 制造费用、资源
        BigDecimal manufacturecost = BigDecimal.ZERO;
        BigDecimal resource = BigDecimal.ZERO;
        // Manufacturing and resource costs may be null and then count as zero before signing.
        if (row.getBigDecimal("manufacturecost") != null) {
            manufacturecost = row.getBigDecimal("manufacturecost");
        }
        if (row.getBigDecimal("resource") != null) {
            resource = row.getBigDecimal("resource");
        }
        localRow.setManufacturecost(manufacturecost.multiply(signnum));
        localRow.setResource(resource.multiply(signnum));
        // 分录序列
        localRow.setEntrySeq(row.getInteger("entryseq"));
        // 已确定
        // 根据表达式算出确定成本的数据（凭证、已核算的单据）
        boolean isVoucher = row.getBoolean("isvoucher");
        boolean isCalculated = row.getBoolean("iscalculated");
        boolean isrework = row.getBoolean("isrework");
        // 启用组算且非标准成本时，成本视为已确定
        boolean isCalGroupAcctAndNotStd = ctx.getCalGroupAcct()
                && !AccountTypeEnum.STANDARDCOST.getValue().equals(accountType);
        // Any one term fixes the cost: a voucher, a calculated row in running mode 2, a rework row
        // when rework is on, or group calculation on for a non-standard-cost account; && binds
        // tighter than ||, so isrework && enableRework is one term.
        localRow.setCostDetermined(
                // 凭证
                isVoucher
                        // 已核算且运行模式为2
                        || (isCalculated && (2 == runningMode))
                        || isrework && ctx.enableRework()
                        || isCalGroupAcctAndNotStd
        );
        localRow.setVoucher(isVoucher);
        localRow.setInvTxZeroCost(row.getBoolean("invzerocost"));
        localRow.setIsrework(isrework);
        localRow.setPresent(row.getBoolean("ispresent"));
        // Marks rows whose business type is in the zero in/out set read in the constructor.
        localRow.setEnableInBillZeroCost(this.zeroInOutBizTypeIds.contains(row.getLong("biztypeid")));
        for (Long elementId : this.getElementMap().keySet()) {
            // Element costs are read from the column named by the element id; missing columns
            // count as zero and are then signed.
            BigDecimal elementCost = row.getBigDecimal(elementId.toString());
            if (elementCost == null) {
                elementCost = BigDecimal.ZERO;
            }
            localRow.setCost(elementId, elementCost.multiply(signnum));
        }
        // Actual cost is recomputed only after every element cost is set, so it matches the signed
        // element values.
        localRow.refreshActualCost();

        // 取价来源
        localRow.setCostpricesource(row.getString("costpricesource"));

        localRow.setDesignatedcost(row.getBoolean("designatedcost"));  // 是否适用指定成本
        // 取价来源类型
        localRow.setCostpriceSourceType(row.getString("costpricesourcetype"));
        localRow.setEnableJoinCalute(row.getBoolean("enablejoincalute"));
        //算法单据行增加计算组织和计算参数字段信息
        localRow.setCalOrgId(row.getLong("calorg"));
        localRow.setCalParamValueStr(row.getString("calparamstr"));

        // 内部结算价与本位币结算金额
        localRow.setInterSettlePrice(row.getBigDecimal("intersettleprice"));
        localRow.setLocalSettleAmount(row.getBigDecimal("localsettleamount"));
        localRow.setEnableProfit(ctx.getParamCache().isEnableProfit(localRow.getCalOrgId()));// 直接判断，不用查询字段
        localRow.setRptId(this.holder.getCalRptID());
        localRow.setCostDomainId(row.getString("costdomainid"));
        // 保存原始成本快照
        localRow.snapshotOriginalCosts();
        // The snapshot above comes after all costs are signed and refreshed, so it records the row
        // as read; doCalculate copies it onto grouped rows.
        return localRow;
    }

    /**
     * Cached after the first call; it holds either every element from the context or only the
     * default material element.
     */
    protected final Map<Long, CostSubElement> getElementMap() {
        if (this.elementMap != null) {
            return this.elementMap;
        }
        // calbycostelement is set in loadParameters, so a call before that would cache the
        // single-element map for the whole range.
        if (calbycostelement) {
            this.elementMap = this.ctx.getElementMap();
        } else {
            this.elementMap = new HashMap<>();
            this.elementMap.put(LocalRow.DEFAULT_MATERIAL_SUBCOSTELEMENT,
                    this.ctx.getElementMap().get(LocalRow.DEFAULT_MATERIAL_SUBCOSTELEMENT));
        }
        return this.elementMap;
    }

    /**
     * 当所有计算结束，进行回写和期末余额统计
     */
    @Override
    public void afterAllCalculate() {
        // 运行模式为0时不处理
        if (this.runningMode == 0) {
            return;
        }
        // Order matters: writeEndRpt sets the report status, and flushUpdateRow and
        // flushCostAdjust both read that status before insertCalRpt writes the report.
        beforeEndCalculated();
        // 期末余额
        writeEndRpt();
        afterEndCalculated();
        // 更新成本
        flushUpdateRow();
        // 生成成本调整
        flushCostAdjust();
        // 写计算报告
        insertCalRpt();
    }

    private void flushUpdateRow() {
        // On ERROR only group destination rows are handed to the context; all other row updates of
        // the range are dropped.
        if (RptStatus.ERROR.getValue().equals(this.holder.getCalStatusValue())) {
            for (Object[] updateRowInfo : this.toUpdatedGroupRowMap.values()) {
                ctx.collectCostUpdateInfo(updateRowInfo);
            }
            return;
        }
        // Without an error every collected row is handed over, group destination rows included,
        // since they share these arrays.
        for (Object[] updateRowInfo : this.toUpdatedRowMap.values()) {
            ctx.collectCostUpdateInfo(updateRowInfo);
        }
    }

    private void flushCostAdjust() {
        if (RptStatus.ERROR.getValue().equals(this.holder.getCalStatusValue())) {
            return;
        }
        // Nothing is saved when no adjustment was collected or the report is in error.
        if (this.adjustInfoMap.isEmpty()) {
            return;
        }
        Set<DynamicObject> adjustDyInfos = new HashSet<>(adjustInfoMap.size());
        // Entry ids are grouped by the adjustment bill's period so the balance update later runs
        // once per period.
        Map<Object, List<Long>> periodAdjustInfoMap = new HashMap<>(16);
        for (CostAdjustInfo adjustInfo : this.adjustInfoMap.values()) {
            // Adjustments without entries produce no bill and no balance update.
            if (adjustInfo.isEmptyEntry()) {
                continue;
            }
            adjustDyInfos.add(adjustInfo.getCostAdjustBill());
            Object period = adjustInfo.getCostAdjustBill().get("period");
            periodAdjustInfoMap.putIfAbsent(period, new ArrayList<>());
            List<Long> adjustInfoList = periodAdjustInfoMap.get(period);
            adjustInfoList.add(adjustInfo.getCostAdjustEntryId());
        }
        if (adjustDyInfos.isEmpty()) {
            return;
        }
        // 保存调整单
        SaveServiceHelper.save(adjustDyInfos.toArray(new DynamicObject[0]));
        Set<Long> adjustIdSet = new HashSet<>(16);
        // 加载保存后的调整单
        for (DynamicObject info : adjustDyInfos) {
            adjustIdSet.add(info.getLong("id"));
        }
        DynamicObject[] auditAdjustDyInfos = BusinessDataServiceHelper.load(adjustIdSet.toArray(),
                EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
        // 审核调整单
        OperateOption option = OperateOption.create();
        // These option values ask the audit to skip its extra operation checks, right checks and
        // validation.
        option.setVariableValue("ignoreop", "true");
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignoreValidation", "true");
        OperationResult opResult = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity",
                auditAdjustDyInfos, option);
        // A failed audit raises KDBizException with the overall message followed by each error on
        // its own line, so no balance update runs.
        if (!opResult.isSuccess()) {
            StringBuilder errorMsg = new StringBuilder();
            String msg = String.format(ResManager.loadKDString("出库核算失败：%1$s",
                    "CostAdjustDeleteFunction_2", "fi-calx-algox"), opResult.getMessage());
            errorMsg.append(msg);
            errorMsg.append('\n');
            for (IOperateInfo error : opResult.getAllErrorOrValidateInfo()) {
                OperateInfo operror = (OperateInfo) error;
                errorMsg.append(operror.getMessage());
                errorMsg.append('\n');
            }
            throw new KDBizException(errorMsg.toString());
        }
        // Each period's entries are sent to the balance calculator after the audit has succeeded.
        for (List<Long> entryIdList : periodAdjustInfoMap.values()) {
            ctx.getBalanceCalculator().updateBalance4CostAdjust(entryIdList.toArray());
        }
    }

    /**
     * 对当前分录进行计算
     *
     * @throws KDBizException
     */
    protected void doCalculate(AccountTypeContext ctx) throws KDBizException {
        // The first data row has no pending entry, so there is nothing to compute yet.
        if (beforeRowId == null) {
            // 当前数据为空(第一行数据，此时beforeRow为null)
            return;
        }
        LocalRow groupedRow = getGroupedRow(beforeRowId);
        if (groupedRow == null) {
            // An ungrouped outbound row of queue type 0 is priced with object "I" when no-source
            // outbound return is enabled.
            if ("OUT".equals(beforeRow.getCalbilltype()) && "0".equals(beforeRow.getQueuetype())
                    && ctx.enableNoSrcOutReturn()) {
                getCostPrice4CostRecord(beforeRow, "I");
            }
            calculateOut(beforeRow);
        } else {
            // 成组已计算且成本未确定的目标单，执行组算后处理
            if (!groupedRow.isCostDetermined() && groupedRow.isGroupCostCalculated() && groupedRow.isDestBill()) {
                // A destination row computed by the group but not yet fixed first goes through the
                // after-group processing, which may scale its costs.
                List<LocalRow> localRows =new ArrayList<>(1);
                localRows.add(groupedRow);
                afterCalcGroupCost(localRows);
            }

            // 加权类型 成组后 重新取出库物料的价格
            if (AccountTypeEnum.WEIGHTAVG.getValue().equals(accountType)
                    || AccountTypeEnum.SPPRICE.getValue().equals(accountType)
                    || AccountTypeEnum.MOVEDAVG_INTIME.getValue().equals(accountType)) {
                // For weighted, special-price and in-time moving average accounts a grouped row
                // may be priced again before calculation.
                loopInBillGetPrice(groupedRow);
            }
            // 成组出库时候使用bizbillid bizbillentryid引用对应的业务单据
            groupedRow.setBizbillid(beforeRow.getBizbillid());
            // The merged row takes the bill identity and dates of this entry's row, so reports and
            // updates point at this entry's business bill.
            groupedRow.setBizbillentryid(beforeRow.getBizbillentryid());
            groupedRow.setBilltypenum(beforeRow.getBilltypenum());
            groupedRow.setBilltype(beforeRow.getBilltype());
            groupedRow.setBillnumber(beforeRow.getBillnumber());
            groupedRow.setBizTypeId(beforeRow.getBizTypeId());
            groupedRow.setCalbilltype(beforeRow.getCalbilltype());
            groupedRow.setBizDate(beforeRow.getBizDate());
            groupedRow.setAuditTime(beforeRow.getAuditTime());
            groupedRow.setEntrySeq(beforeRow.getEntrySeq());
            groupedRow.setBaseUnitId(beforeRow.getBaseUnitId());
            groupedRow.setQtyPrecision(beforeRow.getQtyPrecision());
            groupedRow.setInvTxZeroCost(beforeRow.isInvTxZeroCost());
            groupedRow.setPresent(beforeRow.isPresent());
            groupedRow.setRptId(this.holder.getCalRptID());

            groupedRow.setCostDomainId(beforeRow.getCostDomainId());

            // Original costs are copied only when the entry row has a snapshot.
            if (beforeRow.getOriginalActualCost() != null) {
                groupedRow.copyOriginalCostsFrom(beforeRow);
            }

            // The merged row, not beforeRow, is what the subclass computes for a grouped entry.
            calculateOut(groupedRow);
        }
    }

    // 循环单据计算时，成组目标单重新取价
    protected void loopInBillGetPrice(LocalRow groupedRow) {
        // Pricing happens only for an undetermined, not yet group-computed row of queue type 0
        // while cycle-bill calculation is on, and then only for destination rows with loop-in-bill
        // enabled.
        if (!groupedRow.isCostDetermined() && !groupedRow.isGroupCostCalculated() && this.isPriced && "0".equals(groupedRow.getQueuetype())) {
            if (groupedRow.isDestBill() && ctx.enableLoopInBill()) {
                getCostPrice4CostRecord(groupedRow, "D");
            }
        }
    }

    protected String getCreateDiffBillType() {
        return createDiffBillType;
    }

    protected BigDecimal getDiffrange() {
        return diffrange;
    }

    private void loadParameters() {
        ParamCache param = this.ctx.getParamCache();
        // Parameters are read for this range's calculation organisation, so setCalOrgId must have
        // run first, as initCalRangeInfo does.
        Object iscyclebillcal = param.getParamValue(this.getCalOrgId(), "iscyclebillcal");
        //差异调整单类型
        String creatediffbilltype=(String)param.getParamValue(this.getCalOrgId(),"creatediffbilltype");
        // A missing diff bill type falls back to "diffadjust".
        if(StringUtils.isEmpty(creatediffbilltype)) {
            creatediffbilltype="diffadjust";
        }
        this.createDiffBillType=creatediffbilltype;
        //差异范围
        Object diffrangeOj = param.getParamValue(this.getCalOrgId(), "diffrange");
        // The range parameter is converted through its string form into a BigDecimal.
        BigDecimal diffrangeqty=new BigDecimal(String.valueOf(diffrangeOj));
        this.diffrange=diffrangeqty;
        // A missing cycle-bill parameter means no cycle-bill pricing.
        this.isPriced = iscyclebillcal == null ? false : (boolean) iscyclebillcal;
        // Calculation by cost element is decided per cost account.
        calbycostelement = param.isCalByElement(this.getCostAccountId());
    }

    protected abstract void calculateOut(LocalRow row);

    protected String[] buildOrderByField() {
        List<String> fields = new ArrayList<>();
        fields.addAll(Arrays.asList(getOrderByField()));
        // entryid is the final tie-breaker, so a subclass returning {"a","b"} yields
        // {"a","b","entryid"}.
        fields.add("entryid");
        return fields.toArray(new String[fields.size()]);
    }

    /**
     * 指定需要按顺序排列的字段集
     *
     * @return
     */
    protected abstract String[] getOrderByField();

    /**
     * 生成月末余额计算信息
     */
    protected void writeEndRpt() {
        StringBuilder endFormula = new StringBuilder();
        // Writes "qty*unit=amount"; for qty 10 and cost 25 at precisions 2, 10 and 2 this is
        // "10.00*2.5000000000=25.00", and negative parts are shown in brackets.
        int endindex = holder.createNewEntry();
        holder.setBillType(endindex, ResManager.loadKDString("期末余额", "AbstractAccountType_1", "fi-calx-algox"));
        endFormula.append(this.toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
        endFormula.append('*');
        BigDecimal unitActualCost;
        // A zero balance quantity shows a zero unit price at price precision instead of dividing.
        if (currentTotalQty.compareTo(BigDecimal.ZERO) == 0) {
            unitActualCost = BigDecimal.ZERO.setScale(pricePrecision);
        } else {
            unitActualCost = currentTotalCost.divide(currentTotalQty, pricePrecision, RoundingMode.HALF_UP);
        }
        endFormula.append(this.toBigDecimalString(unitActualCost));
        endFormula.append('=');
        endFormula.append(this.toBigDecimalString(currentTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        holder.setBalanceFormula(endindex, endFormula.toString());
        // Extra checks for weighted and special-price accounts: negative closing stock, zero unit
        // price and negative unit price each give WARNING.
        if (AccountTypeEnum.WEIGHTAVG.getValue().equals(accountType)
                || AccountTypeEnum.SPPRICE.getValue().equals(accountType)) {
            if (currentTotalQty.compareTo(BigDecimal.ZERO) < 0) {
                this.holder.setCalStatus(RptStatus.WARNING);
                this.holder.setLog(
                        ResManager.loadKDString("期末负库存", "AbstractAccountType_14", "fi-calx-algox") + "\n");
            }
            // True when exactly one of quantity and cost is zero.
            if (currentTotalQty.compareTo(BigDecimal.ZERO) == 0 && currentTotalCost.compareTo(BigDecimal.ZERO) != 0
                    || currentTotalQty.compareTo(BigDecimal.ZERO) != 0
                    && currentTotalCost.compareTo(BigDecimal.ZERO) == 0) {
                // 期末数量与金额只有一项为0时，按期初、入库、出库情况提示零单价
                if (this.beginAmtAllZero == false ||
                        this.weightInBillAmtAllZero == false ||
                        this.inBillQtyAllZero || this.weightOutBillUnitAmtAllZero == false) {
                    // The zero-price warning is skipped only when opening amounts, inbound amounts
                    // and outbound unit amounts were all zero and there was inbound quantity.
                    this.holder.setCalStatus(RptStatus.WARNING);
                    this.holder.setLog(
                            ResManager.loadKDString("期末零单价", "AbstractAccountType_16",
                                    "fi-calx-algox") + "\n");
                }
            } else if (unitActualCost.compareTo(BigDecimal.ZERO) < 0) {
                // Reached only when quantity and cost are both zero or both non-zero, and the unit
                // price is negative.
                this.holder.setCalStatus(RptStatus.WARNING);
                this.holder.setLog(ResManager.loadKDString("期末负单价",
                        "AbstractAccountType_15", "fi-calx-algox") + "\n");
            }
        }
        // Errors take precedence; warnings are appended only when there is no error text.
        String errorInfo = getEndErrorMsg();
        if (StringUtils.isEmpty(errorInfo)) {
            // Warning text is added to the balance formula and sets WARNING.
            String warnInfo = getEndWarnMsg();
            if (StringUtils.isNotEmpty(warnInfo)) {
                this.holder.appendBalanceFormula(endindex, warnInfo);
                this.holder.setCalStatus(RptStatus.WARNING);
            }
        } else {
            if (AccountTypeEnum.WEIGHTAVG.getValue().equals(accountType)
                    || AccountTypeEnum.SPPRICE.getValue().equals(accountType)) {
                // For the weighted and special-price types, only rows with a negative unit cost
                // give ERROR. Any other error, such as a price failure, gives WARNING.
                if (!this.hasPriceFailedBill && !this.exceptionRow.isEmpty()) {
                    // Only rows with a negative unit cost and no price failure give ERROR here;
                    // for each entry flagged in the update-cost-price map the description loses
                    // its last comma-separated part.
                    this.holder.setCalStatus(RptStatus.ERROR);
                    for (int i = 0; i < this.holder.getEntrys().size(); i++) {
                        if (this.holder.getUpdateCostPriceMap().get(i) != null) {
                            boolean updateCostPrice = this.holder.getUpdateCostPriceMap().get(i);
                            if (updateCostPrice) {
                                // Column 14 of each report entry array holds its description.
                                Object describe = ((Object[]) this.holder.getEntrys().get(i))[14];

                                String describeStr = String.valueOf(describe);
                                if (StringUtils.isNotEmpty(describeStr)) {
                                    // "a,b,c" becomes "a,b"; a single part leaves the builder
                                    // empty, so the description is kept unchanged.
                                    String[] describeStrs = describeStr.split(",");
                                    StringBuilder describeSb = new StringBuilder();
                                    for (int j = 0; j < (describeStrs.length - 1); j++) {
                                        describeSb.append(describeStrs[j]);
                                        describeSb.append(",");
                                    }
                                    if (describeSb.length() > 0) {
                                        describeStr = describeSb.substring(0, describeSb.length() - 1);
                                        this.holder.setDescribe(i, describeStr);
                                    }
                                }
                            }
                        }
                    }
                    this.holder.setLog(
                            ResManager.loadKDString("成组单据或者出库单据负单价。",
                                    "AbstractAccountType_17", "fi-calx-algox") + "\n");
                } else {
                    // A price failure, or an error without negative-cost rows, only downgrades to
                    // WARNING for these account types.
                    this.holder.setCalStatus(RptStatus.WARNING);
                }
            } else {
                // Other account types give ERROR on any error text and trim descriptions the same
                // way.
                this.holder.setCalStatus(RptStatus.ERROR);
                for (int i = 0; i < this.holder.getEntrys().size(); i++) {
                    if (this.holder.getUpdateCostPriceMap().get(i) != null) {
                        boolean updateCostPrice = this.holder.getUpdateCostPriceMap().get(i);
                        if (updateCostPrice) {
                            Object describe = ((Object[]) this.holder.getEntrys().get(i))[14];

                            String describeStr = String.valueOf(describe);
                            if (StringUtils.isNotEmpty(describeStr)) {
                                String[] describeStrs = describeStr.split(",");
                                StringBuilder describeSb = new StringBuilder();
                                for (int j = 0; j < (describeStrs.length - 1); j++) {
                                    describeSb.append(describeStrs[j]);
                                    describeSb.append(",");
                                }
                                if (describeSb.length() > 0) {
                                    describeStr = describeSb.substring(0, describeSb.length() - 1);
                                    this.holder.setDescribe(i, describeStr);
                                }
                            }
                        }
                    }
                }
            }

            // The error text is appended to the closing formula for every account type.
            holder.appendBalanceFormula(endindex, errorInfo);
        }

        // 成本项目余额文本放到主体余额后面
        Map<Long, CostSubElement> id2NameMap = this.getElementMap();

        // Per-element closing lines follow the main line, only when calculating by element and
        // only for non-zero elements.
        for (Map.Entry<Long, BigDecimal> entry : currentTotalElementCost.entrySet()) {
            endFormula.setLength(0);
            Long elementId = entry.getKey();
            BigDecimal elementTotalCost = entry.getValue();
            // 按成本项目核算时，只写入金额非0的成本项目
            if (elementTotalCost.compareTo(BigDecimal.ZERO) != 0 && this.calbycostelement) {
                int subIndex = this.holder.createNewSubEntry(endindex,
                        id2NameMap.get(elementId).getName());
                endFormula.append(
                        this.toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
                endFormula.append('*');
                BigDecimal elementUnitActualCost;
                if (currentTotalQty.compareTo(BigDecimal.ZERO) == 0) {
                    elementUnitActualCost = BigDecimal.ZERO.setScale(pricePrecision);
                } else {
                    elementUnitActualCost = elementTotalCost.divide(currentTotalQty, pricePrecision, RoundingMode.HALF_UP);
                }
                endFormula.append(this.toBigDecimalString(elementUnitActualCost));
                endFormula.append('=');
                endFormula.append(this.toBigDecimalString(elementTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
                holder.setBalanceFormula(subIndex, endFormula.toString());
            }
        }
    }

    protected String getEndErrorMsg() {
        StringBuilder endFormula = new StringBuilder();
        // A price failure alone decides the message and hides any negative-cost rows.
        if (this.hasPriceFailedBill) {
            endFormula.append("\r\n");
            endFormula.append(ResManager.loadKDString("成本域内存在取价失败的单据，结转失败。",
                    "AbstractAccountType_12", "fi-calx-algox"));
        } else {
            // Null means no error, which writeEndRpt reads as empty.
            if (this.exceptionRow.size() <= 0) {
                return null;
            }
            endFormula.append("\r\n");
            StringBuilder newEndFormula = new StringBuilder();
            // With more than three rows the indexes 0 to 3 are listed and "..." is added; five
            // rows A to E give "A,B,C,D...", while two rows give "A,B".
            if (this.exceptionRow.size() > 3) {
                for (int i = 0; i <= 3; i++) {
                    LocalRow row = this.exceptionRow.get(i);
                    newEndFormula.append(row.getBillnumber());
                    newEndFormula.append(',');
                }
                newEndFormula.deleteCharAt(newEndFormula.length() - 1);
                newEndFormula.append("...");
            } else {
                for (LocalRow row : this.exceptionRow) {
                    newEndFormula.append(row.getBillnumber());
                    newEndFormula.append(',');
                }
                newEndFormula.deleteCharAt(newEndFormula.length() - 1);
            }
            String msg = String.format(
                    ResManager.loadKDString("存在成组入库或出库单位材料成本小于0的单据“%1$s”，结转失败。",
                            "AbstractAccountType_6", "fi-calx-algox"), newEndFormula.toString());
            endFormula.append(msg);
        }
        return endFormula.toString();
    }

    /**
     * 生成期末余额的警告信息
     */
    protected String getEndWarnMsg() {
        StringBuilder endFormula = new StringBuilder();
        BigDecimal unitActualCost;
        if (currentTotalQty.compareTo(BigDecimal.ZERO) == 0) {
            unitActualCost = BigDecimal.ZERO;
        } else {
            // Uses scale 10 regardless of pricePrecision, so a tiny cost over a large quantity can
            // round to a zero unit price and warn.
            unitActualCost = currentTotalCost.divide(currentTotalQty, 10, RoundingMode.HALF_UP);
        }
        // The branches are tried in order, so the negative-quantity message is reached only when
        // the unit price is positive.
        if (currentTotalQty.compareTo(BigDecimal.ZERO) != 0 && unitActualCost.compareTo(BigDecimal.ZERO) == 0) {
            // 期初金额全为0、入库金额全为0、有入库数量且出库单位金额全为0时不警告
            if ((AccountTypeEnum.WEIGHTAVG.getValue().equals(accountType)
                    || AccountTypeEnum.SPPRICE.getValue().equals(accountType))) {
                // Same exemption as the zero-price warning in writeEndRpt.
                if (this.beginAmtAllZero == true && this.weightInBillAmtAllZero == true && this.inBillQtyAllZero == false
                        && this.weightOutBillUnitAmtAllZero == true) {
                    return null;
                }
            }
            endFormula.append("\r\n");
            endFormula.append(ResManager.loadKDString("警告：期末数量不为0，但期末单价=0。",
                    "AbstractAccountType_13", "fi-calx-algox"));
        } else if (currentTotalQty.compareTo(BigDecimal.ZERO) != 0 && unitActualCost.compareTo(BigDecimal.ZERO) < 0) {
            endFormula.append("\r\n");
            endFormula.append(ResManager.loadKDString("警告：期末数量不为0，但期末单价<0。",
                    "AbstractAccountType_2", "fi-calx-algox"));
        } else if (currentTotalQty.compareTo(BigDecimal.ZERO) < 0) {
            // Reached only when quantity is negative and unit price positive, as when cost and
            // quantity are both negative.
            endFormula.append("\r\n");
            endFormula.append(ResManager.loadKDString("警告：期末数量<0，请确认。",
                    "AbstractAccountType_3", "fi-calx-algox"));
        } else if (currentTotalQty.compareTo(BigDecimal.ZERO) != 0 || currentTotalCost.compareTo(BigDecimal.ZERO) == 0) {
            // Reached when quantity is non-zero with a positive price, or when both quantity and
            // cost are zero; only zero quantity with non-zero cost falls through.
            return null;
        } else {
            endFormula.append("\r\n");
            endFormula.append(ResManager.loadKDString("警告：期末数量为0但期末成本不为0，请确认。",
                    "AbstractAccountType_5", "fi-calx-algox"));
        }
        return endFormula.toString();

    }

    /**
     * 添加成本信息到要写回的list中
     *
     * @param row 正在处理的数据
     */
    protected void addCostUpdateInfo(LocalRow row) {
        // Negative unit cost stops the write-back; the row is kept for the error message and flips
        // status in writeEndRpt.
        if (row.getUnitActualCost().compareTo(BigDecimal.ZERO) < 0) {
            exceptionRow.add(row);
            return;
        }
        // The local settlement amount is set on the row before its values are copied into the
        // update array.
        CostRecCalParamHelper.setLocalSettleAmount(row);

        // One update array per entry id, created by the context on first use.
        Object[] updateInfo = toUpdatedRowMap.get(row.getEntryId());
        if (updateInfo == null) {
            updateInfo = ctx.createUpdateInfo(row);
            toUpdatedRowMap.put(row.getEntryId(), updateInfo);
        }
        // Destination rows are also kept in the group map only when a subclass overrides
        // isUpdateDestBillAccountType to return true.
        if (row.isDestBill() && isUpdateDestBillAccountType()) {
            toUpdatedGroupRowMap.put(row.getEntryId(), updateInfo);
        }
        // The context copies the row's current costs into the shared array, so a later call for
        // the same entry overwrites earlier values.
        ctx.setUpdateCost(row, updateInfo);

    }

    /**
     * 是否同时记录成组目标单的更新信息，默认不记录
     *
     * @return
     */
    protected boolean isUpdateDestBillAccountType() {
        // Subclasses return true to have group destination rows survive an ERROR status in
        // flushUpdateRow.
        return false;
    }

    /**
     * 根据单据的成组情况生成成本调整记录
     *
     * @param row
     */
    protected final CostAdjustInfo addGroupBillCostAdjustInfo(LocalRow row) {
        // Rows not flagged for a group adjustment bill get none; addPriceByPercent clears this
        // flag for rows it scales.
        if (!row.isGenGroupAdjBill()) {
            return null;
        }
        String callbilltype = null;
        // Queue type "0" uses call bill type "A", any other queue type uses "B".
        if (row.getQueuetype().equals("0")) {
            callbilltype = "A";
        } else {
            callbilltype = "B";
        }
        CostAdjustInfo adjustInfo = null;
        BigDecimal totalAdjustAmt = BigDecimal.ZERO;

        // Business objects of invoice-verified purchase and outsourcing rows, used to skip their
        // material and processing costs.
        Set<Object> purSet = (Set<Object>) this.ctx.getParamCache().getParamValue("purBizEntityObjectSet");
        Set<Object> ominSet = (Set<Object>) this.ctx.getParamCache().getParamValue("ominBizEntityObjectSet");

        for (Map.Entry<Object, BigDecimal> entry : row.getGroupCostAmtMap().entrySet()) {
            BigDecimal adjustCost = BigDecimal.ZERO;
            if (row.isCalbycostelement()) {
                Long subElementId = (Long) entry.getKey();

                // By element the keys are element ids: type "001" is skipped for purchase rows and
                // "005" for outsourcing rows.
                if ((purSet.contains(row.getBizEntityObject()) && row.isSubbillInvoiceverify()
                        && "001".equals(this.elementMap.get(subElementId).getType()))
                        || (ominSet.contains(row.getBizEntityObject()) && row.isSubbillInvoiceverify()
                        && "005".equals(this.elementMap.get(subElementId).getType()))){
                    continue;
                }
                // The adjustment is the group cost minus the row's own cost for the same key.
                adjustCost = entry.getValue().subtract(row.getCost((Long) entry.getKey()));
            } else {
                //单个组算 外采单独成本项目
                String entryField = (String) entry.getKey();
                // Without elements the keys are field names: materialcost is skipped for purchase
                // rows and processcost for outsourcing rows.
                if ((purSet.contains(row.getBizEntityObject()) && row.isSubbillInvoiceverify()
                        && "materialcost".equals(entryField))
                        || (ominSet.contains(row.getBizEntityObject()) && row.isSubbillInvoiceverify()
                        && "processcost".equals(entryField))){
                    continue;
                }

                adjustCost = entry.getValue().subtract(row.getCost((String) entry.getKey()));
            }
            // Zero differences create nothing, so a row whose costs already match the group yields
            // null.
            if (adjustCost.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // Created lazily with create type "F" on the first non-zero difference.
            if (adjustInfo == null) {
                adjustInfo = CostAdjustInfo.createCostAdjustByRecord(row.getHeadid(), row.getEntryId(), callbilltype,
                        "F", null); // 成组原始单据生成成本调整单
            }
            totalAdjustAmt = totalAdjustAmt.add(adjustCost);
            if (row.isCalbycostelement()) {
                adjustInfo.setAdjustCost(this.getElementMap().get((Long) entry.getKey()), adjustCost);
            }
        }
        if (adjustInfo != null) {
            if (!row.isCalbycostelement()) {
                // Without elements the summed difference goes to the default material element;
                // group costs {materialcost 120, processcost 30} against row costs 100 and 30 give
                // 20 there.
                adjustInfo.setAdjustCost(this.getElementMap().get(LocalRow.DEFAULT_MATERIAL_SUBCOSTELEMENT), totalAdjustAmt);
            }
            // Keyed by adjustment entry id, so a later adjustment with the same id replaces this
            // one before flushCostAdjust.
            this.adjustInfoMap.put(adjustInfo.getCostAdjustEntryId(), adjustInfo);
        }
        return adjustInfo;
    }

    /**
     * 在新事务中写入计算报告
     */
    protected final void insertCalRpt() {
        // The report is written in its own transaction separate from any surrounding one; on any
        // exception that transaction is marked for rollback and the exception rethrown.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // No report is written for data of a period other than the account's current one,
                // when report writing is off, or when only error reports are wanted and the status
                // is success.
                if (this.isLastPeriodData() || !ctx.isWriteRpt()
                        || (ctx.isOnlyWriteErrRpt() && holder.getCalStatusValue().equals(RptStatus.SUCESS.getValue()))) {
                    // 非当前期间、不写报告或只写异常报告且计算成功时跳过
                    return;
                }
                this.holder.flushRptInfo(new DBRoute("cal"));
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }

    protected String toBigDecimalString(BigDecimal bigdecimal) {
        // Plain notation with negatives kept in brackets: -1.50 is shown as "(-1.50)".
        String bgStr = bigdecimal.toPlainString();
        if (bigdecimal.signum() < 0) {
            bgStr = "(" + bgStr + ")";
        }
        return bgStr;
    }

    /**
     * 创建调整对象，并加入调整数组中
     */
    protected CostAdjustInfo createCostAdjustInfo(LocalRow row,
                                                  String callBillType, String createType, DynamicObject costAdjustOutBillType) {
        CostAdjustInfo info = null;
        // Record rows create a record-based adjustment; the bill-type flag is true only for
        // outbound rows that are neither source nor destination of a group and have create type
        // "N".
        if ("1".equals(row.getRowtype())) { // 来源于分录记录的成本调整。
            boolean isBillTypeToCostAdjust = "OUT".equals(row.getCalbilltype()) && !row.isDestBill()
                    && !row.isSrcBill() && "N".equals(createType);
            info = CostAdjustInfo.createCostAdjustByRecord(row.getHeadid(),
                    row.getEntryId(), callBillType, createType, costAdjustOutBillType, isBillTypeToCostAdjust);
        } else if ("2".equals(row.getRowtype())) {
            // Adjustment rows create an adjustment-based one; any other row type returns null and
            // registers nothing.
            info = CostAdjustInfo.createCostAdjustByAdjust(row.getHeadid(),
                    row.getEntryId(), callBillType, createType, costAdjustOutBillType);
        }
        if (info != null) {
            this.adjustInfoMap.put(info.getCostAdjustEntryId(), info);
        }
        return info;
    }

    /**
     * 创建追溯成本调整对象，并加入调整数组中
     * 
     * @param row
     * @param callBillType
     * @param createType
     * @param costAdjustOutBillType
     * @param calRetroActiveInfo
     * @return
     */
    protected CostAdjustInfo createRetroCostAdjustInfo(LocalRow row,
                                                         String callBillType, String createType, DynamicObject costAdjustOutBillType, CalRetroActiveInfo calRetroActiveInfo) {
        // Registered only when a non-null adjustment is returned, keyed by its entry id like the
        // others.
        CostAdjustInfo info = CostAdjustInfo.createCalRetroCostAdjustByAdjust(row.getHeadid(),
                row.getEntryId(), callBillType, createType, costAdjustOutBillType, calRetroActiveInfo);
        if (info != null) {
            this.adjustInfoMap.put(info.getCostAdjustEntryId(), info);
        }
        return info;
    }

    private void dealBalanceData(DataSet balanceData) {
        Set<Long> balanceIdSet = new HashSet<>(16);
        while (balanceData.hasNext()) {
            Row row = balanceData.next();
            Long balanceId = row.getLong("id");
            // The same balance id can arrive more than once; only its first row is summed.
            if (balanceIdSet.contains(balanceId)) {
                // 相同余额记录只取一次
                continue;
            }
            balanceIdSet.add(balanceId);
            if (isEmptyRange) {
                holder.addDivideBasisValue(row.getString("divideBasisValue"));
            }
            BigDecimal actualcost = row.getBigDecimal("actualcost");
            BigDecimal qty = row.getBigDecimal("baseqty");
            for (Long elementId : this.getElementMap().keySet()) {
                BigDecimal elementBalance = currentTotalElementCost.get(elementId);
                // Element balances come from columns named by element id; the map must already
                // hold each key from initCalRangeInfo.
                currentTotalElementCost.put(elementId, elementBalance.add(row.getBigDecimal(elementId.toString())));
            }
            // Balance cost and quantity are added without rounding.
            currentTotalCost = currentTotalCost.add(actualcost);
            currentTotalQty = currentTotalQty.add(qty);
        }
    }

    protected void addRptBeginData(DataSet balanceData) {
        // 写入期初余额
        int index = holder.createNewEntry();
        // The opening line uses the same "qty*unit=amount" format as the closing line.
        holder.setBillType(index, ResManager.loadKDString("期初余额", "AbstractAccountType_4",
                "fi-calx-algox"));
        StringBuilder formula = new StringBuilder();
        formula.append(this.toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        BigDecimal unitActualCost;
        if (currentTotalQty.compareTo(BigDecimal.ZERO) == 0) {
            unitActualCost = BigDecimal.ZERO.setScale(pricePrecision);
        } else {
            unitActualCost = currentTotalCost.divide(currentTotalQty, pricePrecision, RoundingMode.HALF_UP);
        }
        formula.append(this.toBigDecimalString(unitActualCost));
        formula.append('=');
        formula.append(this.toBigDecimalString(currentTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        holder.setBalanceFormula(index, formula.toString());
        // Only weighted, special-price and in-time moving average accounts track opening price
        // sign and the all-zero flags.
        if (AccountTypeEnum.WEIGHTAVG.getValue().equals(accountType)
                || AccountTypeEnum.SPPRICE.getValue().equals(accountType)
                || AccountTypeEnum.MOVEDAVG_INTIME.getValue().equals(accountType)) {
            // BeginPrice becomes -1, 0 or 1 by the sign of the opening unit price; a negative or
            // positive price also clears beginAmtAllZero.
            if (unitActualCost.compareTo(BigDecimal.ZERO) < 0) {
                this.BeginPrice = -1;
                this.beginAmtAllZero = false;
            } else if (unitActualCost.compareTo(BigDecimal.ZERO) == 0) {
                this.BeginPrice = 0;
            } else {
                this.beginAmtAllZero = false;
            }
            // Any non-zero opening quantity clears beginQtyAllZero.
            if (BigDecimal.ZERO.compareTo(currentTotalQty) != 0) {
                this.beginQtyAllZero = false;
            }
            // 期初金额和数量都为0时，标记结存无效
            if ((this.currentTotalCost == null && this.currentTotalQty == null) || (this.currentTotalCost != null && this.currentTotalQty != null
                    && BigDecimal.ZERO.compareTo(this.currentTotalCost) == 0 && BigDecimal.ZERO.compareTo(this.currentTotalQty) == 0)) {
                // Zero opening cost together with zero opening quantity marks the balance as
                // invalid.
                this.setInvalidCalBal(true);
            }

        }
        // 成本项目期初写入
        for (Map.Entry<Long, BigDecimal> entry : currentTotalElementCost.entrySet()) {
            Long elementId = entry.getKey();
            BigDecimal elementBalance = entry.getValue();
            // 按成本项目核算时，只写入金额非0的成本项目
            if (elementBalance.compareTo(BigDecimal.ZERO) != 0 && this.calbycostelement) {
                // Per-element opening lines are written only when calculating by element and only
                // for non-zero elements.
                int subIndex = this.holder.createNewSubEntry(index,
                        this.getElementMap().get(elementId).getName());
                formula.setLength(0);
                formula.append(this.toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
                formula.append('*');
                // Zero quantity shows a zero price at price precision; otherwise the element
                // balance is divided by quantity, HALF_UP.
                formula.append(this.toBigDecimalString(currentTotalQty.compareTo(BigDecimal.ZERO) == 0
                        ? BigDecimal.ZERO.setScale(pricePrecision)
                        : elementBalance.divide(currentTotalQty, pricePrecision, RoundingMode.HALF_UP)));
                formula.append('=');
                formula.append(this.toBigDecimalString(elementBalance.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
                holder.setBalanceFormula(subIndex, formula.toString());
            }
        }
    }

    private void initCalRangeInfo(Row row) {
        // Called once, with the first row of the range, and copies the range-wide fields from it.
        this.setCalOrgId(row.getLong("calorg"));
        this.costAccountId = row.getLong("costaccount");
        this.materialId = row.getLong("material");
        this.amtPrecision = row.getInteger("amtprecision");
        this.pricePrecision = row.getInteger("priceprecision");
        this.qtyPrecision = row.getInteger("qtyprecision");
        this.currency = row.getLong("localcurrency");
        this.periodId = row.getLong("periodid");
        this.accountType = row.getString("accountType");
        this.calDimension = row.getLong("calDimension");
        this.calDimensionStr = row.getString("calDimensionStr");
        // 去除最后一个,符号
        if (!StringUtils.isEmpty(this.calDimensionStr) && this.calDimensionStr.endsWith(",")) {
            // A trailing comma is removed so the later split yields no empty last name.
            this.calDimensionStr = this.calDimensionStr.substring(0, this.calDimensionStr.length() - 1);
        }

        // Each named dimension takes its id from the column of the same name, with zero when the
        // column is null.
        if (!StringUtils.isEmpty(this.calDimensionStr)) {
            String[] calDimensions = this.calDimensionStr.split(",");
            if (calDimensions != null && calDimensions.length > 0) {
                for (String calDimension : calDimensions) {

                    if (StringUtils.isEmpty(calDimension)) {
                        continue;
                    }

                    if ("assist".equals(calDimension)) {
                        // 辅助属性
                        this.assistId = row.getLong(calDimension);
                        if (this.assistId == null) {
                            this.assistId = 0L;
                        }
                    } else if ("configuredcode".equals(calDimension)) {
                        // 配置代码
                        this.configuredcodeId = row.getLong(calDimension);
                        if (this.configuredcodeId == null) {
                            this.configuredcodeId = 0L;
                        }
                    } else if ("project".equals(calDimension)) {
                        // 项目
                        this.projectId = row.getLong(calDimension);
                        if (this.projectId == null) {
                            this.projectId = 0L;
                        }
                    } else if ("tracknumber".equals(calDimension)) {
                        // 跟踪号
                        this.tracknumberId = row.getLong(calDimension);
                        if (this.tracknumberId == null) {
                            this.tracknumberId = 0L;
                        }
                    }
                }

            }
        }

        // 计算维度值
        this.calDimensionValue = row.getString("calDimensionValue");
        // 成本域ID
        this.costDomainKey = row.getString("costdomainid");
        // 核算口径
        this.divideBasis = row.getLong("divideBasis");
        this.divideBasisStr = row.getString("divideBasisStr");
        // 去除最后一个,符号
        if (this.divideBasisStr.endsWith(",")) {
            // divideBasisStr is read without an empty check, unlike calDimensionStr above.
            this.divideBasisStr = this.divideBasisStr.substring(0, this.divideBasisStr.length() - 1);
        }
        this.divideBasisValue = row.getString("divideBasisValue");
        this.calRangeId = row.getLong("calRange");
        this.isEmptyRange = row.getBoolean("isEmptyRange");
        // The report holder is filled only after every range field it copies has been set.
        this.initRptHolder();
        // 加载结转周期参数
        this.loadParameters();
        // 初始化结存项目表
        Map<Long, CostSubElement> elementNameMap = this.getElementMap();
        // Totals start at zero for every element key, the precondition the accumulators rely on;
        // loadParameters must run first so the key set is right.
        this.currentTotalElementCost = new HashMap<>(elementNameMap.size());
        for (Long elementId : elementNameMap.keySet()) {
            this.currentTotalElementCost.put(elementId, BigDecimal.ZERO);
        }
        // A non-adjustment inbound row with non-zero quantity clears inBillQtyAllZero.
        if (!"2".equals(row.getString("rowtype")) && "IN".equals(row.getString("calbilltype"))) {
            BigDecimal qty = row.getBigDecimal("baseqty") == null ? BigDecimal.ZERO : row.getBigDecimal("baseqty");
            if (BigDecimal.ZERO.compareTo(qty) != 0) {
                //期末零单价重要条件：入库数量是否为零
                this.inBillQtyAllZero = false;
            }
        }
    }

    private void initRptHolder() {
        this.holder.setCalDimensionID(this.calDimension);
        this.holder.setDivideBasisID(this.divideBasis);
        this.holder.setCalDimensionValue(this.calDimensionValue);
        this.holder.setAccountType(this.accountType);
        this.holder.setCalOrgID(this.getCalOrgId());
        this.holder.setCostAccountID(this.costAccountId);
        this.holder.setMaterialID(this.materialId);
        this.holder.setPeriodID(this.periodId);
        this.holder.setCalRangeID(this.calRangeId);
        // 维度信息
        this.holder.setAssistId(this.assistId);
        this.holder.setConfiguredcodeId(this.configuredcodeId);
        this.holder.setProjectId(this.projectId);
        this.holder.setTracknumberId(this.tracknumberId);
        // 计算编号
        this.holder.setCalNumber(ctx.getCalNumber());
        // 使用矩阵核算
        boolean matrix = ctx.enableMatrix();
        this.holder.setMatrix(matrix);

        boolean costatenddateenable = ctx.enableCostatenddateenable();
        this.holder.setCostatenddateenable(costatenddateenable);
        this.holder.setCostdomainkey(costDomainKey);
        if (costatenddateenable) {
            Date costatenddate = ctx.getCostatenddate();
            this.holder.setCostatenddate(costatenddate);
        }
    }

    /**
     * 为成本记录行取价
     *
     * @param row         正在处理的单据
     * @param priceObject 取价对象
     */

    protected final void getCostPrice4CostRecord(LocalRow row, String priceObject) {
        // Only cost record rows are priced; adjustment rows are left as they are.
        if (!("1".equals(row.getRowtype()))) {
            return;
        }
        CostPriceResultInfo priceResult = getCostPrice(row.getHeadid(), row.getEntryId(), row.getRowtype(), priceObject);
        // The result is stored on the row even when it is null or failed.
        row.setPriceResult(priceResult);
        // 取价失败时标记
        if (priceResult == null || !priceResult.isSuccess()) {
            // Any failure makes getEndErrorMsg report a price failure for the whole range.
            hasPriceFailedBill = true;
        }

    }

    protected final CostPriceResultInfo getCostPrice(Long rowHeadId, Long rowEntryId, String rowType, String priceConstant) {
        CostPriceResultInfo result = null;

        // The price helper is given the cost record or cost adjustment entity by row type, plus
        // the context's zero, negative average, negative quantity and negative balance price
        // flags; other row types return null.
        if ("1".equals(rowType)) {
            // 成本记录取价
            result = this.ctx.getPriceHelper().getPriceFromEntryId("cal_costrecord_subentity",
                    rowHeadId, rowEntryId,
                    priceConstant, this.ctx.enableZeroPrice(), this.ctx.enableAvgNegPrice(),
                    this.ctx.enableNegQtyPrice(), this.ctx.enableBalanceNeg());
        } else if ("2".equals(rowType)) {
            // 成本调整单取价
            result = this.ctx.getPriceHelper().getPriceFromEntryId("cal_costadjust_subentity", rowHeadId, rowEntryId, priceConstant,
                    this.ctx.enableZeroPrice(), this.ctx.enableAvgNegPrice(), this.ctx.enableNegQtyPrice(), this.ctx.enableBalanceNeg());
        }
        return result;

    }

    public int getCalPricePrecision() {
        return calPricePrecision;
    }

    public void setCalPricePrecision(int calPricePrecision) {
        this.calPricePrecision = calPricePrecision;
    }

    public long getCalOrgId() {
        return calOrgId;
    }

    public void setCalOrgId(long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public int getQtyPrecision() {
        return qtyPrecision;
    }

    public void setQtyPrecision(int qtyPrecision) {
        this.qtyPrecision = qtyPrecision;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public int getRunningMode() {
        return runningMode;
    }

    /**
     * 判断计算数据的期间是否不是成本账簿的当前期间
     *
     * @return
     */
    private Boolean isLastPeriodData() {
        // Without an entry for this cost account the data counts as current.
        if (costAccountMap.get(costAccountId) == null) {
            return Boolean.FALSE;
        }
        Long costAccountPeriodid = costAccountMap.get(costAccountId).getCurrentPeriod();
        // True when the account's current period id differs from this range's, for example 8
        // against 7; a null current period counts as current.
        if (costAccountPeriodid != null && costAccountPeriodid.compareTo(periodId) != 0) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * 组算后处理：按附加比例调整成本，并执行组算扩展实现
     *
     * @return
     */
    protected Map<Long, String> afterCalcGroupCost(List<LocalRow> oldInGroupRows) {
        // Null rows are removed before the percent step and the extension chain.
        List<LocalRow> inGroupRows = new ArrayList<>(16);
        for (LocalRow inGroupRow : oldInGroupRows) {
            if (inGroupRow == null) {
                continue;
            }
            inGroupRows.add(inGroupRow);
        }
        // 按附加比例调整成本
        this.addPriceByPercent(inGroupRows);

        List<String> implClassList = this.ctx.getCalGroupCostImplClasses();
        CalServiceHelper calServiceHelper = new CalServiceHelper();
        // Returns null when no rows remain after the nulls are removed.
        if (inGroupRows == null || inGroupRows.size() < 1) {
            return null;
        }
        // Actual cost of the first row is logged before and after the chain so a change made by
        // the extensions can be seen.
        BigDecimal actualCost = inGroupRows.get(0) == null ? BigDecimal.ZERO : inGroupRows.get(0).getActualCost();

        Long entryid = inGroupRows.get(0) == null ? Long.valueOf(0L) : inGroupRows.get(0).getEntryId();
        DiffAllocHelper.writeLog(logger, "AbstractAccountType_afterCalcGroupCost_billentryid:" + entryid + "_before_afterCalcGroupCost_actualcost:" + actualCost);
        Long currtime = System.currentTimeMillis();

        // Runs the configured extension classes on the rows; the map they return is passed back to
        // the caller.
        Map<Long, String> result = calServiceHelper.doBizChain(implClassList, inGroupRows);

        Long times = System.currentTimeMillis() - currtime;
        DiffAllocHelper.writeLog(logger, "AbstractAccountType_afterCalcGroupCost_time:" + times + "ms");
        actualCost = inGroupRows.get(0) == null ? BigDecimal.ZERO : inGroupRows.get(0).getActualCost();

        DiffAllocHelper.writeLog(logger, "AbstractAccountType_afterCalcGroupCost_billentryid:" + entryid + "_after_afterCalcGroupCost_actualcost:" + actualCost);

        return result;
    }

    /*
     * 按附加比例调整成组已计算行的成本
     */
    private void addPriceByPercent(List<LocalRow> inGroupRows) {
        for (LocalRow destRow : inGroupRows) {
            // Only rows already computed by the group are scaled.
            if (!destRow.isGroupCostCalculated()) {
                continue;

            }
            // A percent of 5 becomes a factor of 1.05, so an element cost of 200 becomes 210.00 at
            // the row's amount precision.
            BigDecimal addPricePercent = destRow.getAddPricePercent();
            int destAmtPrecision = destRow.getAmtprecision();
            boolean isPriced = destRow.isPriced();
            // 未设置附加比例时跳过
            if (addPricePercent == null || addPricePercent.compareTo(BigDecimal.ZERO) == 0) {
                // A null or zero percent leaves the row unchanged.
                continue;
            }
            // 附加比例换算为成本倍数
            addPricePercent = BigDecimal.ONE.add(addPricePercent.divide(new BigDecimal(100), 10, RoundingMode.HALF_UP));
            boolean isVoucher = destRow.isCostDetermined();
            ParamCache paramCache = this.ctx.getParamCache();

            Set<Object> purSet = (Set<Object>) paramCache.getParamValue("purBizEntityObjectSet");
            Set<Object> ominSet = (Set<Object>) paramCache.getParamValue("ominBizEntityObjectSet");

            // 成本已确定或已取价的行不调整
            if (isVoucher || isPriced) {
                // Rows with a fixed cost or that were already priced are not scaled.
                continue;
            }
            for (Map.Entry<Object, BigDecimal> groupCostEntry : destRow.getGroupCostAmtMap().entrySet()) {
                if (destRow.isCalbycostelement()) {
                    // 发票核销的采购、委外成本项目不调整
                    Long subElementId = (Long) groupCostEntry.getKey();

                    // Invoice-verified purchase material (type "001") and outsourcing processing
                    // (type "005") elements keep their cost.
                    if ((purSet.contains(destRow.getBizEntityObject()) && destRow.isSubbillInvoiceverify()
                            && "001".equals(this.elementMap.get(subElementId).getType()))
                            || (ominSet.contains(destRow.getBizEntityObject()) && destRow.isSubbillInvoiceverify()
                            && "005".equals(this.elementMap.get(subElementId).getType()))){
                        continue;
                    }

                    BigDecimal destCost = destRow.getCost(subElementId);
                    destCost = destCost == null ? BigDecimal.ZERO : destCost;
                    // Rounding mode 4 is BigDecimal.ROUND_HALF_UP.
                    destCost = destCost.multiply(addPricePercent).setScale(destAmtPrecision, 4);
                    destRow.setCost(subElementId, destCost);
                } else {
                    //单个组算 外采单独成本项目
                    String entryField = (String) groupCostEntry.getKey();
                    if ((purSet.contains(destRow.getBizEntityObject()) && destRow.isSubbillInvoiceverify()
                            && "materialcost".equals(entryField))
                            || (ominSet.contains(destRow.getBizEntityObject()) && destRow.isSubbillInvoiceverify()
                            && "processcost".equals(entryField))) {
                        continue;
                    }
                    BigDecimal destCost = destRow.getCost(entryField);
                    destCost = destCost == null ? BigDecimal.ZERO : destCost;
                    destCost = destCost.multiply(addPricePercent).setScale(destAmtPrecision, 4);
                    destRow.setCost(entryField, destCost);
                }
                // Once any cost is scaled, no group adjustment bill is generated for this row in
                // addGroupBillCostAdjustInfo.
                destRow.setGenGroupAdjBill(false);

            }
            // The actual cost is recomputed from the scaled element costs.
            destRow.refreshActualCost();

        }

    }

    protected Long getPeriodId() {
        return this.periodId;
    }

    /**
     * Default hook that keeps every row; subclasses may filter by the cost end date.
     */
    protected DataSet filterEndDate(DataSet data, Date costatenddate) {
        return data;
    }

    /**
     * Subclasses set these flags while computing; writeEndRpt and getEndWarnMsg use them to decide
     * the zero-price warnings.
     */
    protected void setWeightOutBillUnitAmtAllZero(boolean value) {
        this.weightOutBillUnitAmtAllZero = value;
    }

    protected void setWeightInBillAmtAllZero(boolean value) {
        this.weightInBillAmtAllZero = value;
    }
}
