/*
 * Builds standard cost difference bills from grouped destination rows of an immediate calculation
 * run, writes them straight into the bill tables with batched SQL, then runs the audit operation
 * on them. genStdCostDiffBill is called once per row. It accumulates heads, entries and per
 * subelement details into StdCostDiffBillModel objects in a caller supplied map, and detail
 * parameters into a caller supplied list. saveStdCostDiffBillToDB must run next: it turns the
 * details into each entry's JSON column and inserts everything. auditCostAdjust runs last, with
 * the new head ids and the same parameter list.
 */
package kd.fi.calx.algox.diff.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.calx.algox.accounttype.CostAdjustInfo;
import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.CostAdjustDetailParams;
import kd.fi.calx.algox.diff.EntityExInfo;
import kd.fi.calx.algox.diff.model.StdCostDiffBillModel;
import kd.fi.calx.algox.groupbill.GroupBillHolder;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CostElementHelper;

/**
 * 即时核算标准成本目标单据的差异单帮助类。
 * For a destination row of a standard cost account, the difference between its newly calculated
 * actual cost and its old one becomes a standard cost difference bill. One bill is built per cost
 * record (at most 1000 entries each), one entry per cost record entry and one detail per cost
 * subelement. The bills are inserted directly in the submitted state and then audited with the
 * detail parameters.
 */
public class MITStdDiffCostAdjustBillHelper {

    private static final Log logger = LogFactory.getLog(MITStdDiffCostAdjustBillHelper.class);

    /**
     * 不按成本要素核算时差异归入的默认物料成本子要素
     */
    private static final Long DEFAULT_SUBELEMENT = LocalRow.DEFAULT_MATERIAL_SUBCOSTELEMENT;

    /**
     * 分录明细json的字段，与明细值数组逐位对应
     */
    private static final String[] INDEX_STRS = new String[]{"id", "seq", "sub_material", "costelement", "costsubelement",
            "sub_currency", "sub_adjustamt", "ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q", "ddiff_r", "ddiff_m",
            "ddiff_s", "ddiff_t", "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y", "sub_material_id", "costelement_id",
            "costsubelement_id", "sub_currency_id"};

    /**
     * 差异计入的差异类型（diff_t/ddiff_t）在分录金额中的位置
     */
    private static final int ENTRY_DIFF_T_INDEX = 31;

    /**
     * 差异计入的差异类型（ddiff_t）在明细中的位置
     */
    private static final int DETAIL_DIFF_T_INDEX = 15;

    /**
     * 分录固定字段数，扩展字段从此位置开始
     */
    private static final int ENTRY_FIXED_SIZE = 60;

    /**
     * 每张差异单最多容纳的分录数
     */
    private static final int MAX_ENTRY_SIZE = 1000;

    /**
     * 差异单分录扩展字段
     */
    private final List<EntityExInfo> entityExInfos;

    /**
     * "成本记录id#分录id" 对应的成本子要素，由成本记录明细金额和原差异单明细金额建立，首次使用时生成
     */
    private Map<String, Set<Long>> entrySubElements;

    public MITStdDiffCostAdjustBillHelper() {
        // Extension fields are resolved once, so every entry array and the entry insert statement
        // share the same extra columns in the same order.
        this.entityExInfos = new ExFieldHelper().getEntityExInfos("cal_stdcostdiffbill");
    }

