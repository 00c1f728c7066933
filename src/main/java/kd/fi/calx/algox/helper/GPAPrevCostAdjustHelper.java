/*
 * Creates and audits outbound cost adjustment bills for earlier-period inbound adjustments under
 * full-process weighted average costing. dealOutAdjustGpa handles each calculation range in turn.
 * It first unaudits and deletes earlier createtype V bills, then queries the audited prior
 * adjustments and joins them to cost record quantities and period-end balances. For each row whose
 * summed adjustment quantity exceeds the balance, dealGPARageOutCost works out an amount and
 * builds bills, and auditCostAjust saves and audits them in batches. The shared inAdjBillIdSet
 * links the two steps: bill building adds the ids of the source bills, and a successful audit
 * clears it, so bills must be built before their batch is audited.
 */
package kd.fi.calx.algox.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.BalanceDimFieldParser;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.CalRetroActiveInfo;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.CostAdjustDetailParams;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.function.PrevCaldimensionFieldMapFunction;
import kd.fi.calx.algox.util.ArrayUtils;

/**
 * One instance carries inAdjBillIdSet from bill building into auditing, so a single
 * dealOutAdjustGpa run should own an instance while it works.
 */
public class GPAPrevCostAdjustHelper {
    private static final Log logger = LogFactory.getLog(GPAPrevCostAdjustHelper.class);
    /**
     * Create-type codes that getInAllAdjustSet accepts as previous-period adjustment bills. The
     * bills built here carry createtype V, which is not in this list, so this class never reads
     * its own output back as input.
     */
    private static final String[] PREVCOST_ADJUSTBILL_CREATETYPE = {"B", "U", "I", "J", "D", "B-A1"};
    private BalanceDimFieldParser balanceDimFieldParser;
    /**
     * Balance dimension field names from the parser. They are added to the columns kept by the
     * record join in dealOutAdjustGpa and are exposed unchanged by getDimFields.
     */
    private Set<String> dimFields;
    /**
     * Ids of the source adjustment bills whose entries were copied into new bills. auditCostAjust
     * loads these bills to read cost element details and clears the set only after a successful
     * audit.
     */
    private Set<Long> inAdjBillIdSet;
    /**
     * When false, both audit and unaudit pass not_update_bal, so the balance table is not written
     * back.
     */
    private boolean daily_bal;