    /**
     * 生成一行目标单据的标准成本差异单数据。
     * Each subelement gets new cost minus (cost record standard cost + earlier difference bill
     * amount) of that subelement, and whatever rounding leaves between their sum and diff goes onto
     * the last subelement, so the entry total always equals diff. A detail parameter is recorded
     * per detail for the audit.
     *
     * @param row                                目标单据行
     * @param idAndCostRecord                    成本记录id - 成本记录（含表头字段）
     * @param entryIdAndCostRecordEntry          成本记录分录id - 成本记录分录
     * @param stdCostDiffBills                   表头key - 差异单
     * @param params                             审核时的分录明细参数
     * @param elementCache_subIdAndId            成本子要素 - 成本要素缓存
     * @param diff                               新旧实际成本差异
     * @param costRecordGroupIdAndSubElementAmt  "成本记录id#分录id#子要素" - 成本记录标准成本
     * @param stdGroupIdAndSubElementAmt         "成本记录id#分录id#子要素" - 原差异单金额
     * @param groupBillHolder                    成组单据
     */
    public void genStdCostDiffBill(LocalRow row, Map<Long, DynamicObject> idAndCostRecord,
                                   Map<Long, DynamicObject> entryIdAndCostRecordEntry,
                                   Map<String, List<StdCostDiffBillModel>> stdCostDiffBills,
                                   List<CostAdjustDetailParams> params, Map<Long, Long> elementCache_subIdAndId,
                                   BigDecimal diff, Map<String, BigDecimal> costRecordGroupIdAndSubElementAmt,
                                   Map<String, BigDecimal> stdGroupIdAndSubElementAmt, GroupBillHolder groupBillHolder) {
        DynamicObject costRecord = idAndCostRecord.get(row.getHeadid());
        DynamicObject costRecordEntry = entryIdAndCostRecordEntry.get(row.getEntryId());
        // 核算后的行
        LocalRow newRow = groupBillHolder.getGroupedLocalRow(row.getEntryId(), row.isCalbycostelement());
        // Without a grouped result, the row's own element costs serve as the new cost.
        if (newRow == null) {
            newRow = row;
        }

        // 各成本子要素的差异
        String groupKey = row.getHeadid() + "#" + row.getEntryId();
        // Subelement amounts are looked up by cost record id#entry id#subelement, matching the
        // keys of both amount maps.
        Map<Long, BigDecimal> subElementDiffs = calcSubElementDiffs(groupKey, newRow, diff,
                costRecordGroupIdAndSubElementAmt, stdGroupIdAndSubElementAmt);
        // An empty result means no subelement changed and diff is zero, so no entry, detail or
        // parameter is created.
        if (subElementDiffs.isEmpty()) {
            return;
        }
        // The cache is filled first because the loop below reads an element id from it for every
        // detail and parameter.
        fillElementCache(subElementDiffs.keySet(), elementCache_subIdAndId);

        // Picks the open bill of this cost record, starting a new one when the current one holds
        // 1000 entries.
        StdCostDiffBillModel billModel = getBillModel(costRecord, stdCostDiffBills);
        // Entry and detail keys use @ while the amount maps use #; buildEntryDetailJson splits a
        // detail key at its last @ to get back the entry key.
        String entryKey = row.getHeadid() + "@" + row.getEntryId();
        Object[] entry = billModel.getEntrys().get(entryKey);
        if (entry == null) {
            entry = newEntry(billModel, entryKey, costRecord, costRecordEntry, row);
        }
        // The adjustment amount and the T difference column both grow by diff, so a row seen twice
        // adds its amounts together.
        entry[22] = ((BigDecimal) entry[22]).add(diff);
        entry[ENTRY_DIFF_T_INDEX] = ((BigDecimal) entry[ENTRY_DIFF_T_INDEX]).add(diff);

        Object currency = costRecord.get("localcurrency");
        Object material = costRecordEntry.get("entry.material");
        for (Map.Entry<Long, BigDecimal> subElementDiff : subElementDiffs.entrySet()) {
            Long subElementId = subElementDiff.getKey();
            Long elementId = elementCache_subIdAndId.get(subElementId);
            BigDecimal subDiff = subElementDiff.getValue();
            String detailKey = entryKey + "@" + subElementId;
            Object[] detail = billModel.getDetails().get(detailKey);
            if (detail == null) {
                // A new detail starts with every amount at zero; the 13 difference columns sit at
                // positions 7 to 19 in the order of INDEX_STRS.
                detail = new Object[INDEX_STRS.length];
                detail[0] = DBServiceHelper.genLongIds("t_cal_costadjust_detail", 1)[0];
                Integer seq = billModel.getDetailSeqs().get(entryKey);
                // The detail sequence counts per entry: the first subelement of an entry gets 1,
                // the next 2.
                seq = seq == null ? 1 : seq + 1;
                billModel.getDetailSeqs().put(entryKey, seq);
                detail[1] = seq;
                detail[2] = material;
                detail[3] = elementId;
                detail[4] = subElementId;
                detail[5] = currency;
                detail[6] = BigDecimal.ZERO;
                for (int i = 7; i < 20; i++) {
                    detail[i] = BigDecimal.ZERO;
                }
                // Positions 20 to 23 repeat the material, element, subelement and currency ids
                // under the _id field names.
                detail[20] = material;
                detail[21] = elementId;
                detail[22] = subElementId;
                detail[23] = currency;
                billModel.getDetails().put(detailKey, detail);
            }
            // Like the entry, the detail carries its amount both as adjustment amount and as T
            // difference; because the subelement amounts sum to diff, the details of an entry add
            // up to the entry amount.
            detail[6] = ((BigDecimal) detail[6]).add(subDiff);
            detail[DETAIL_DIFF_T_INDEX] = ((BigDecimal) detail[DETAIL_DIFF_T_INDEX]).add(subDiff);

            // One parameter is added per subelement on every call, so the audit sees each partial
            // amount separately even when details were merged.
            CostAdjustDetailParams param = new CostAdjustDetailParams();
            // entry[1] is the generated entry id, which ties the parameter to the inserted entry
            // row.
            param.setEntryid((Long) entry[1]);
            param.setCostElementId(elementId);
            param.setCostSubElementId(subElementId);
            param.setAdjustAmt(subDiff);
            params.add(param);
        }
    }

    /**
     * 保存差异单：表头、表头多语言、分录依次分批插入，分录明细以json写入分录。
     */
    public void saveStdCostDiffBillToDB(Map<String, List<StdCostDiffBillModel>> stdCostDiffBills) {
        // Heads, language rows and entries are gathered across all bill models, so each table is
        // written in its own batches.
        List<Object[]> heads = new ArrayList<>(16);
        List<Object[]> heads_l = new ArrayList<>(16);
        List<Object[]> entrys = new ArrayList<>(16);
        for (List<StdCostDiffBillModel> billModels : stdCostDiffBills.values()) {
            for (StdCostDiffBillModel billModel : billModels) {
                // A model with no header or no entries produces no rows at all.
                if (billModel.getHeaders() == null || billModel.getEntrys().isEmpty()) {
                    continue;
                }
                // The detail JSON has to be in the entry arrays before the insert below, which
                // reads it from position 52.
                buildEntryDetailJson(billModel);
                heads.add(billModel.getHeaders());
                heads_l.add(billModel.getHeaders_l());
                entrys.addAll(billModel.getEntrys().values());
            }
        }
        // Nothing to write means no statement is built or run.
        if (heads.isEmpty()) {
            return;
        }
        logger.info("MITStdDiffCostAdjustBillHelper.saveStdCostDiffBillToDB heads:" + heads.size() + ",entrys:" + entrys.size());

        StringBuilder headInsertSql = new StringBuilder();
        headInsertSql.append("insert into t_cal_stdcostdiff(");
        headInsertSql.append("FID,fperiodid,forgid,fcostaccount,fbillstatus,");
        headInsertSql.append("fbillsrctype,fbiztype,fbizdate,fbookdate,fsrcbilltypeid,");
        headInsertSql.append("fcstypeid,fcreatetype,fcurrencyid,fadminorgid,");
        headInsertSql.append("fcustsupplierid,fbillno,fcreatorid,fcreatetime,fmodifierid,");
        headInsertSql.append("fmodifytime,fauditorid,fauditdate,fcalstatus,ftaskid)");
        // 22 placeholders, the literal calculation status A, then ftaskid: this takes the 23 head
        // values in order.
        headInsertSql.append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'A',?)");