    public GPAPrevCostAdjustHelper() {
        // The parameter is read once, here, so later changes to it are not seen by an existing
        // instance.
        daily_bal = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DAILY_BAL);
        balanceDimFieldParser = new BalanceDimFieldParser();
        dimFields = balanceDimFieldParser.getDimFields();
        inAdjBillIdSet = new HashSet<>(16);
    }

    /**
     * 全过程加权平均处理差异单
     */
    public void dealOutAdjustGpa(CalOutDataRangeHolder holder) {
        // Distinct cost accounts across all ranges, so booktype is fetched in a single query
        // instead of once per range.
        Set<Long> costaccountSet = new HashSet<>(16);
        Map<Long, Long> accountBookTypeMap = new HashMap<>(16);
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            costaccountSet.add(range.getCostAccountId());
        }
        // With no ranges the query is skipped, and the range loop below does nothing either.
        if (!costaccountSet.isEmpty()) {
            QFilter filter = new QFilter("id", "in", costaccountSet);
            DataSet costaccountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_bd_costaccount", "id,booktype", filter.toArray(), null);
            // A cost account missing from the query result gets a null booktype. That null then
            // goes to getRetroActiveRuleMap and becomes the second half of the rule key built
            // below.
            for (Row account : costaccountDataSet) {
                Long booktype = account.getLong("booktype");
                accountBookTypeMap.put(account.getLong("id"), booktype);
            }
        }
        // Each range is processed on its own. An audit or unaudit failure throws KDBizException
        // out of this loop, so the ranges after it are not processed.
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            boolean isCalRetroactiveRule = false;
            Long period = range.getPeriodId();
            // An empty material set means the queries below add no material filter.
            Set<Long> materialSet = getMaterialSetByRange(range);
            Long costaccountId = range.getCostAccountId();
            Long calRangeId = range.getCalRangeId();
            Long calOrgId = range.getCalOrgId();
            // 获取启用追溯规则缓存的成本账册
            Map<String, Map<String, Set<String>>> retroActiveRuleMap = CalRetroActiveHelper.getRetroActiveRuleMap(calOrgId,
                    accountBookTypeMap.get(costaccountId));
            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> retroActiveRuleMap:" + retroActiveRuleMap);
            if (retroActiveRuleMap != null && !retroActiveRuleMap.isEmpty()) {
                isCalRetroactiveRule = true;
            }
            // 删除前期调整单
            AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);
            Boolean deleteprecostadj = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam,
                    "deleteprecostadj");
            String prevCostParam = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParam,
                    "prevcostadjustparam");
            // 删除参数为空、值为是或前期成本参数不为no时，执行删除
            if (deleteprecostadj == null || deleteprecostadj || !"no".equals(prevCostParam)) {
                // A bill id of 0L means no id restriction, so every audited V bill for this
                // period, account, range and material set is unaudited and deleted before new ones
                // are built. This keeps a rerun from stacking a second set of bills.
                unauditVCreateTypeAdjust(period, materialSet, costaccountId, calRangeId, 0L);
            }
            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> prevCostParam:" + prevCostParam);
            // Only proportion and all go on to build bills. Any other value, including null or no,
            // stops after the deletion step, so a range with prevcostadjustparam no ends with no V
            // bills at all.
            if (!"proportion".equals(prevCostParam) && !"all".equals(prevCostParam)) {
                continue;
            }
            // 1、获取入库调整行
            DataSet inAllAdjustSet = getInAllAdjustSet(period, materialSet, costaccountId, calRangeId, 0L);
            // These rule key sets stay empty when no retroactive rule applies, and the map
            // function and balance lookup below then get an empty set.
            Set<String> muladjustsumkeySet = new HashSet<>(16);
            Set<String> muloutsumkeySets = new HashSet<>(16);
            Set<String> redataranfilterSets = new HashSet<>(16);
            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> dealOutAdjustGpa inAllAdjustSet0");
            Set<Long> recordEntryIds = new HashSet<>(16);
            Set<Long> materialEntryIds = new HashSet<>(16);
            Set<Long> recordIds = new HashSet<>(16);
            Set<Long> wfIds = new HashSet<>(16);
            if (isCalRetroactiveRule) {
                // The rule map is keyed as calOrgId_booktype. For example, org 100 with booktype 7
                // looks up "100_7".
                String key = calOrgId + "_" + accountBookTypeMap.get(costaccountId);
                Map<String, Set<String>> map = retroActiveRuleMap.get(key);
                if (map != null && !map.isEmpty()) {
                    muladjustsumkeySet.addAll(map.get("muladjustsumkey"));
                    muloutsumkeySets.addAll(map.get("muloutsumkey"));
                    redataranfilterSets.addAll(map.get("redataranfilter"));
                }
            }
            // The loop iterates a copy so that inAllAdjustSet can still be mapped and joined
            // below. It gathers the ids used to fetch cost records and the material and flow ids
            // used later.
            for (Row row : inAllAdjustSet.copy()) {
                recordEntryIds.add(row.getLong("invbillentryid"));
                materialEntryIds.add(row.getLong("material"));
                recordIds.add(row.getLong("invbillid"));
                wfIds.add(row.getLong("wfid"));
            }
            // With no inbound entries there is nothing to join. The range is skipped, although its
            // old V bills have already been deleted.
            if (recordEntryIds.isEmpty() || recordIds.isEmpty()) {
                continue;
            }
            //获取入库调整单的辅助维度+成本维度计算字段
            inAllAdjustSet = inAllAdjustSet.map(
                    new PrevCaldimensionFieldMapFunction(inAllAdjustSet.getRowMeta(), costaccountId,
                            muladjustsumkeySet));
            // 2、获取入库单据数量
            DataSet inRecordSet = getCostRecordBaseqty(recordEntryIds, recordIds, isCalRetroactiveRule);
            // Finds the earliest period begin date among the records, skipping nulls. For dates
            // [null, March 1, Feb 1] the value goes null, then March 1, then Feb 1. It stays null
            // if no record has a date or the rule is inactive.
            Date minBookDate = null;
            if (isCalRetroactiveRule) {
                for (Row row : inRecordSet.copy()) {
                    Date begindate = row.getDate("begindate");
                    if (minBookDate == null) {
                        minBookDate = begindate;
                    } else {
                        if (null != begindate) {
                            if (minBookDate.compareTo(begindate) > 0) {
                                minBookDate = begindate;
                            }
                        }
                    }
                }
            }
            // The join keeps these adjustment fields plus every balance dimension on the left, and
            // only baseqty from the cost records on the right.
            String[] joinDims = dimFields.toArray(new String[0]);
            String[] leftFields = ArrayUtils.concatAll(
                    new String[]{"calorg", "id", "entryid", "invbillentryid", "createtype", "accounttype",
                            "periodid", "entryseq", "adjustamt", "invbizdate", "amtprecision", "singleadjustamt",
                            "calrange", "caldimensionvalue", "wfid"}, new String[][]{joinDims});
            String[] rightFields = new String[]{"baseqty"};

            // A left join keeps adjustment rows that have no matching cost record entry. Those
            // rows carry a null baseqty into the grouping below.
            inAllAdjustSet = inAllAdjustSet.leftJoin(inRecordSet) // 从数据集合通过关联取得本期调整入库行
                    .on("invbillentryid", "entryid") // 根据成本记录行id关联
                    .select(leftFields, rightFields).finish();

            //有wfid的汇总表为准
            inAllAdjustSet = PrevCostAdjustHelper.joinWfBaseQty(inAllAdjustSet, wfIds, "baseqty");

            // 一个入库行可能有多个调整行。要按入库行、计算类型汇总入库数量，防止流水表的入库行中出现不同的入库数量
            DataSet unRepeatAdjustSet = inAllAdjustSet.copy().groupBy(
                    new String[]{"invbillentryid", "createtype", "caldimensionvalue"}).max("baseqty").sum("adjustamt").finish();

            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> dealOutAdjustGpa inAllAdjustSet1");

            // Totals per createtype and caldimensionvalue. Inbound entries A (10, 50) and B (5,
            // 25) in the same group give a total quantity of 15 and a total cost of 75.
            DataSet inSumAdjustSet = unRepeatAdjustSet.groupBy(new String[]{"createtype", "caldimensionvalue"}).sum("baseqty")
                    .sum("adjustamt").finish();
            // Every detail row keeps its own adjustamt and singleadjustamt and gains its group's
            // totals as totaladjustqty and totaladjustcost. The proportion formula in
            // dealGPARageOutCost needs both the row amount and the group totals.
            JoinDataSet joinAdjustSet = inAllAdjustSet.leftJoin(inSumAdjustSet); // 本期入库行明细关联本期入库合计行
            joinAdjustSet = joinOnSelectDims(joinAdjustSet, new String[]{"createtype", "caldimensionvalue"}); // 根据创建类型分组关联
            inAllAdjustSet = joinAdjustSet.select(inAllAdjustSet.getRowMeta().getFieldNames(),
                    new String[]{"baseqty as  totaladjustqty", "adjustamt as totaladjustcost"}).finish();

            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> dealOutAdjustGpa inAllAdjustSet2");
            Map<String, List<CalRetroActiveInfo>> caldimensionListDyMap = new HashMap<>(16);
            // 获取结存数量
            inAllAdjustSet = CalRetroActiveHelper.getBalanceSetQty(calRangeId, costaccountId, inAllAdjustSet,
                    materialEntryIds, new String[]{"caldimensionvalue"}, muladjustsumkeySet);
            // With a retroactive rule, outbound cost records from minBookDate onward are narrowed
            // to the caldimension values present in the rows. They are then grouped into lists per
            // caldimensionvalue that tell dealGPARageOutCost where to split each amount.
            if (isCalRetroactiveRule) {
                // 本期出库流水表获取数据
                DataSet outCostRecord = CalRetroActiveHelper.getOutCostRecordDataSet(muladjustsumkeySet, muloutsumkeySets,
                        costaccountId, redataranfilterSets, minBookDate, calRangeId, materialSet);
                Set<String> caldimensionvalueSets = new HashSet<>(16);
                for (Row row : inAllAdjustSet.copy()) {
                    caldimensionvalueSets.add(row.getString("caldimensionvalue"));
                }
                // If no row has a caldimension value, the map stays empty, and every row later
                // falls back to a single bill from createCostAdjustBill.
                if (!caldimensionvalueSets.isEmpty()) {
                    QFilter filter = new QFilter("caldimensionvalue", "in", caldimensionvalueSets);
                    outCostRecord = outCostRecord.filter(filter.toString());
                    caldimensionListDyMap = CalRetroActiveHelper.getCalRetroActiveInfoListMap(outCostRecord, calOrgId);
                }
                DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> dealOutAdjustGpa caldimensionListDyMap:" + caldimensionListDyMap);
            }
            DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> dealOutAdjustGpa inAllAdjustSet3");
            // Bills from many rows gather here and are audited in batches, not all at once at the
            // end.
            List<DynamicObject> outCostAdjustList = new ArrayList<DynamicObject>(16);
            // 只处理调整数量大于期末结存数量或无期末结存的行
            inAllAdjustSet = inAllAdjustSet.filter("totaladjustqty > periodendqty or periodendqty is null");
            for (Row row : inAllAdjustSet) {
                DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> dealOutAdjustGpa inAllAdjustSet4");
                // Returns zero, one or several bills for the row. Building them also adds the
                // row's source bill id to inAdjBillIdSet.
                Set<DynamicObject> outCostAdjustBills = dealGPARageOutCost(row, prevCostParam, caldimensionListDyMap,
                        isCalRetroactiveRule);
                if (outCostAdjustBills != null && !outCostAdjustBills.isEmpty()) {
                    outCostAdjustList.addAll(outCostAdjustBills);
                }
                // The batch is flushed once it holds more than 100 bills. Because each row's
                // source ids are added while its bills are built, every flushed batch finds its
                // sources in inAdjBillIdSet.
                if (outCostAdjustList.size() > 100) {
                    auditCostAjust(outCostAdjustList);
                    outCostAdjustList = new ArrayList<DynamicObject>(16);
                }
            }
            // Audits the remaining bills after the last row. A range that produced no bills makes
            // no audit call.
            if (outCostAdjustList != null && outCostAdjustList.size() > 0) {
                auditCostAjust(outCostAdjustList);
            }
        }
    }

    /**
     * Saves the new bills so they get ids, then reloads them and reads the cost elements of their
     * source entries. It audits them with validation skipped and throws KDBizException listing
     * every error if the audit fails.
     */
    void auditCostAjust(List<DynamicObject> outCostAdjustList) {
        DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> outCostAdjustList=" + outCostAdjustList.size());
        SaveServiceHelper.save(outCostAdjustList.toArray(new DynamicObject[outCostAdjustList.size()]));
        Set<Long> outAdjustIdset = new HashSet<>(outCostAdjustList.size());
        for (DynamicObject info : outCostAdjustList) {
            outAdjustIdset.add(info.getLong("id"));
        }
        DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> outcostAdjustSetIds:" + outAdjustIdset);
        // Reloading by id gives the saved bills, with their entry ids, which buildCostAdjustDetail
        // records in each parameter.
        DynamicObject[] outCostAdjusts = BusinessDataServiceHelper.load(outAdjustIdset.toArray(),
                EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
        DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> inAdjBillIdSet:" + inAdjBillIdSet);
        // 加载入库调整单
        DynamicObject[] inCostAdjusts = BusinessDataServiceHelper.load(inAdjBillIdSet.toArray(),
                EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
        // Maps each source entry id to its entry, so every out entry can find the cost element
        // detail through its srcbillentryid.
        Map<Long, DynamicObject> inAdjEntryInfoMap = getInAdjEntryInfoMap(inCostAdjusts);
        List<CostAdjustDetailParams> paramsList = buildCostAdjustDetail(outCostAdjusts, inAdjEntryInfoMap);
        OperateOption option = OperateOption.create();
        // The detail parameters go to the audit operation as a JSON string in the
        // CostAdjustDetailParms variable.
        String params = SerializationUtils.toJsonString(paramsList);
        DiffAllocHelper.writeLog(logger, "GPAPrevCostAdjustHelper_> outCostAdjustList params:" + params);
        option.setVariableValue("CostAdjustDetailParms", params);
        option.setVariableValue("ishasright", "true");
        // 跳过校验直接审核
        option.setVariableValue("ignoreValidation", "true");
        if (!daily_bal) {// 差异单审核的时候如果开关不打开不回写更新余额表。
            option.setVariableValue("not_update_bal", "true");
        }
        OperationResult result = OperationServiceHelper.executeOperate(
                "audit", "cal_costadjust_subentity",
                outCostAdjusts, option);
        // The message is the localized prefix, then the result message if it is not blank, then
        // one line per error entry. Throwing here leaves inAdjBillIdSet uncleared.
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            msg.append(ResManager.loadKDString("成本调整单审核失败：", "GPAPrevCostAdjustHelper_1", "fi-calx-algox", new Object[0]));
            String errorMsg = result.getMessage();
            if (!StringUtils.isBlank(errorMsg)) {
                msg.append(errorMsg);
            }
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            for (IOperateInfo error : errors) {
                OperateInfo operror = (OperateInfo) error;
                msg.append(operror.getMessage()).append('\n');
            }
            throw new KDBizException(msg.toString());
        }
        // Clearing after success makes the next batch load only its own source bills.
        if (inAdjBillIdSet != null && inAdjBillIdSet.size() > 0) {
            inAdjBillIdSet.clear();
        }
    }

    /**
     * Queries cost record entries by entry id, and by header id when header ids are given. The
     * caller joins the result on entryid.
     */
    DataSet getCostRecordBaseqty(Set<Long> recordEntryIds, Set<Long> recordIds, boolean isCalRetroactiveRule) {
        QFilter recordFilter = new QFilter("entry.id", "in", recordEntryIds);
        if (recordIds != null && recordIds.size() > 0) {
            recordFilter.and("id", "in", recordIds);
        }
        String recordFields = "entry.id as entryid,entry.baseqty as baseqty";
        if (isCalRetroactiveRule) {
            recordFields = "entry.id as entryid,entry.baseqty as baseqty,period.begindate as begindate";
        }
        DataSet inRecordSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord_subentity", recordFields,
                recordFilter.toArray(), null);
        return inRecordSet;
    }

    /**
     * Flattens the range's material sets into one set of Long ids by parsing each element's string
     * form, so a non-numeric element throws NumberFormatException. No sets, or only empty ones,
     * gives an empty set.
     */
    Set<Long> getMaterialSetByRange(CalOutDataRangeHolder.CalOutRange range) {
        Set<Long> materialSet = new HashSet<>(16);
        if (range.getMaterialSetList() != null && !range.getMaterialSetList().isEmpty()) {
            for (Set<Object> matSet : range.getMaterialSetList()) {
                for (Object mat : matSet) {
                    materialSet.add(Long.valueOf(mat.toString()));
                }
            }
        }
        return materialSet;
    }

    /**
     * Selects audited (billstatus C) previous-period adjustment entries for weighted average or
     * special price account types. Each non-null argument narrows the scope, and a null
     * costAdjustId or 0 adds no id filter.
     */
    DataSet getInAllAdjustSet(Long period, Set<Long> materialSet, Long costaccountId, Long calRangeId,
                              Long costAdjustId) {
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and("createtype", "in", PREVCOST_ADJUSTBILL_CREATETYPE);// 前期调整的类型
        if (costaccountId != null) {
            filter.and("costaccount", "=", costaccountId);
            // When the cost account has a current period, only entries with an inbound business
            // date before that period's start are kept. With no current period, no date limit
            // applies.
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costaccountId);
            if (currentPeriod != null) {
                Date beginDate = currentPeriod.getDate("begindate");
                filter.and("entryentity.invbizdate", "<", beginDate);
            }
        }
        if (period != null) {
            filter.and("period", "=", period);
        }
        if (calRangeId != null) {
            filter.and("entryentity.calrange", "=", calRangeId);
        }
        if (materialSet != null && materialSet.size() > 0) {
            filter.and("entryentity.material", "in", materialSet);
        }
        Set<String> accounttypeStr = new HashSet<>(16);
        accounttypeStr.add(AccountTypeEnum.WEIGHTAVG.getValue());
        accounttypeStr.add(AccountTypeEnum.SPPRICE.getValue());
        filter.and("entryentity.accounttype", "in", accounttypeStr);
        if (costAdjustId != null && costAdjustId.longValue() != 0L) {
            filter.and("id", "=", costAdjustId);
        }
        DataSet inAllAdjustSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costadjust_subentity", getCostAdjustBizField(), new QFilter[]{filter},
                null);
        return inAllAdjustSet;
    }

    /**
     * Finds the audited createtype V bills in the same scope as getInAllAdjustSet, without its
     * inbound-date limit. It passes their ids to deleteOutAdjusts in batches.
     */
    void unauditVCreateTypeAdjust(Long period, Set<Long> materialSet, Long costaccountId, Long calRangeId,
                                  Long costAdjustId) {
        QFilter filter = new QFilter("createtype", "=", "V");
        filter.and("billstatus", "=", "C");
        if (costaccountId != null) {
            filter.and("costaccount", "=", costaccountId);
        }
        if (period != null) {
            filter.and("period", "=", period);
        }
        if (calRangeId != null) {
            filter.and("entryentity.calrange", "=", calRangeId);
        }
        if (materialSet != null && materialSet.size() > 0) {
            filter.and("entryentity.material", "in", materialSet);
        }
        Set<String> accounttypeStr = new HashSet<>(16);
        accounttypeStr.add(AccountTypeEnum.WEIGHTAVG.getValue());
        accounttypeStr.add(AccountTypeEnum.SPPRICE.getValue());
        filter.and("entryentity.accounttype", "in", accounttypeStr);
        if (costAdjustId != null && costAdjustId.longValue() != 0L) {
            filter.and("id", "=", costAdjustId);
        }
        DataSet outAdjDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costadjust_subentity", "id", filter.toArray(), null);
        Set<Long> outAdjustIds = new HashSet<>(16);
        for (Row row : outAdjDs) {
            Long outAdjustId = row.getLong("id");
            outAdjustIds.add(outAdjustId);
            // A batch is flushed once it exceeds 100 ids, so 250 ids are handled as 101, 101 and
            // 48.
            if (outAdjustIds.size() > 100) {
                deleteOutAdjusts(filter, outAdjustIds);
                outAdjustIds = new HashSet<>(16);
            }
        }
        if (outAdjustIds.size() > 0) {
            deleteOutAdjusts(filter, outAdjustIds);
        }
    }

    /**
     * Unaudits the given bills with unwriteoff set and validation skipped, then deletes them by
     * id. The filter is used only in log lines.
     */
    private void deleteOutAdjusts(QFilter filter, Set<Long> outAdjustIds) {
        OperateOption op = OperateOption.create();
        op.setVariableValue("unwriteoff", "true");
        op.setVariableValue("ishasright", "true");
        // 跳过校验直接反审核
        op.setVariableValue("ignoreValidation", "true");
        if (!daily_bal) {// 差异单审核的时候如果开关不打开不回写更新余额表。
            op.setVariableValue("not_update_bal", "true");
        }
        OperationResult result = OperationServiceHelper.executeOperate("unaudit",
                "cal_costadjust_subentity", outAdjustIds.toArray(new Object[outAdjustIds.size()]),
                op);
        // A failed unaudit throws, with or without error entries, and nothing is deleted.
        if (!result.isSuccess()) {
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            StringBuilder msg = new StringBuilder();
            msg.append(ResManager.loadKDString("成本调整单反审核失败：", "GPAPrevCostAdjustHelper_0", "fi-calx-algox",
                    new Object[0]));
            String errorMsg = result.getMessage();
            if (!StringUtils.isBlank(errorMsg)) {
                msg.append(errorMsg);
            }
            if (!errors.isEmpty()) {
                // A set merges repeated error messages, so each distinct message appears once, in
                // no fixed order.
                Set<String> msgSet = new HashSet<>(16);
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    msgSet.add(operror.getMessage());
                }
                for (String msgString : msgSet) {
                    msg.append(msgString).append('\n');
                }
            }
            throw new KDBizException(msg.toString());
        } else {
            DiffAllocHelper.writeLog(logger, String.format(
                    ResManager.loadKDString("前期成本处理调用接口：成本调整单反审核信息:%1$s", "GPAPrevCostAdjustHelper_4",
                            "fi-calx-algox", new Object[0]),
                    result.getMessage()));
            // Only the first successful id is logged.
            DiffAllocHelper.writeLog(logger, String.format(
                    ResManager.loadKDString("前期成本处理调用接口：成本调整单反审核成功ID:%1$s", "GPAPrevCostAdjustHelper_5",
                            "fi-calx-algox", new Object[0]),
                    result.getSuccessPkIds().get(0)));
            DiffAllocHelper.writeLog(logger, String.format(
                    ResManager.loadKDString("前期成本处理调用接口：成本调整单删除开始:%1$s", "GPAPrevCostAdjustHelper_6",
                            "fi-calx-algox", new Object[0]),
                    filter));
            // Deletion targets exactly the ids that were unaudited, not the broader query filter.
            DeleteServiceHelper.delete("cal_costadjust_subentity",
                    new QFilter[]{new QFilter("id", "in", outAdjustIds)});
            DiffAllocHelper.writeLog(logger, String.format(
                    ResManager.loadKDString("前期成本处理调用接口：成本调整单删除结束:%1$s", "GPAPrevCostAdjustHelper_7",
                            "fi-calx-algox", new Object[0]),
                    filter));
        }
    }

    /**
     * Works out the amount to move for one detail row and builds bills for it. With a retroactive
     * split list the amount is spread over several bills. Otherwise one bill is built from the
     * source entry, and a zero amount builds nothing.
     */
    Set<DynamicObject> dealGPARageOutCost(Row row, String prevCostParam,
                                          Map<String, List<CalRetroActiveInfo>> caldimensionListDyMap, boolean isCalRetroactiveRule) {
        Set<DynamicObject> resultDys = new HashSet<DynamicObject>(16);
        BigDecimal outAdjustAmt = new BigDecimal("0");
        BigDecimal totaladjustqty = row.getBigDecimal("totaladjustqty");
        if (totaladjustqty != null) {
            DiffAllocHelper.writeLog(logger,
                    "GPAPrevCostAdjustHelper_> totaladjustqty=" + totaladjustqty.doubleValue());
        }
        // Despite the variable name, this is the period-end balance, and null is treated as zero.
        BigDecimal periodbeginqty = row.getBigDecimal("periodendqty");
        if (periodbeginqty != null) {
            DiffAllocHelper.writeLog(logger,
                    "GPAPrevCostAdjustHelper_> periodbeginqty =" + periodbeginqty.doubleValue());
        } else {
            periodbeginqty = BigDecimal.ZERO;
        }

        DynamicObject outCostAdjustBill = null;
        // 调整数量大于期末结存数量时生成前期调整
        if (totaladjustqty != null && periodbeginqty != null && totaladjustqty.compareTo(periodbeginqty) > 0) {
            BigDecimal totaladjustcost = row.getBigDecimal("totaladjustcost");
            DiffAllocHelper.writeLog(logger,
                    "GPAPrevCostAdjustHelper_> totaladjustcost=" + totaladjustcost.doubleValue());
            BigDecimal sinaleadjustcost = row.getBigDecimal("singleadjustamt");
            DiffAllocHelper.writeLog(logger,
                    "GPAPrevCostAdjustHelper_> sinaleadjustcost=" + sinaleadjustcost.doubleValue());
            // With a positive balance, proportion moves only the cost of the quantity beyond the
            // balance, shared by the row's own amount. Example: total cost 1000, total quantity
            // 100 and balance 40 give 1000×60/100 = 600. A row amount of 250 then gets
            // 600×250/1000 = 150 at the currency's precision. With all, the whole row amount
            // moves.
            if (periodbeginqty.compareTo(BigDecimal.ZERO) > 0) {
                DiffAllocHelper.writeLog(logger,
                        "GPAPrevCostAdjustHelper_> PrevCostAdjustConstant prevCostParam=" + prevCostParam);
                // A zero total cost or quantity leaves the amount at zero under proportion, so no
                // bill is built. The zero check on totaladjustcost also guards the division below.
                if ("proportion".equals(prevCostParam) && totaladjustcost.compareTo(BigDecimal.ZERO) != 0
                        && totaladjustqty.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal allTotalCost = totaladjustcost
                            .multiply(totaladjustqty.subtract(periodbeginqty))
                            .divide(totaladjustqty, 10, RoundingMode.HALF_UP);
                    outAdjustAmt = allTotalCost.multiply(sinaleadjustcost)
                            .divide(totaladjustcost, row.getInteger("amtprecision").intValue(), RoundingMode.HALF_UP);
                }
                if ("all".equals(prevCostParam)) {
                    outAdjustAmt = sinaleadjustcost;
                }
            } else {
                // With a zero balance, the whole row amount moves whatever the parameter, because
                // nothing of the inbound quantity is left in stock.
                outAdjustAmt = sinaleadjustcost;
            }
            DiffAllocHelper.writeLog(logger,
                    "GPAPrevCostAdjustHelper_> PrevCostAdjustConstant outAdjustAmt=" + outAdjustAmt);
            if (outAdjustAmt.compareTo(BigDecimal.ZERO) != 0) {
                String caldimensionvalue = row.getString("caldimensionvalue");
                List<CalRetroActiveInfo> resultList = caldimensionListDyMap.get(caldimensionvalue);
                // The source bill is loaded in full by the row's header id, because new entries
                // copy many fields from its matching entry.
                DynamicObject srcCostAdjustInfo = BusinessDataServiceHelper.loadSingle(row.getLong("id"),
                        "cal_costadjustbill");
                if (isCalRetroactiveRule && resultList != null && resultList.size() > 0) {
                    DynamicObjectCollection srcCostAdjustEntrys = srcCostAdjustInfo
                            .getDynamicObjectCollection("entryentity");
                    DynamicObject srcCostAdjustEntry = null;
                    // Picks the source entry for this row's inbound entry. If none matches it
                    // stays null and is passed on as null.
                    for (DynamicObject entry : srcCostAdjustEntrys) {
                        if (row.getLong("invbillentryid").compareTo(entry.getLong("invbillentryid")) == 0) {
                            srcCostAdjustEntry = entry;
                            break;
                        }
                    }
                    // A single target takes the full amount, with no ratio applied.
                    if (resultList.size() == 1) {
                        CalRetroActiveInfo result = resultList.get(0);
                        DiffAllocHelper.writeLog(logger,
                                "GPAPrevCostAdjustHelper_> PrevCostAdjustConstant resultList adjustAmt1="
                                        + outAdjustAmt);
                        DynamicObject costAdjustBill = CalRetroActiveHelper.getRetroActiveCostAdjustBill(row, result,
                                srcCostAdjustInfo, inAdjBillIdSet, srcCostAdjustEntry, outAdjustAmt);
                        resultDys.add(costAdjustBill);
                        return resultDys;
                    }
                    // 最后一个单据取剩余金额
                    BigDecimal totalCost = BigDecimal.ZERO;
                    for (int i = 0; i < resultList.size(); i++) {
                        if (i == (resultList.size() - 1)) {
                            CalRetroActiveInfo result = resultList.get(i);
                            DynamicObject costAdjustBill = CalRetroActiveHelper.getRetroActiveCostAdjustBill(row, result,
                                    srcCostAdjustInfo, inAdjBillIdSet, srcCostAdjustEntry,
                                    outAdjustAmt.subtract(totalCost));// 最后一个
                            resultDys.add(costAdjustBill);
                        } else {
                            CalRetroActiveInfo result = resultList.get(i);
                            BigDecimal ratio = result.getRatio();
                            BigDecimal tempAmt = outAdjustAmt.multiply(ratio).setScale(
                                    row.getInteger("amtprecision").intValue(), RoundingMode.HALF_UP);// 按比例分摊金额
                            DiffAllocHelper.writeLog(logger,
                                    "GPAPrevCostAdjustHelper_> PrevCostAdjustConstant resultList ratio=" + ratio
                                            + ",tempAmt=" + tempAmt);
                            totalCost = totalCost.add(tempAmt);
                            DynamicObject costAdjustBill = CalRetroActiveHelper.getRetroActiveCostAdjustBill(row, result,
                                    srcCostAdjustInfo, inAdjBillIdSet, srcCostAdjustEntry, tempAmt);
                            resultDys.add(costAdjustBill);
                        }
                    }
                    return resultDys;
                } else {
                    // Without a retroactive split list, one bill takes the whole amount.
                    outCostAdjustBill = createCostAdjustBill(srcCostAdjustInfo, row.getLong("invbillentryid"),
                            outAdjustAmt);
                    resultDys.add(outCostAdjustBill);
                }
            }
        }
        return resultDys;
    }

    /**
     * Builds the head and then at most one entry. If no source entry matches the inbound entry id,
     * the returned head has no entry lines.
     */
    private DynamicObject createCostAdjustBill(DynamicObject costAdjustInfo, Long invenrtyid,
                                               BigDecimal outAdjustAmt) {
        DynamicObject outCostAdjustBill = createCostAdjustHead(costAdjustInfo);
        addCostAdjustBillEntry(invenrtyid, outAdjustAmt, costAdjustInfo, outCostAdjustBill);
        return outCostAdjustBill;
    }

    /**
     * Copies the organization, account, bill type, currency, period, admin org and dates from the
     * source bill. It marks the new bill createtype V and sets the current user and time as
     * creator, modifier and auditor.
     */
    private DynamicObject createCostAdjustHead(DynamicObject costAdjustInfo) {
        DynamicObject costAdjustBill = BusinessDataServiceHelper
                .newDynamicObject("cal_costadjust_subentity");
        // 成本调整单的字段必填
        costAdjustBill.set("calorg", costAdjustInfo.getDynamicObject("calorg"));
        costAdjustBill.set("costaccount", costAdjustInfo.getDynamicObject("costaccount"));
        // 生成单据编号规则
        String number = createBillNo(costAdjustBill, String.valueOf(costAdjustInfo.getDynamicObject("calorg").getPkValue()));
        costAdjustBill.set("billno", number);
        costAdjustBill.set("billstatus", "B");
        costAdjustBill.set("biztype", "B");// 业务类型
        costAdjustBill.set("billtype", costAdjustInfo.getDynamicObject("billtype"));// 单据类型
        costAdjustBill.set("currency", costAdjustInfo.get("currency"));// 币别直接赋值
        costAdjustBill.set("period", costAdjustInfo.get("period"));// 会计期间直接赋值
        costAdjustBill.set("createtype", "V");
        costAdjustBill.set("difftype", "B");
        costAdjustBill.set("adminorg", costAdjustInfo.getDynamicObject("adminorg"));
        costAdjustBill.set("bizdate", costAdjustInfo.getDate("bizdate"));// 差异单业务日期
        costAdjustBill.set("bookdate", costAdjustInfo.getDate("bookdate"));// 差异单过账日期
        Long userId = RequestContext.get().getCurrUserId();
        Date date = TimeServiceHelper.now();
        costAdjustBill.set("creator", userId);// 创建人
        costAdjustBill.set("createtime", date);// 创建时间
        costAdjustBill.set("modifier", userId);
        costAdjustBill.set("modifytime", date);
        costAdjustBill.set("auditor", userId);// 审核人
        costAdjustBill.set("auditdate", date);// 审核时间
        costAdjustBill.set("cstype", "bd_customer");
        return costAdjustBill;
    }

    /**
     * Falls back to the current time in milliseconds when the code rule returns an empty or blank
     * number.
     */
    private String createBillNo(DynamicObject bill, String orgId) {
        String billNo = CodeRuleServiceHelper.getNumber("cal_costadjust_subentity", bill, orgId);
        if (StringUtils.isEmpty(billNo) || "".equals(billNo.trim())) {
            billNo = String.valueOf(System.currentTimeMillis());
        }
        return billNo;
    }

    /**
     * Finds the source entry for the inbound entry id and copies its inventory dimensions onto a
     * new entry along with the given amount. It records the source bill, entry and sequence and
     * adds the source bill id to inAdjBillIdSet.
     */
    private void addCostAdjustBillEntry(Long invenrtyid, BigDecimal outAdjustAmt, DynamicObject costAdjustInfo,
                                        DynamicObject costAdjustBillHead) {
        DynamicObjectCollection costAdjustEntrys = costAdjustInfo.getDynamicObjectCollection("entryentity");
        DynamicObject costAdjustEntry = null;
        for (DynamicObject entry : costAdjustEntrys) {
            if (invenrtyid.compareTo(entry.getLong("invbillentryid")) == 0) {
                costAdjustEntry = entry;
                break;
            }
        }
        if (costAdjustEntry == null) {
            return;
        }
        DynamicObject entry = costAdjustBillHead.getDynamicObjectCollection("entryentity").addNew();
        entry.set("storageorgunit", costAdjustEntry.get("storageorgunit"));
        entry.set("material", costAdjustEntry.get("material"));
        entry.set("mversion", costAdjustEntry.get("mversion"));
        entry.set("assist", costAdjustEntry.get("assist"));
        entry.set("lot", costAdjustEntry.get("lot"));
        entry.set("baseunit", costAdjustEntry.get("baseunit"));
        if (outAdjustAmt != null) {
            DiffAllocHelper.writeLog(logger,
                    "GPAPrevCostAdjustHelper_> addCostAdjustBillEntry outAdjustAmt=" + outAdjustAmt.doubleValue());
        }
        entry.set("adjustamt", outAdjustAmt);
        entry.set("warehouse", costAdjustEntry.get("warehouse"));
        entry.set("location", costAdjustEntry.get("location"));
        entry.set("ownertype", "bos_org");
        entry.set("owner", costAdjustEntry.get("owner"));
        entry.set("ecostcenter", costAdjustEntry.get("ecostcenter"));
        entry.set("project", costAdjustEntry.get("project"));
        costAdjustBillHead.set("biztype", "B");
        entry.set("invbizdate", costAdjustEntry.get("invbizdate"));
        entry.set("invauditdate", costAdjustEntry.get("invauditdate"));
        entry.set("invbizentityobject", "cal_costrecord");
        entry.set("srcbilltype", 986031578352241664L);
        entry.set("srcbizentityobject", "cal_costadjust_subentity");
        entry.set("srcbillnum", costAdjustInfo.get("billno"));
        entry.set("srcentryseq", costAdjustEntry.get("seq"));
        entry.set("srcbillid", costAdjustInfo.get("id"));
        entry.set("srcbillentryid", costAdjustEntry.get("id"));
        entry.set("invtype", costAdjustEntry.get("invtype"));
        entry.set("invstatus", costAdjustEntry.get("invstatus"));
        entry.set("calrange", costAdjustEntry.get("calrange"));
        entry.set("caldimension", costAdjustEntry.get("caldimension"));
        entry.set("accounttype", costAdjustEntry.get("accounttype"));
        entry.set("wbs", costAdjustEntry.get("wbs"));
        entry.set("profitcenter", costAdjustEntry.get("profitcenter"));
        entry.set("cprofitcenter", costAdjustEntry.get("cprofitcenter"));
        String accType = costAdjustEntry.getString("accounttype");
        // Inbound bill references are copied only for moving-average-in-time and FIFO account
        // types.
        boolean isIntimeAccType = AccountTypeEnum.MOVEDAVG_INTIME.getValue().equals(accType)
                || AccountTypeEnum.FIFO.getValue().equals(accType);
        if (isIntimeAccType) {
            entry.set("invbillid", costAdjustEntry.get("invbillid"));
            entry.set("invbillentryid", costAdjustEntry.get("invbillentryid"));
            entry.set("invbillnum", costAdjustEntry.get("invbillnum"));
            entry.set("inventryseq", costAdjustEntry.get("inventryseq"));
        }
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        MainEntityType costAdjustEntityType = MetadataServiceHelper
                .getDataEntityType("cal_costadjustbill");
        // 将原单数据集中字段值填入新建单据中相应字段中
        CommonSettingHelper.setExFieldValue(exFieldSet, costAdjustEntityType, costAdjustEntityType, entry,
                costAdjustEntry);
        // This id is read and cleared by auditCostAjust. Without it the audit would find no cost
        // element detail for this entry.
        inAdjBillIdSet.add(costAdjustInfo.getLong("id"));
    }

    /**
     * Builds one parameter per out entry whose srcbillentryid is among the loaded source entries.
     * The parameter carries the out entry's whole amount and the cost element and sub-element of
     * the first source detail line with a non-zero sub_adjustamt. Entries with no such line get no
     * parameter.
     */
    private List<CostAdjustDetailParams> buildCostAdjustDetail(DynamicObject[] outCostAdjusts,
                                                               Map<Long, DynamicObject> inAdjEntryInfoMap) {
        List<CostAdjustDetailParams> paramsList = new ArrayList<CostAdjustDetailParams>();
        for (DynamicObject outDynamic : outCostAdjusts) {
            DynamicObjectCollection outcostadjustEntry = outDynamic.getDynamicObjectCollection("entryentity");
            for (DynamicObject outentry : outcostadjustEntry) {
                long entryId = outentry.getLong("id");
                Long srcBillEntryId = outentry.getLong("srcbillentryid");
                if (inAdjEntryInfoMap.containsKey(srcBillEntryId)) {
                    DynamicObjectCollection inEntryDetails = inAdjEntryInfoMap.get(srcBillEntryId)
                            .getDynamicObjectCollection("subentryentity");
                    for (DynamicObject detail : inEntryDetails) {
                        BigDecimal subAdjustamt = detail.getBigDecimal("sub_adjustamt");
                        if (subAdjustamt != null && subAdjustamt.compareTo(BigDecimal.ZERO) != 0) {
                            CostAdjustDetailParams param = new CostAdjustDetailParams();
                            param.setAdjustAmt(outentry.getBigDecimal("adjustamt"));
                            param.setEntryid(entryId);
                            param.setCostElementId(detail.getLong("costelement.id"));
                            param.setCostSubElementId(detail.getLong("costsubelement.id"));
                            paramsList.add(param);
                            break;// 一行就添加一条数据，这里不处理明细行
                        }
                    }
                }
            }
        }
        return paramsList;
    }

    /**
     * 成本调整单查询字段
     */
    private String getCostAdjustBizField() {
        StringBuilder select = new StringBuilder();
        // The dimension text is joined directly to "id,...", so it must be empty or end with a
        // comma.
        String costAdjustFields = balanceDimFieldParser.getCostAdjustFields();
        select.append(costAdjustFields);
        select.append("id,billno,difftype,entryentity.id as entryid,entryentity.seq as entryseq,calorg");
        // adjustamt is selected twice so that singleadjustamt keeps the row's own amount next to
        // the adjustamt that later groupings sum.
        select.append(",isvoucher,TO_INT(period.periodyear*100+period.periodnumber) as periodid,billstatus,createtype,entryentity.adjustamt as adjustamt,entryentity.adjustamt as singleadjustamt");
        select.append(",currency as localcurrency,currency.amtprecision as amtprecision,currency.priceprecision as priceprecision");
        select.append(",entryentity.accounttype as accounttype,entryentity.invbizdate as invbizdate,entryentity.calrange as calrange");
        select.append(",entryentity.material.group.longnumber as materialgrouplnum,'0' as caldimensionvalue");
        select.append(
                ",entryentity.invbillid as invbillid,entryentity.invbillentryid as invbillentryid,entryentity.wfid as wfid");// 入库单据ID，入库单据分录ID
        return select.toString();
    }

    /**
     * Adds an on clause per dimension, using the same field name on both sides.
     */
    JoinDataSet joinOnSelectDims(JoinDataSet joinDataSet, String[] joinDims) {
        for (String joinDim : joinDims) {
            joinDataSet = joinDataSet.on(joinDim, joinDim);
        }
        return joinDataSet;
    }

    /**
     * Maps every entry id of the loaded source bills to its entry. A repeated id keeps the last
     * entry seen.
     */
    private Map<Long, DynamicObject> getInAdjEntryInfoMap(DynamicObject[] inCostAdjusts) {
        Map<Long, DynamicObject> entryInfosMap = new HashMap<Long, DynamicObject>(16);
        for (DynamicObject inCostAdjust : inCostAdjusts) {
            DynamicObjectCollection entrys = inCostAdjust.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                entryInfosMap.put(entry.getLong("id"), entry);
            }
        }
        return entryInfosMap;
    }

    /**
     * Returns the live set the parser gave, not a copy.
     */
    public Set<String> getDimFields() {
        return dimFields;
    }
}