        // FPKID gets a generated string id and FLOCALEID the current language, both set in
        // setHeader.
        String headInsertSql_l = "insert into t_cal_stdcostdiff_l(FID,FPKID,FLOCALEID,FREMARK)values(?,?,?,?)";

        StringBuilder entryInsertSql = new StringBuilder();
        entryInsertSql.append("insert into t_cal_stdcostdiffentry(");
        entryInsertSql.append("fid,fentryid,fseq,fstorageorgunitid,fmaterialid,");
        entryInsertSql.append("fmversionid,fauxpropertyid,flot,fbaseunitid,fwarehsouseid,");
        entryInsertSql.append("flocationid,finvtypeid,finvbilltype,finvstatusid,fownertype,");
        entryInsertSql.append("fownerid,fprojectid,ftracknumberid,fconfiguredcodeid,fcalrangeid,");
        entryInsertSql.append("fcaldimensionid,faccounttype,fadjustamt,FDiff_G,FDiff_H,");
        entryInsertSql.append("FDiff_K,FDiff_P,FDiff_Q,FDiff_R,FDiff_M,");
        entryInsertSql.append("FDiff_S,FDiff_T,FDiff_C,FDiff_X,FDiff_W,");
        entryInsertSql.append("FDiff_Y,finvbillid,finvbillentryid,finvbillnum,finvbizentityobject,");
        entryInsertSql.append("finventryseq,finvbizdate,finvauditdate,fsrcbillid,fsrcbillnum,");
        entryInsertSql.append("fsrcbillentryid,fsrcentryseq,fsrcbizentityobject,finvbiztypeid,ftranstype,");
        entryInsertSql.append("fqueuetype,fsignnum,fsubentryentity,fentrystatus,fecalstatus,");
        entryInsertSql.append("fecostcenterid,fproductlineid,fnoupdatecalfields,fstocktypeid,finvschemeid,fwbsid,frequiretypeid");
        // Extension columns follow the fixed columns in entityExInfos order, matching the values
        // newEntry puts from position 60 on.
        for (EntityExInfo entityExInfo : entityExInfos) {
            entryInsertSql.append(",").append(entityExInfo.getDbField());
        }
        entryInsertSql.append(")");
        entryInsertSql.append("values(?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        // 53 placeholders, the literal entry status and calculation status, then 7 more: the 60
        // fixed entry slots.
        entryInsertSql.append("?,?,?,'C','A',?,?,?,?,?,?,?");
        // One placeholder per extension column keeps the count equal to the entry array length.
        for (int index = 0; index < entityExInfos.size(); index++) {
            entryInsertSql.append(",?");
        }
        entryInsertSql.append(")");

        // Guava's partition needs a positive batch size and throws IllegalArgumentException
        // otherwise.
        int batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.BALUPDATE_BATCHSIZE);
        DBRoute route = new DBRoute("cal");
        Lists.partition(heads, batchSize).forEach(list -> {
            // Each batch runs in its own new transaction: a failing batch is rolled back and
            // rethrown, but batches already committed stay written.
            try (TXHandle handler = TX.requiresNew()) {
                try {
                    DB.executeBatch(route, headInsertSql.toString(), list);
                } catch (Throwable e) {
                    handler.markRollback();
                    throw e;
                }
            }
        });
        // Language rows are written after all heads, and entries after both, so a failure in a
        // later table leaves the earlier tables written.
        Lists.partition(heads_l, batchSize).forEach(list -> {
            try (TXHandle handler = TX.requiresNew()) {
                try {
                    DB.executeBatch(route, headInsertSql_l, list);
                } catch (Throwable e) {
                    handler.markRollback();
                    throw e;
                }
            }
        });
        Lists.partition(entrys, batchSize).forEach(list -> {
            try (TXHandle handler = TX.requiresNew()) {
                try {
                    DB.executeBatch(route, entryInsertSql.toString(), list);
                } catch (Throwable e) {
                    handler.markRollback();
                    throw e;
                }
            }
        });
    }

    /**
     * 审核差异单。明细参数以json放入操作参数"CostAdjustDetailParms"，审核时跳过校验。
     *
     * @param headIds 差异单id
     * @param params  分录明细参数
     */
    public void auditCostAdjust(Long[] headIds, List<CostAdjustDetailParams> params) {
        // No ids means no audit call.
        if (headIds == null || headIds.length == 0) {
            return;
        }
        OperateOption option = OperateOption.create();
        // The detail parameters reach the audit operation as one JSON string under
        // CostAdjustDetailParms.
        option.setVariableValue("CostAdjustDetailParms", SerializationUtils.toJsonString(params));
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignoreValidation", "true");
        OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_stdcostdiffbill", headIds, option);
        // On failure the message joins a fixed prefix, the result's own message and every error or
        // validation message, each followed by a line break, and the audit ends in one exception.
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            msg.append(ResManager.loadKDString("标准成本差异单审核失败：", "MITStdDiffCostAdjustBillHelper_1", "fi-calx-algox", new Object[0]));
            if (result.getMessage() != null) {
                msg.append(result.getMessage());
            }
            for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
                msg.append(error.getMessage()).append('\n');
            }
            throw new KDBizException(msg.toString());
        }
    }

    /**
     * 各成本子要素的差异，子要素顺序：核算后成本在前，其余出现在原成本中的子要素在后
     */
    private Map<Long, BigDecimal> calcSubElementDiffs(String groupKey, LocalRow newRow, BigDecimal diff,
                                                      Map<String, BigDecimal> costRecordGroupIdAndSubElementAmt,
                                                      Map<String, BigDecimal> stdGroupIdAndSubElementAmt) {
        Map<Long, BigDecimal> subElementDiffs = new LinkedHashMap<>(16);
        // Holds the new cost per subelement of the grouped row.
        Map<Long, BigDecimal> newCostMap = newRow.getElementCostMap();
        // Rows not calculated by cost element, or with no element costs, put the whole diff on the
        // default material subelement.
        if (!newRow.isCalbycostelement() || newCostMap.isEmpty()) {
            subElementDiffs.put(DEFAULT_SUBELEMENT, diff);
            return subElementDiffs;
        }
        // Subelements of the new cost come first, then any that only the old cost record or
        // earlier bills carry, so a subelement that lost all its cost still gets a negative
        // difference.
        Set<Long> subElementIds = new LinkedHashSet<>(newCostMap.keySet());
        // The index is keyed by cost record id#entry id, the same groupKey the caller builds.
        Set<Long> oldSubElementIds = getEntrySubElements(costRecordGroupIdAndSubElementAmt, stdGroupIdAndSubElementAmt).get(groupKey);
        if (oldSubElementIds != null) {
            subElementIds.addAll(oldSubElementIds);
        }
        BigDecimal total = BigDecimal.ZERO;
        Long lastSubElementId = null;
        for (Long subElementId : subElementIds) {
            String subKey = groupKey + "#" + subElementId;
            BigDecimal newCost = newCostMap.get(subElementId) == null ? BigDecimal.ZERO : newCostMap.get(subElementId);
            BigDecimal recordCost = costRecordGroupIdAndSubElementAmt.get(subKey) == null ? BigDecimal.ZERO
                    : costRecordGroupIdAndSubElementAmt.get(subKey);
            BigDecimal stdAmt = stdGroupIdAndSubElementAmt.get(subKey) == null ? BigDecimal.ZERO
                    : stdGroupIdAndSubElementAmt.get(subKey);
            // New cost 60, record cost 50 and earlier bill amount 3 give 7 for this subelement.
            BigDecimal subDiff = newCost.subtract(recordCost.add(stdAmt));
            // The last subelement visited is kept even when its difference is zero, so the tail
            // has a target when every difference is zero.
            lastSubElementId = subElementId;
            // Zero differences are left out, so they create no detail.
            if (subDiff.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            subElementDiffs.put(subElementId, subDiff);
            total = total.add(subDiff);
        }
        // 尾差计入最后一个子要素
        BigDecimal tail = diff.subtract(total);
        // diff 10 with subelement differences 7 and 5 leaves a tail of -2, and the second becomes
        // 3, so the details add up to 10 again.
        if (tail.compareTo(BigDecimal.ZERO) != 0) {
            // The tail goes to the last nonzero subelement, or to the last visited one when none
            // is nonzero.
            Long tailSubElementId = subElementDiffs.isEmpty() ? lastSubElementId : getLastKey(subElementDiffs);
            BigDecimal tailAmt = subElementDiffs.get(tailSubElementId);
            subElementDiffs.put(tailSubElementId, tailAmt == null ? tail : tailAmt.add(tail));
        }
        return subElementDiffs;
    }

    /**
     * Walks the LinkedHashMap to its last insertion, the last subelement that got a difference.
     */
    private Long getLastKey(Map<Long, BigDecimal> map) {
        Long lastKey = null;
        for (Long key : map.keySet()) {
            lastKey = key;
        }
        return lastKey;
    }

    /**
     * "成本记录id#分录id" 对应的成本子要素，两个金额表的key均为"成本记录id#分录id#子要素"
     */
    private Map<String, Set<Long>> getEntrySubElements(Map<String, BigDecimal> costRecordGroupIdAndSubElementAmt,
                                                       Map<String, BigDecimal> stdGroupIdAndSubElementAmt) {
        // The index is built from the maps of the first call and reused afterwards; maps passed on
        // later calls are not indexed again.
        if (entrySubElements == null) {
            entrySubElements = new HashMap<>(costRecordGroupIdAndSubElementAmt.size());
            indexSubElements(costRecordGroupIdAndSubElementAmt);
            indexSubElements(stdGroupIdAndSubElementAmt);
        }
        return entrySubElements;
    }

    private void indexSubElements(Map<String, BigDecimal> groupIdAndSubElementAmt) {
        for (String key : groupIdAndSubElementAmt.keySet()) {
            // Key 11#22#33 gives entry key 11#22 and subelement 33.
            int lastIndex = key.lastIndexOf('#');
            // Keys without # or starting with it carry no entry key and are skipped.
            if (lastIndex <= 0) {
                continue;
            }
            String subElement = key.substring(lastIndex + 1);
            // The text null marks a key without a subelement; it cannot be parsed to a Long and is
            // left out.
            if ("null".equals(subElement)) {
                continue;
            }
            // A LinkedHashSet keeps the order the keys are read and merges a subelement found in
            // both maps.
            entrySubElements.computeIfAbsent(key.substring(0, lastIndex), k -> new LinkedHashSet<>())
                    .add(Long.valueOf(subElement));
        }
    }

    private void fillElementCache(Set<Long> subElementIds, Map<Long, Long> elementCache_subIdAndId) {
        // Only ids not yet cached are looked up, so each subelement is fetched at most once per
        // cache.
        Set<Long> missingIds = new HashSet<>(subElementIds.size());
        for (Long subElementId : subElementIds) {
            if (!elementCache_subIdAndId.containsKey(subElementId)) {
                missingIds.add(subElementId);
            }
        }
        if (!missingIds.isEmpty()) {
            elementCache_subIdAndId.putAll(CostElementHelper.getCostElementBySub(missingIds));
        }
    }

    /**
     * 成本记录对应的差异单：最后一张已满1000行时新建一张
     */
    private StdCostDiffBillModel getBillModel(DynamicObject costRecord, Map<String, List<StdCostDiffBillModel>> stdCostDiffBills) {
        // Bills are grouped per cost account and cost record, so two cost records never share a
        // bill.
        String headKey = costRecord.get("costaccount") + "@" + costRecord.get("id");
        List<StdCostDiffBillModel> billModels = stdCostDiffBills.computeIfAbsent(headKey, k -> new ArrayList<>(1));
        StdCostDiffBillModel billModel = billModels.isEmpty() ? null : billModels.get(billModels.size() - 1);
        // A bill holding 1000 entries is closed and a new one is appended; earlier bills of the
        // list are never reopened.
        if (billModel == null || billModel.getEntrys().size() >= MAX_ENTRY_SIZE) {
            billModel = new StdCostDiffBillModel();
            billModels.add(billModel);
        }
        // A header is created once per bill, which also fixes the head id that newEntry copies
        // into every entry.
        if (billModel.getHeaders() == null) {
            setHeader(billModel, costRecord);
        }
        return billModel;
    }

    /**
     * 表头：23个值，按插入字段顺序（不含计算状态）
     */
    private void setHeader(StdCostDiffBillModel billModel, DynamicObject costRecord) {
        // The 23 values fill the head insert placeholders in column order; the statement itself
        // writes the calculation status.
        Object[] head = new Object[23];
        Object[] head_l = new Object[4];
        // The head id also forms the bill number, BZCBCYD followed by the id, so each bill gets
        // its own number.
        long headId = DBServiceHelper.genLongIds("t_cal_stdcostdiff", 1)[0];
        head[0] = headId;
        head[1] = costRecord.get("period");
        head[2] = costRecord.get("calorg");
        head[3] = costRecord.get("costaccount");
        // 提交状态，保存后统一审核
        head[4] = "B";
        // Positions 5 and 6 are fbillsrctype and fbiztype; position 10 is fcstypeid, here the
        // supplier type for the supplier in position 14.
        head[5] = "D";
        // 目标单据
        head[6] = "A";
        head[7] = costRecord.get("bizdate");
        head[8] = costRecord.get("bookdate");
        head[9] = costRecord.get("billtype");
        head[10] = "bd_supplier";
        head[11] = CostAdjustInfo.CREATETYPE_GROUPBILL;
        head[12] = costRecord.get("localcurrency");
        head[13] = costRecord.get("adminorg");
        head[14] = costRecord.get("supplier");
        head[15] = "BZCBCYD" + headId;
        // The current user and time fill creator, modifier and auditor, each with its date.
        Long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        head[16] = userId;
        head[17] = now;
        head[18] = userId;
        head[19] = now;
        head[20] = userId;
        head[21] = now;
        head[22] = 0L;

        head_l[0] = headId;
        // The language row has its own string key and points to the head through FID.
        head_l[1] = DBServiceHelper.genStringIds("t_cal_stdcostdiff_l", 1)[0];
        head_l[2] = ResManager.getLanguage();
        head_l[3] = ResManager.loadKDString("成组目标单据核算生成", "MITStdDiffCostAdjustBillHelper_0", "fi-calx-algox", new Object[0]);
        billModel.setHeaders(head);
        billModel.setHeaders_l(head_l);
    }

    /**
     * 分录：60个固定值加扩展字段，按插入字段顺序。差异金额从0开始累加。
     */
    private Object[] newEntry(StdCostDiffBillModel billModel, String entryKey, DynamicObject costRecord,
                              DynamicObject costRecordEntry, LocalRow row) {
        // The array length equals the entry insert's placeholder count: 60 fixed values plus one
        // per extension field.
        Object[] entry = new Object[ENTRY_FIXED_SIZE + entityExInfos.size()];
        // The entry is registered under its key before it is filled, so later rows with the same
        // key reuse this array.
        billModel.getEntrys().put(entryKey, entry);
        // entry[0] is the head id, which is why the header must exist before any entry.
        entry[0] = billModel.getHeaders()[0];
        entry[1] = DBServiceHelper.genLongIds("t_cal_stdcostdiffentry", 1)[0];
        // The sequence comes from the bill model, so entries are numbered within each bill.
        entry[2] = billModel.getEntrySeq();
        entry[3] = costRecord.get("storageorgunit");
        entry[4] = costRecordEntry.get("entry.material");
        entry[5] = costRecordEntry.get("entry.mversion");
        entry[6] = costRecordEntry.get("entry.assist");
        entry[7] = costRecordEntry.get("entry.lot");
        entry[8] = costRecordEntry.get("entry.baseunit");
        entry[9] = costRecordEntry.get("entry.warehouse");
        entry[10] = costRecordEntry.get("entry.location");
        entry[11] = costRecordEntry.get("entry.invtype");
        entry[12] = costRecord.get("billtype");
        entry[13] = costRecordEntry.get("entry.invstatus");
        entry[14] = costRecordEntry.get("entry.ownertype");
        entry[15] = costRecordEntry.get("entry.owner");
        entry[16] = costRecordEntry.get("entry.project");
        entry[17] = costRecordEntry.get("entry.tracknumber");
        entry[18] = costRecordEntry.get("entry.configuredcode");
        entry[19] = costRecordEntry.get("entry.calrange");
        entry[20] = costRecordEntry.get("entry.caldimension");
        entry[21] = costRecordEntry.get("entry.accounttype");
        // Positions 22 to 35 are the adjustment amount and the 13 difference columns, all starting
        // at zero for accumulation.
        for (int i = 22; i <= 35; i++) {
            entry[i] = BigDecimal.ZERO;
        }
        // The inventory bill columns point to the cost record and its entry.
        entry[36] = row.getHeadid();
        entry[37] = row.getEntryId();
        entry[38] = costRecord.get("billno");
        entry[39] = "cal_costrecord_subentity";
        entry[40] = costRecordEntry.get("entry.seq");
        entry[41] = costRecord.get("bizdate");
        entry[42] = row.getAuditTime();
        // Positions 43 to 47 give the source bill columns zero ids, sequence 0 and single spaces.
        entry[43] = 0L;
        entry[44] = " ";
        entry[45] = 0L;
        entry[46] = 0;
        entry[47] = " ";
        entry[48] = costRecord.get("biztype");
        entry[49] = costRecord.get("transtype");
        entry[50] = costRecordEntry.get("entry.queuetype");
        entry[51] = costRecordEntry.get("entry.signnum");
        // Position 52, the detail JSON column, stays null here until buildEntryDetailJson sets it;
        // an entry without details keeps it null.
        entry[53] = costRecordEntry.get("entry.ecostcenter");
        entry[54] = costRecordEntry.get("entry.productline");
        entry[55] = costRecordEntry.get("entry.noupdatecalfields");
        entry[56] = costRecordEntry.get("entry.stocktype");
        entry[57] = 0L;
        entry[58] = costRecordEntry.get("entry.wbs");
        entry[59] = 0L;
        // Extension values are read from the cost record entry under the same property names, in
        // entityExInfos order.
        for (int i = 0; i < entityExInfos.size(); i++) {
            entry[ENTRY_FIXED_SIZE + i] = costRecordEntry.get("entry." + entityExInfos.get(i).getPropertyName());
        }
        return entry;
    }

    /**
     * 分录明细写成分录的json字段：data为明细值数组，index为字段名
     */
    private void buildEntryDetailJson(StdCostDiffBillModel billModel) {
        Map<String, JSONArray> entryDetails = new HashMap<>(billModel.getEntrys().size());
        for (Map.Entry<String, Object[]> detail : billModel.getDetails().entrySet()) {
            String detailKey = detail.getKey();
            // A detail key is entry key@subelement id, so cutting at the last @ gives back the
            // entry key.
            String entryKey = detailKey.substring(0, detailKey.lastIndexOf('@'));
            // Each detail value array becomes one item of its entry's JSON array, in the order of
            // the details map.
            entryDetails.computeIfAbsent(entryKey, k -> new JSONArray()).add(detail.getValue());
        }
        for (Map.Entry<String, Object[]> entry : billModel.getEntrys().entrySet()) {
            JSONArray datas = entryDetails.get(entry.getKey());
            if (datas == null) {
                continue;
            }
            JSONObject valJson = new JSONObject();
            valJson.put("data", datas);
            // index lists the field names, so each position of a data item maps to its field.
            valJson.put("index", JSON.toJSON(INDEX_STRS));
            // The JSON string goes into position 52, the fsubentryentity column.
            entry.getValue()[52] = valJson.toJSONString();
        }
    }
}
