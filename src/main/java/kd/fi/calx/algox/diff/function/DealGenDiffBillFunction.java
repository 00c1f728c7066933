/*
 * Turns each reduced group of allocation rows into standard cost difference bills and cost
 * adjustment bills, built in memory as positional Object[] rows and then batch-inserted into the
 * cal database. reduce sends every row through genStdCostDiffBill and, when gaccounttype is
 * neither "D" nor blank, through genActaulAdjustBill. Each of these runs a header, entry and
 * detail step in that order, because the entry and detail steps find the bill that the header step
 * created under the same head key. Bill maps live only for one reduce call, while the instance
 * keeps the extension field list and two lazily cached settings. Bill ids and numbers are written
 * back into the row before it is collected, and setEntityExInfos has to be called before reduce so
 * entry arrays and insert SQL get the same extension columns.
 */
package kd.fi.calx.algox.diff.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.EntityExInfo;
import kd.fi.calx.algox.diff.model.CostAdjustBillModel;
import kd.fi.calx.algox.diff.model.StdCostDiffBillModel;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;

/**
 * 处理差异分摊生成差异分摊单
 */
public class DealGenDiffBillFunction extends DealBaseFunction {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 6337267609760591733L;

    /**
     * Column names stored as the "index" of every detail JSON; position i names slot i of a
     * 24-slot detail array, so slot 6 is sub_adjustamt, slots 7 to 19 are the thirteen ddiff_
     * amounts in G,H,K,P,Q,R,M,S,T,C,X,W,Y order, and slots 20 to 23 repeat material, element,
     * subelement and currency.
     */
    private static final String[] indexStrs = new String[] { "id", "seq", "sub_material", "costelement", "costsubelement",
            "sub_currency", "sub_adjustamt", "ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q", "ddiff_r", "ddiff_m",
            "ddiff_s", "ddiff_t", "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y", "sub_material_id", "costelement_id",
            "costsubelement_id", "sub_currency_id" };

    /**
     * Extension fields appended after the fixed slots of every entry array (from slot 60 in
     * standard cost entries, slot 46 in adjustment entries); the insert SQL appends their DB
     * columns in the same list order, so the list must stay unchanged between building entries and
     * saving them.
     */
    private List<EntityExInfo> entityExInfos = new ArrayList<>(16);

    /**
     * Row field names of the thirteen diff amounts as mergDetailData produces them by replacing
     * "ddiff" with "diffType" in an index name, for example ddiff_g becomes diffType_g; only index
     * names in this set are summed during a merge.
     */
    private static final Set<String> INDEXS = new HashSet<>(16);

    /**
     * Lazily split into the thirteen diff type letters by getDiffTypeArr; transient, so it is not
     * serialized with the function and is rebuilt on first use after deserialization.
     */
    private transient String[] diffTypeArr;

    /**
     * Cached switch between building detail JSON once per bill after all rows (true) and merging
     * it into the entry row by row (false); null until isDetailJsonOptimizeEnabled first reads the
     * setting.
     */
    private transient Boolean detailJsonOptimizeEnabled;

    static {
        INDEXS.add("diffType_g");
        INDEXS.add("diffType_h");
        INDEXS.add("diffType_k");
        INDEXS.add("diffType_p");
        INDEXS.add("diffType_q");
        INDEXS.add("diffType_r");
        INDEXS.add("diffType_m");
        INDEXS.add("diffType_s");
        INDEXS.add("diffType_t");
        INDEXS.add("diffType_c");
        INDEXS.add("diffType_x");
        INDEXS.add("diffType_w");
        INDEXS.add("diffType_y");
    }

    /**
     * 指定rowMeta的构造函数
     *
     * @param rowMeta    元数据
     * @param allocParam 分摊参数
     */
    public DealGenDiffBillFunction(RowMeta rowMeta, DiffAllocParamter allocParam) {
        super(rowMeta, allocParam, null);
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Returns the input meta unchanged, so output rows keep the input schema; the row.set
        // calls that write bill ids and numbers back look up their field indexes here, so those
        // fields must exist in it.
        return rowMeta;
    }

    /**
     * create cost adjust bills and save them to db.
     *
     * @param rows      rows
     * @param collector collector
     */
    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // Processes one group's rows in iterator order; bills, entries and details accumulate in
        // the two maps and are saved only after the last row.
        Iterator<RowX> it = rows.iterator();
        // Both maps are keyed by head key; a standard cost key maps to a list of bills because a
        // bill is split once it holds 1000 entries, while an adjustment key maps to exactly one
        // bill.
        Map<String, CostAdjustBillModel> costAdjustBills = new HashMap<>(16);
        Map<String, List<StdCostDiffBillModel>> stdCostDiffBills = new HashMap<>(16);
        // costDomain+costrecordentryid
        Set<String> dealedEntrys = new HashSet<>(16);
        while (it.hasNext()) {
            RowX row = it.next();
            // Runs for every row; inside, the non-group part is deduplicated by costDomain and
            // cost record entry id, the group part is not.
            genStdCostDiffBill(dealedEntrys, row, stdCostDiffBills, collector);
            String accountType = getRowValue(row, "gaccounttype").toString();
            // Adjustment bills are built only when the account type is neither "D" nor blank; for
            // "D" or whitespace-only values the row feeds only the standard cost bills.
            if (!"D".equals(accountType) && !accountType.trim().isEmpty()) {
                genActaulAdjustBill(row, costAdjustBills, collector);
            }
            // Collected after both builders ran, so the emitted row carries the stdcostdiffbillid,
            // adjsutbillid, adjsutbillno and gadjsutbillno values they wrote.
            collector.collect(row);
        }
        // In the optimized mode details were kept in the bill models and become entry slot 52
        // here; this has to run before saveStdCostDiffBillToDB, which inserts slot 52 as
        // fsubentryentity.
        if (isDetailJsonOptimizeEnabled()) {
            buildStdCostDiffEntryJson(stdCostDiffBills);
        }
        // Adjustment bills are inserted first; if any batch there throws, the standard cost bills
        // of this group are not saved.
        saveCostAdjustBillToDB(costAdjustBills);
        saveStdCostDiffBillToDB(stdCostDiffBills);
    }

    private void genStdCostDiffBill(Set<String> dealedEntrys, RowX row, Map<String, List<StdCostDiffBillModel>> stdCostDiffBills, Collector collector) {
        // Key such as "10@5001" (costDomain@costrecordentryid); HashSet.add returns false for a
        // repeat, so the non-group header, entry and detail are built once per key within this
        // reduce call.
        String key = getRowValue(row, "costDomain").toString() + "@"
                + getRowValue(row, "costrecordentryid").toString();
        if (dealedEntrys.add(key)) {
            dealStdCostBillHeader(row, stdCostDiffBills, false);
            dealStdCostBillEntry(row, stdCostDiffBills, false);
            dealStdCostBillDetail(row, stdCostDiffBills, false);
            dealedEntrys.add(key);
        }
        // 拉式
        if ((Long) getRowValue(false, row, "gcostrecordentryid") != 0) {
            // The group (pull) side runs for every row whose gcostrecordentryid is non-zero, so
            // its entry amounts accumulate across repeated rows; the value is unboxed from Long,
            // so it must be a non-null Long.
            dealStdCostBillHeader(row, stdCostDiffBills, true);
            dealStdCostBillEntry(row, stdCostDiffBills, true);
            dealStdCostBillDetail(row, stdCostDiffBills, true);
        }
    }

    /**
     * generate actaul adjust bills and details.
     *
     * @param row              row
     * @param costAdjustBills  costAdjustBills
     * @param collector        collector
     */
    private void genActaulAdjustBill(RowX row, Map<String, CostAdjustBillModel> costAdjustBills, Collector collector) {
        // Each of the thirteen types is processed separately; the header step skips a type whose
        // amount is zero, and the entry and detail steps then find no bill unless a non-zero type,
        // in this or an earlier row, already created one for the key.
        for (String difftype : getDiffTypeArr()) {
            // The condition does not depend on difftype, so a row with a zero gcostrecordentryid
            // builds no adjustment bill data at all.
            if ((Long) getRowValue(false, row, "gcostrecordentryid") != 0) {
                dealCostAdjustBillHeader(row, costAdjustBills, difftype, true);
                dealCostAdjustBillEntry(row, costAdjustBills, difftype, true);
                dealCostAdjustBillDetail(row, costAdjustBills, difftype, true);
            }
        }
    }

    private void dealStdCostBillHeader(RowX row, Map<String, List<StdCostDiffBillModel>> costAdjustBills, Boolean isGroup) {
        String headerKey = getStdCostDiffBillHeadKey(row, isGroup);
        List<StdCostDiffBillModel> costAdjustBillModels = costAdjustBills.get(headerKey);
        String entryKey = getRowValue(isGroup, row, "costrecordid").toString() + "@"
                + getRowValue(isGroup, row,  "costrecordentryid");
        // A new key starts with one empty bill whose headers are null, so the checks below fall
        // through and fill the header for it.
        if (costAdjustBillModels == null) {
            costAdjustBillModels = new ArrayList<>(16);
            costAdjustBillModels.add(new StdCostDiffBillModel());
            costAdjustBills.put(headerKey, costAdjustBillModels);
        }
        // True when any bill of this key already holds the entry; then amounts merge into that
        // entry and no new bill is started even if the last bill is full.
        Boolean isHashEntry = false;
        for (StdCostDiffBillModel costAdjustBillModel : costAdjustBillModels) {
            if (costAdjustBillModel.getEntrys().containsKey(entryKey)) {
                isHashEntry = true;
            }
        }
        // 每一个差异单最多容纳1000个分录行
        if (costAdjustBillModels.get(costAdjustBillModels.size() - 1).getEntrys().size() >= 1000
                && !isHashEntry) {
            // The last bill holds 1000 or more entries and this entry is new: a fresh bill is
            // appended and gets its own header below, so a key with 2500 distinct entries ends up
            // with three bills of 1000, 1000 and 500.
            costAdjustBillModels.add(new StdCostDiffBillModel());
        } else if (costAdjustBillModels.get(costAdjustBillModels.size() - 1).getHeaders() != null) {
            // The last bill already has a header, so nothing changes; a header is built only for a
            // bill just created with null headers.
            return;
        }
        // isAdj is false only when costrecordid is the string "1"; then the remark gets the suffix
        // loaded under DealGenDiffBillFunction_0, otherwise the suffix is empty.
        Boolean isAdj = !"1".equals(getRowValue(isGroup, row, "costrecordid").toString());
        // 生成表头
        Object[] head = new Object[23];
        // The arrays are attached to the bill before filling, so every assignment below lands in
        // the stored header.
        costAdjustBillModels.get(costAdjustBillModels.size() - 1).setHeaders(head);
        Object[] head_l = new Object[4];
        costAdjustBillModels.get(costAdjustBillModels.size() - 1).setHeaders_l(head_l);
        // 差异id
        long costAdjustId = DBServiceHelper.genLongIds("cal_stdcostdiffbill", 1)[0];
        // Slot order follows the t_cal_stdcostdiff insert columns: 0 FID, 1 period, 2 org, 3 cost
        // account, 4 bill status, 5 source type, 6 biz type, 7 and 8 biz and book date, 9 source
        // bill type, 10 customer/supplier type, 11 create type, 12 currency, 13 admin org, 14
        // customer or supplier, 15 bill number, 16 to 21 creator, modifier and auditor with times,
        // 22 task id.
        head[0] = costAdjustId;
        // 更新明细差异单
        String adjustIds = getRowValue(row, "stdcostdiffbillid").toString() + "," + costAdjustId;
        // Appends the new id to the comma-joined list in the row, for example a value "7" becomes
        // "7,9001"; the group entry later reads only the first element of this list.
        row.set(rowMeta.getFieldIndex("stdcostdiffbillid"), adjustIds);
        // 本地id
        head_l[0] = costAdjustId;
        head_l[1] = DBServiceHelper.genStringIds("t_cal_costadjustbill_l", 1)[0];
        head[1] = getRowValue(isGroup, row, "periodid");
        head[2] = getRowValue(isGroup, row, "calorg");
        head[3] = getRowValue(isGroup, row, "costaccount");
        head[4] = "C";
        head[5] = "D";
        // Biz type is "A" on the group side and "B" otherwise; slot 10 likewise picks bd_supplier
        // or bd_customer by the group flag, not by calbilltype.
        head[6] = isGroup ? "A" : "B";
        head[7] = getRowValue(isGroup, row, "enddate");
        head[8] = getRowValue(isGroup, row, "enddate");
        head[9] = getRowValue(isGroup, row, "outbilltypeid");
        head[10] = isGroup ? "bd_supplier" : "bd_customer";
        head[11] = "W";
        head[12] = getRowValue(isGroup, row, "currencyid");
        head[13] = getRowValue(isGroup, row, "adminorg");
        // Only calbilltype "IN" takes the supplier; any other value, including null, takes the
        // customer.
        if ("IN".equals(getRowValue(isGroup, row, "calbilltype"))) {
            head[14] = getRowValue(isGroup, row, "supplier");
        } else {
            head[14] = getRowValue(isGroup, row, "customer");
        }
        // 国际化信息差异分摊类型
        head_l[2] = ResManager.getLanguage();
        String ajdRemark = isAdj
                ? ""
                : ResManager.loadKDString("_尾差调整", "DealGenDiffBillFunction_0",
                "fi-calx-algox", new Object[0]);
        // The remark is the format string loaded under UnDiffAllocWizardCostAdjustHelper_1 with
        // its %1$s replaced by the suffix chosen above.
        head_l[3] = String.format(ResManager.loadKDString("差异分摊自动生成%1$s",
                "UnDiffAllocWizardCostAdjustHelper_1", "fi-calx-algox", new Object[0]), ajdRemark);
        // 单据编码
        head[15] = "CBTZ" + costAdjustId;
        // 创建人、修改人、审核人信息
        Long userId = RequestContext.get().getCurrUserId();
        // One timestamp and the current user fill creator, modifier and auditor, so all three
        // times are equal.
        Date date = TimeServiceHelper.now();
        head[16] = userId;
        head[17] = date;
        head[18] = userId;
        head[19] = date;
        head[20] = userId;
        head[21] = date;
        // Fills the last placeholder, ftaskid; fcalstatus sits before it in the SQL as the literal
        // 'A' and takes no slot.
        head[22] = allocParam.getTaskId();
    }

    private void dealStdCostBillEntry(RowX row, Map<String, List<StdCostDiffBillModel>> costAdjustBills, Boolean isGroup) {
        String headerKey = getStdCostDiffBillHeadKey(row, isGroup);
        List<StdCostDiffBillModel> StdCostDiffBillModels = costAdjustBills.get(headerKey);
        // Defaults to the newest bill of the key, where a new entry goes; when the key has been
        // split, a bill already holding the entry is preferred so its amounts keep accumulating
        // there.
        StdCostDiffBillModel costAdjustBillModel = StdCostDiffBillModels.get(StdCostDiffBillModels.size() - 1);
        String entryKey = getRowValue(isGroup,row, "costrecordid").toString() + "@"
                + getRowValue(isGroup,row, "costrecordentryid");
        if (StdCostDiffBillModels.size() > 1) {
            for (StdCostDiffBillModel costAdjustBillModelTmp : StdCostDiffBillModels) {
                if (costAdjustBillModelTmp.getEntrys().containsKey(entryKey)) {
                    costAdjustBillModel = costAdjustBillModelTmp;
                    break;
                }
            }
        }
        Object[] entry = costAdjustBillModel.getEntrys().get(entryKey);
        // The non-group side skips cost record id "2" and the group side skips "1"; the header
        // step above still ran for these rows.
        if (("2".equals(getRowValue(isGroup, row, "costrecordid").toString()) && !isGroup)
                || ("1".equals(getRowValue(isGroup, row,"costrecordid").toString()) && isGroup)) {
            return;
        }
        // Slots 0 to 59 match the 60 placeholders of the t_cal_stdcostdiffentry insert; extension
        // fields follow from slot 60.
        int fixFieldSize = 60;
        // Existing entry: each diff amount is added to its slot and slot 22 becomes the sum of the
        // new amounts; with a stored G of 5 and this row's G of 3 the G slot becomes 8, and the
        // total rises by 3 when the row's other types are zero.
        if (entry != null) {
            int index = 1;
            BigDecimal totalDiff = BigDecimal.ZERO;
            for (String diffType : getDiffTypeArr()) {
                BigDecimal currAdjAmt = (BigDecimal) getRowValue(isGroup, row, "diffType_" + diffType);
                BigDecimal oldAdjAmt = (BigDecimal) entry[22 + index];
                currAdjAmt = currAdjAmt.add(oldAdjAmt);
                entry[22 + index] = currAdjAmt;
                index++;
                totalDiff = totalDiff.add(currAdjAmt);
            }
            entry[22] = totalDiff;
            return;
        }
        // New entries are registered before filling, so this same array object is what later rows
        // find and merge into.
        entry = new Object[fixFieldSize + entityExInfos.size()];
        costAdjustBillModel.getEntrys().put(entryKey, entry);
        // isAdj is fixed to false here, so every ternary below takes the row value.
        Boolean isAdj = false;
        // 分录id
        long costAdjustEntryId = DBServiceHelper.genLongIds("t_cal_costadjustbillentry", 1)[0];
        if (costAdjustBillModel != null) {
            // Links the entry to its bill through the header id in slot 0, the fid column.
            entry[0] = costAdjustBillModel.getHeaders()[0];
            entry[1] = costAdjustEntryId;
            entry[2] = costAdjustBillModel.getEntrySeq();
            entry[3] = getRowValue(isGroup, row, "storageorgunit");
            entry[4] = getRowValue(isGroup, row,"material");
            entry[5] = getRowValue(isGroup, row, "mversion");
            entry[6] = getRowValue(isGroup, row,"assist");
            entry[7] = getRowValue(isGroup, row,"lot");
            entry[8] = getRowValue(isGroup, row, "baseunitid");
            entry[9] = getRowValue(isGroup, row,"warehouse");
            entry[10] = getRowValue(isGroup, row, "location");
            entry[11] = getRowValue(isGroup, row, "invtypeid");
            entry[12] = isAdj ? 0L : getRowValue(isGroup,row, "outbilltypeid");
            entry[13] = getRowValue(isGroup, row,"invstatus");
            entry[14] = getRowValue(isGroup, row, "ownertype");
            entry[15] = getRowValue(isGroup, row, "owner");
            entry[16] = getRowValue(isGroup, row, "project");
            entry[17] = getRowValue(isGroup, row, "tracknumber");
            entry[18] = getRowValue(isGroup, row, "configuredcode");
            entry[19] = getRowValue(isGroup, row, "calrangeid");
            entry[20] = getRowValue(isGroup, row, "caldimensionid");
            entry[21] = getRowValue(isGroup, row, "accounttype");
            // Slots 23 to 35 receive the thirteen amounts in G,H,K,P,Q,R,M,S,T,C,X,W,Y order, the
            // order of the FDiff_G to FDiff_Y columns; slot 22 (fadjustamt) receives their sum,
            // and slots 36 to 42 then take the inventory bill columns from the cost record.
            int index = 1;
            BigDecimal totalDiff = BigDecimal.ZERO;
            for (String diffType : getDiffTypeArr()) {
                BigDecimal currAdjAmt = (BigDecimal) getRowValue(isGroup, row, "diffType_" + diffType);
                entry[22 + index++] = currAdjAmt;
                totalDiff = totalDiff.add(currAdjAmt);
            }
            entry[22] = totalDiff;
            // 源单id
            entry[36] = isAdj ? 0L : getRowValue(isGroup, row, "costrecordid");
            entry[37] = isAdj ? 0L : getRowValue(isGroup, row, "costrecordentryid");
            entry[38] = isAdj ? " " : getRowValue(isGroup, row, "costrecordbillno");
            entry[39] = isAdj ? " " : "cal_costrecord_subentity";
            entry[40] = isAdj ? 0 : getRowValue(isGroup, row, "costrecordseq");
            entry[41] = isAdj ? null : getRowValue(isGroup, row, "enddate");
            entry[42] = isAdj ? null : getRowValue(isGroup, row, "auditdate");
            // Slots 43 to 47 feed fsrcbillid, fsrcbillnum, fsrcbillentryid, fsrcentryseq and
            // fsrcbizentityobject; they are filled from the row on the group side and set to 0 or
            // a single blank otherwise.
            if (isGroup) {
                // 拉式
                String adjustbillids = getRowValue(isGroup, row, "stdcostdiffbillid").toString();
                // Only the first comma-separated element of stdcostdiffbillid is used;
                // Long.parseLong throws if that element is not a number.
                entry[43] = isAdj ? 0L : Long.parseLong(adjustbillids.split(",")[0]);
                entry[44] = isAdj ? " " : getRowValue(isGroup, row, "adjsutbillno");
                // 对应的出库ID
                entry[45] = 0L;
                // 取一推一的明细Seq offset
                String outBillKey = getStdCostDiffBillHeadKey(row, isGroup);
                // outBillKey is built from the same arguments as headerKey, so the search covers
                // this key's own bills.
                List<StdCostDiffBillModel> costOutAdjustBillModels = costAdjustBills.get(outBillKey);
                String outBillEntryKey = getRowValue(isGroup, row, "costrecordid").toString() + "@"
                        + getRowValue(false,row, "costrecordentryid");
                int seq = 0;
                // The lookup key mixes the group cost record id with the non-group
                // costrecordentryid; every bill is scanned, the last match supplies the seq from
                // its slot 2, and the seq stays 0 when none matches.
                for (StdCostDiffBillModel costOutAdjustBillModel : costOutAdjustBillModels) {
                    if (costOutAdjustBillModel.getEntrys().containsKey(outBillEntryKey)) {
                        seq = (int) costOutAdjustBillModel.getEntrys().get(outBillEntryKey)[2];
                    }
                }
                entry[46] = seq;
                entry[47] = isAdj ? " " : "cal_costadjust_subentity";
            } else {
                entry[43] = 0L;
                entry[44] = " ";
                entry[45] = 0L;
                entry[46] = 0;
                entry[47] = " ";
            }
            // Slots 48 to 59 follow the remaining columns; slot 52 (fsubentryentity) is left empty
            // here for the detail JSON, and 53 and 54 are cost center then product line, as in the
            // column list.
            entry[48] = getRowValue(isGroup, row, "biztype");
            entry[49] = getRowValue(isGroup, row, "transtype");
            entry[50] = getRowValue(isGroup, row, "queuetype");
            entry[51] = getRowValue(isGroup, row, "signnum");
            entry[53] = getRowValue(isGroup, row, "ecostcenter");
            entry[54] = getRowValue(isGroup, row, "productline");
            entry[55] = getRowValue(isGroup, row, "noupdatecalfields");
            entry[56] = getRowValue(isGroup, row, "stocktype");
            entry[57] = getRowValue(isGroup, row, "invscheme");
            entry[58] = getRowValue(isGroup, row, "wbs");
            entry[59] = getRowValue(isGroup, row, "requiretype");
            // Extension values are read in entityExInfos order, matching the DB columns appended
            // to the insert SQL.
            for (int i = 0; i < entityExInfos.size(); i++) {
                entry[fixFieldSize + i] = getRowValue(isGroup, row, entityExInfos.get(i).getPropertyName());
            }
        }
    }

    private void dealStdCostBillDetail(RowX row, Map<String, List<StdCostDiffBillModel>> costAdjustBills, Boolean isGroup) {
        // Same skip rule as the entry step, so details are only built for rows whose entry could
        // have been created.
        if (("2".equals(getRowValue(isGroup, row,"costrecordid").toString()) && !isGroup)
                || ("1".equals(getRowValue(isGroup, row,"costrecordid").toString()) && isGroup)) {
            return;
        }
        String headerKey = getStdCostDiffBillHeadKey(row, isGroup);
        List<StdCostDiffBillModel> stdCostDiffBillModels = costAdjustBills.get(headerKey);
        String entryKey = getRowValue(isGroup, row,"costrecordid").toString() + "@"
                + getRowValue(isGroup, row,"costrecordentryid");
        Object[] entry = null;
        Map<String, Object[]> details = null;
        StdCostDiffBillModel currStdCostDiffBillModel = null;
        // Finds the bill holding the entry; with a split key the last matching bill wins, and
        // entry, details and bill stay null when none holds it.
        for (StdCostDiffBillModel stdCostDiffBillModel : stdCostDiffBillModels) {
            if (stdCostDiffBillModel.getEntrys().containsKey(entryKey)) {
                currStdCostDiffBillModel = stdCostDiffBillModel;
                entry = stdCostDiffBillModel.getEntrys().get(entryKey);
                details = stdCostDiffBillModel.getDetails();
            }
        }
        // Writes the bill number (header slot 15) of the key's first bill back to the row, to
        // gadjsutbillno on the group side and adjsutbillno otherwise, even when the entry sits in
        // a later split bill.
        if (stdCostDiffBillModels != null && stdCostDiffBillModels.get(0) != null) {
            String costAdjustNo = (String) stdCostDiffBillModels.get(0).getHeaders()[15];
            if (isGroup) {
                row.set(getResultRowMeta().getFieldIndex("gadjsutbillno"), costAdjustNo);
            } else {
                row.set(getResultRowMeta().getFieldIndex("adjsutbillno"), costAdjustNo);
            }
        }
        // Detail key is the entry key plus the subelement, for example "1@300@42";
        // buildStdCostDiffEntryJson cuts it at the last '@' to recover the entry key, so the
        // subelement text must not contain '@'.
        String detailKey = getRowValue(isGroup, row,"costrecordid").toString() + "@"
                + getRowValue(isGroup, row,"costrecordentryid").toString() + "@"
                + getRowValue(isGroup, row,"subelementid").toString();
        // The optimized mode keeps details as arrays in the bill's detail map and builds JSON once
        // in buildStdCostDiffEntryJson; the other mode rewrites the JSON string in entry slot 52
        // for every row.
        if (isDetailJsonOptimizeEnabled()) {
            if (entry == null || currStdCostDiffBillModel == null) {
                return;
            }
            // A repeated entry and subelement adds this row's amounts into slots 7 to 19 and
            // recomputes slot 6 as their sum; for example a stored H of 2.5 plus 1.5 gives 4.0.
            if (details.containsKey(detailKey)) {
                Object[] existingDetail = details.get(detailKey);
                BigDecimal totalDiff = BigDecimal.ZERO;
                int idx = 1;
                for (String diffType : getDiffTypeArr()) {
                    BigDecimal currAdjAmt = (BigDecimal) getRowValue(isGroup, row, "diffType_" + diffType);
                    BigDecimal newAmt = ((BigDecimal) existingDetail[6 + idx]).add(currAdjAmt);
                    existingDetail[6 + idx] = newAmt;
                    totalDiff = totalDiff.add(newAmt);
                    idx++;
                }
                existingDetail[6] = totalDiff;
                return;
            }
            // A new detail gets a fresh id and a per-entry seq kept in the bill's detailSeqs: the
            // first detail of an entry gets 1, the next 2, and so on.
            long detailId = DBServiceHelper.genLongIds("t_cal_costadjust_detail", 1)[0];
            Object[] detail = new Object[24];
            detail[0] = detailId;
            Map<String, Integer> detailSeqs = currStdCostDiffBillModel.getDetailSeqs();
            if (detailSeqs != null && detailSeqs.get(entryKey) != null) {
                Integer currSeq = detailSeqs.get(entryKey);
                detail[1] = currSeq + 1;
                currStdCostDiffBillModel.getDetailSeqs().put(entryKey, currSeq + 1);
            } else {
                detail[1] = 1;
                currStdCostDiffBillModel.getDetailSeqs().put(entryKey, 1);
            }
            // Slots follow the names in indexStrs: 2 to 5 are material, element, subelement and
            // currency, 6 the total, 7 to 19 the diff amounts, and 20 to 23 repeat 2 to 5 for the
            // _id names.
            detail[2] = getRowValue(isGroup, row, "material");
            detail[3] = getRowValue(isGroup, row,"elementid");
            detail[4] = getRowValue(isGroup, row,"subelementid");
            detail[5] = getRowValue(isGroup, row,"currencyid");
            int index = 1;
            BigDecimal totalDiff = BigDecimal.ZERO;
            for (String diffType : getDiffTypeArr()) {
                BigDecimal currAdjAmt = (BigDecimal) getRowValue(isGroup, row,  "diffType_" + diffType);
                detail[6 + index++] = currAdjAmt;
                totalDiff = totalDiff.add(currAdjAmt);
            }
            detail[6] = totalDiff;
            detail[20] = getRowValue(isGroup, row, "material");
            detail[21] = getRowValue(isGroup, row,"elementid");
            detail[22] = getRowValue(isGroup, row,"subelementid");
            detail[23] = getRowValue(isGroup, row,"currencyid");
            // Stored by detail key, so a later row with the same entry and subelement merges into
            // it.
            details.put(detailKey, detail);
        } else {
            long detailId = DBServiceHelper.genLongIds("t_cal_costadjust_detail", 1)[0];
            Object[] detail = new Object[24];
            // No entry or no bill for this key means no detail; the row's bill number has already
            // been written above.
            if (entry == null) {
                return;
            }
            detail[0] = detailId;
            if (currStdCostDiffBillModel == null) {
                return;
            }
            Map<String, Integer> detailSeqs = currStdCostDiffBillModel.getDetailSeqs();
            if (detailSeqs != null && currStdCostDiffBillModel.getDetailSeqs().get(entryKey) != null) {
                Integer currSeq = currStdCostDiffBillModel.getDetailSeqs().get(entryKey);
                detail[1] = currSeq + 1;
                currStdCostDiffBillModel.getDetailSeqs().put(entryKey, currSeq + 1);
            } else {
                detail[1] = 1;
                currStdCostDiffBillModel.getDetailSeqs().put(entryKey, 1);
            }
            detail[2] = getRowValue(isGroup, row,"material");
            detail[3] = getRowValue(isGroup, row, "elementid");
            detail[4] = getRowValue(isGroup, row,"subelementid");
            detail[5] = getRowValue(isGroup, row,"currencyid");
            int index = 1;
            BigDecimal totalDiff = BigDecimal.ZERO;
            // The literal list has the same order as getDiffTypeArr, so slots 7 to 19 line up with
            // ddiff_g to ddiff_y.
            for (String diffType : "G,H,K,P,Q,R,M,S,T,C,X,W,Y".split(",")) {
                BigDecimal currAdjAmt = (BigDecimal) getRowValue(isGroup, row, "diffType_" + diffType);
                detail[6 + index++] = currAdjAmt;
                totalDiff = totalDiff.add(currAdjAmt);
            }
            detail[6] = totalDiff;
            detail[20] = getRowValue(isGroup, row, "material");
            detail[21] = getRowValue(isGroup, row, "elementid");
            detail[22] = getRowValue(isGroup, row, "subelementid");
            detail[23] = getRowValue(isGroup, row, "currencyid");
            // The detail is merged into the JSON already in slot 52, or starts it when the slot is
            // empty; see dealJsonData.
            entry[52] = dealJsonData(entry[52], detail, isGroup, row);
        }
    }

    private void dealCostAdjustBillHeader(RowX row, Map<String, CostAdjustBillModel> costAdjustBills,
            String difftype, Boolean isGroup) {
        // A zero amount for this type creates no header; compareTo unboxes the amount, so it must
        // not be null.
        BigDecimal currAdjAmt = (BigDecimal) getRowValue(isGroup, row, "diffType_" + difftype);
        if (BigDecimal.ZERO.compareTo(currAdjAmt) == 0) {
            return;
        }
        // difftype is accepted but not part of the key, so every diff type of a row lands in the
        // same adjustment bill.
        String headerKey = getCostAdjustBillHeadKey(row, difftype, isGroup);
        CostAdjustBillModel costAdjustBillModel = costAdjustBills.get(headerKey);
        // One bill per key; its header is built only when the key is first seen with a non-zero
        // amount.
        if (costAdjustBillModel == null) {
            costAdjustBillModel = new CostAdjustBillModel();
            costAdjustBills.put(headerKey, costAdjustBillModel);
            Boolean isAdj = !"1".equals(getRowValue(isGroup, row, "costrecordid").toString());
            // 生成差异分摊单表头
            Object[] head = new Object[24];
            costAdjustBillModel.setHeaders(head);
            Object[] head_l = new Object[4];
            costAdjustBillModel.setHeaders_l(head_l);
            // 差异分摊id
            long costAdjustId = DBServiceHelper.genLongIds("t_cal_costadjustbill", 1)[0];
            // Slot order follows the t_cal_costadjustbill columns, which differ from the standard
            // cost header by fdifftype in slot 11, so slots 12 to 23 are shifted by one against
            // it.
            head[0] = costAdjustId;
            // 更新明细差异分摊单
            String adjustIds = getRowValue(row, "adjsutbillid").toString() + "," + costAdjustId;
            // Same comma-joined list as stdcostdiffbillid: the new id is appended and the group
            // entry reads the first element.
            row.set(rowMeta.getFieldIndex("adjsutbillid"), adjustIds);
            // 本地id
            head_l[0] = costAdjustId;
            head_l[1] = DBServiceHelper.genStringIds("t_cal_costadjustbill_l", 1)[0];
            head[1] = getRowValue(isGroup, row, "periodid");
            head[2] = getRowValue(isGroup, row, "calorg");
            head[3] = getRowValue(isGroup, row, "costaccount");
            head[4] = "B";

            head[5] = "D";
            if (isGroup) {
                head[6] = "A";
            } else {
                head[6] = "B";
            }
            head[7] = getRowValue(isGroup, row, "enddate");
            head[8] = getRowValue(isGroup, row, "enddate");
            head[9] = getRowValue(isGroup, row, "outbilltypeid");
            head[10] = isGroup ? "bd_supplier" : "bd_customer";
            // fdifftype is the constant "B" for every bill, whichever diff type created it.
            head[11] = "B";
            head[12] = "W";
            head[13] = getRowValue(isGroup, row, "currencyid");
            head[14] = getRowValue(isGroup, row, "adminorg");
            // As in the standard-cost header, "IN" selects the supplier.
            if ("IN".equals(getRowValue(isGroup, row, "calbilltype"))) {
                head[15] = getRowValue(isGroup, row, "supplier");
            } else {
                head[15] = getRowValue(isGroup, row, "customer");
            }
            // 国际化信息差异分摊类型
            head_l[2] = ResManager.getLanguage();
            String ajdRemark = isAdj
                    ? ""
                    : ResManager.loadKDString("_尾差调整", "DealGenDiffBillFunction_0",
                            "fi-calx-algox", new Object[0]);
            head_l[3] = String.format(ResManager.loadKDString("差异分摊自动生成%1$s",
                    "UnDiffAllocWizardCostAdjustHelper_1", "fi-calx-algox", new Object[0]), ajdRemark);
            // 单据编码
            head[16] = "CBTZ" + costAdjustId;
            // When a new adjustment bill is created, the row's adjsutbillno takes its number,
            // replacing what the non-group standard cost detail step wrote there earlier for this
            // row.
            row.set(getResultRowMeta().getFieldIndex("adjsutbillno"), "CBTZ" + costAdjustId);
            // 创建人、修改人、审核人信息
            Long userId = RequestContext.get().getCurrUserId();
            Date date = TimeServiceHelper.now();
            head[17] = userId;
            head[18] = date;
            head[19] = userId;
            head[20] = date;
            head[21] = userId;
            head[22] = date;
            head[23] = allocParam.getTaskId();
        }
    }

    private void dealCostAdjustBillEntry(RowX row, Map<String, CostAdjustBillModel> costAdjustBills,
            String difftype, Boolean isGroup) {
        String headerKey = getCostAdjustBillHeadKey(row, difftype, isGroup);
        CostAdjustBillModel costAdjustBillModel = costAdjustBills.get(headerKey);
        // Without a header for this key (every type so far was zero) no entry is made, so zero
        // amounts never start a bill.
        if (costAdjustBillModel == null) {
            return;
        }
        String entryKey = getRowValue(isGroup, row, "costrecordid").toString() + "@"
                + getRowValue(isGroup, row,"costrecordentryid");
        Object[] entry = costAdjustBillModel.getEntrys().get(entryKey);
        if (("2".equals(getRowValue(isGroup, row,"costrecordid").toString()) && !isGroup)
                || ("1".equals(getRowValue(isGroup, row,"costrecordid").toString()) && isGroup)) {
            return;
        }
        // Slots 0 to 45 match the 46 placeholders of the t_cal_costadjustbillentry insert;
        // extension fields start at slot 46.
        int fixFieldSize = 46;
        // The entry key has no diff type, so slot 22 (fadjustamt) sums every type: with G at 10
        // and then H at -4 for the same entry it holds 10 and then 6.
        if (entry != null) {
            BigDecimal currAdjAmt = (BigDecimal) getRowValue(isGroup,row, "diffType_" + difftype);
            BigDecimal oldAdjAmt = (BigDecimal) entry[22];
            entry[22] = currAdjAmt.add(oldAdjAmt);
            return;
        }
        entry = new Object[fixFieldSize + entityExInfos.size()];
        costAdjustBillModel.getEntrys().put(entryKey, entry);
        Boolean isAdj = false;
        // 分录id
        long costAdjustEntryId = DBServiceHelper.genLongIds("t_cal_costadjustbillentry", 1)[0];
        if (costAdjustBillModel != null) {
            entry[0] = costAdjustBillModel.getHeaders()[0];
            entry[1] = costAdjustEntryId;
            entry[2] = costAdjustBillModel.getEntrySeq();
            entry[3] = getRowValue(isGroup, row, "storageorgunit");
            entry[4] = getRowValue(isGroup, row, "material");
            entry[5] = getRowValue(isGroup, row, "mversion");
            entry[6] = getRowValue(isGroup, row, "assist");
            entry[7] = getRowValue(isGroup, row, "lot");
            entry[8] = getRowValue(isGroup, row, "baseunitid");
            entry[9] = getRowValue(isGroup, row, "warehouse");
            entry[10] = getRowValue(isGroup, row, "location");
            entry[11] = getRowValue(isGroup, row, "invtypeid");
            entry[12] = isAdj ? 0L : getRowValue(isGroup, row, "outbilltypeid");
            entry[13] = getRowValue(isGroup, row, "invstatus");
            entry[14] = getRowValue(isGroup, row, "ownertype");
            entry[15] = getRowValue(isGroup, row, "owner");
            entry[16] = getRowValue(isGroup, row, "project");
            entry[17] = getRowValue(isGroup, row, "tracknumber");
            entry[18] = getRowValue(isGroup, row, "configuredcode");
            entry[19] = getRowValue(isGroup, row, "calrangeid");
            entry[20] = getRowValue(isGroup, row, "caldimensionid");
            entry[21] = getRowValue(isGroup, row, "accounttype");
            // fadjustamt starts with the amount of the type that created the entry; later types
            // add to it above.
            entry[22] = getRowValue(isGroup, row, "diffType_" + difftype);
            // 源单id
            entry[23] = isAdj ? 0L : getRowValue(isGroup, row, "costrecordid");
            entry[24] = isAdj ? 0L : getRowValue(isGroup, row, "costrecordentryid");
            entry[25] = isAdj ? " " : getRowValue(isGroup, row, "costrecordbillno");
            entry[26] = isAdj ? " " : "cal_costrecord_subentity";
            entry[27] = isAdj ? 0 : getRowValue(isGroup, row, "costrecordseq");
            entry[28] = isAdj ? null : getRowValue(isGroup, row, "enddate");
            entry[29] = isAdj ? null : getRowValue(isGroup, row, "auditdate");
            if (isGroup) {
                // 拉式
                String adjustbillids = getRowValue(isGroup, row, "adjsutbillid").toString();
                // Uses the first comma-separated element of adjsutbillid; Long.valueOf throws if
                // it is not a number.
                entry[30] = isAdj ? 0L : Long.valueOf(adjustbillids.split(",")[0]);
                entry[31] = isAdj ? " " : getRowValue(isGroup, row, "adjsutbillno");
                // 对应的出库ID
                entry[32] = 0L;
                // 取一推一的明细Seq offset
                String outBillKey = getCostAdjustBillHeadKey(row, difftype, isGroup);
                // Same key as headerKey, so this is the bill just fetched.
                CostAdjustBillModel costOutAdjustBillModel = costAdjustBills.get(outBillKey);
                // The lookup key has the same two parts as the stored entry keys. When the key is
                // not found, slot 33 is 0.
                String outBillEntryKey = getRowValue(isGroup, row, "costrecordid").toString() + "@"
                        + getRowValue(false,row, "costrecordentryid");
                Map<String, Object[]> outBillEntrys = costOutAdjustBillModel.getEntrys();
                int seq = outBillEntrys.containsKey(outBillEntryKey) ? (int) outBillEntrys.get(outBillEntryKey)[2] : 0;
                entry[33] = seq;
                entry[34] = isAdj ? " " : "cal_costadjust_subentity";
            } else {
                entry[30] = 0L;
                entry[31] = " ";
                entry[32] = 0L;
                entry[33] = 0;
                entry[34] = " ";
            }
            // Slots 35 to 45 follow the remaining columns; here product line comes before cost
            // center, the reverse of the standard cost entry, matching fproductline then
            // fecostcenterid in this SQL.
            entry[35] = getRowValue(isGroup, row, "biztype");
            entry[36] = getRowValue(isGroup, row, "transtype");
            entry[37] = getRowValue(isGroup, row, "queuetype");
            entry[38] = getRowValue(isGroup, row, "signnum");
            entry[39] = getRowValue(isGroup, row, "productline");
            entry[40] = getRowValue(isGroup, row, "ecostcenter");
            entry[41] = getRowValue(isGroup, row, "noupdatecalfields");
            entry[42] = getRowValue(isGroup, row, "stocktype");
            entry[43] = getRowValue(isGroup, row, "invscheme");
            entry[44] = getRowValue(isGroup, row, "wbs");
            entry[45] = getRowValue(isGroup, row, "requiretype");
            for (int i = 0; i < entityExInfos.size(); i++) {
                entry[fixFieldSize + i] = getRowValue(isGroup, row, entityExInfos.get(i).getPropertyName());
            }
        }
    }

    private void dealCostAdjustBillDetail(RowX row, Map<String, CostAdjustBillModel> costAdjustBills,
            String difftype, Boolean isGroup) {
        // Same skip rule as the entry step.
        if (("2".equals(getRowValue(isGroup, row, "costrecordid").toString()) && !isGroup)
                || ("1".equals(getRowValue(isGroup, row, "costrecordid").toString()) && isGroup)) {
            return;
        }
        String headerKey = getCostAdjustBillHeadKey(row, difftype, isGroup);
        CostAdjustBillModel costAdjustBillModel = costAdjustBills.get(headerKey);
        // No bill means the header step has so far skipped every type of this key as zero.
        if (costAdjustBillModel == null) {
            return;
        }
        String entryKey = getRowValue(isGroup, row, "costrecordid").toString() + "@"
                + getRowValue(isGroup, row, "costrecordentryid");
        Object[] entry = costAdjustBillModel.getEntrys().get(entryKey);
        String detailKey = getRowValue(isGroup, row, "costrecordid").toString() + "@"
                + getRowValue(isGroup, row, "costrecordentryid").toString() + "@"
                + getRowValue(isGroup, row, "subelementid").toString();
        // Details are keyed without the diff type, so one detail per entry and subelement collects
        // the amounts of all types.
        Map<String, Object[]> details = costAdjustBillModel.getDetails();
        long detailId = DBServiceHelper.genLongIds("t_cal_costadjust_detail", 1)[0];
        Object[] detail = new Object[8];
        // Only an existing entry gets a detail; slot 0 is its entry id, the fEntryid column of the
        // detail insert.
        if (entry != null) {
            detail[0] = entry[1];
            // Existing detail: the amount in slot 7 grows by this type's amount, the same way as
            // the entry total.
            if (details.containsKey(detailKey)) {
                BigDecimal currAdjAmt = (BigDecimal) getRowValue(isGroup, row, "diffType_" + difftype);
                BigDecimal oldAdjAmt = (BigDecimal) details.get(detailKey)[7];
                details.get(detailKey)[7] = currAdjAmt.add(oldAdjAmt);
                return;
            }
            detail[1] = detailId;
            // Per-entry seq: 1 for the first subelement of an entry, then 2, 3 and so on.
            if (costAdjustBillModel.getDetailSeqs().containsKey(entryKey)) {
                Integer currSeq = costAdjustBillModel.getDetailSeqs().get(entryKey);
                detail[2] = currSeq + 1;
                costAdjustBillModel.getDetailSeqs().put(entryKey, currSeq + 1);
            } else {
                detail[2] = 1;
                costAdjustBillModel.getDetailSeqs().put(entryKey, 1);
            }
            // Slots 3 to 7 feed fmaterialid, fcostelementid, fcostsubelementid, fcurrencyid and
            // fadjustamt; slot 4 ends up holding elementid because the next line overwrites it.
            detail[3] = detail[4] = getRowValue(isGroup, row, "material");
            detail[4] = getRowValue(isGroup, row, "elementid");
            detail[5] = getRowValue(isGroup, row, "subelementid");
            detail[6] = getRowValue(isGroup, row, "currencyid");
            detail[7] = getRowValue(isGroup, row, "diffType_" + difftype);
            details.put(detailKey, detail);
        }
    }

    /**
     * save cost adjust bills to db.
     *
     */
    private void saveCostAdjustBillToDB(Map<String, CostAdjustBillModel> costAdjustBills) {
        // Batch size comes from a calculation DB parameter; Guava's Lists.partition rejects a size
        // below 1, so the parameter must be positive.
        int batch_size = CalDbParamServiceHelper.getInteger(CalDbParamConstant.BALUPDATE_BATCHSIZE);
        StringBuilder headInsertSql = new StringBuilder();
        headInsertSql.append("insert into t_cal_costadjustbill(");
        headInsertSql.append("FID,fperiodid,forgid,fcostaccount,fbillstatus,");
        headInsertSql.append("fbillsrctype,fbiztype,fbizdate,fbookdate,fsrcbilltypeid,");
        headInsertSql.append("fcstypeid,fdifftype,fcreatetype,fcurrencyid,fadminorgid,");
        headInsertSql.append("fcustsupplierid,fbillno,fcreatorid,fcreatetime,fmodifierid,");
        headInsertSql.append("fmodifytime,fauditorid,fauditdate,fcalstatus,ftaskid)");
        // 23 placeholders before the literal 'A' for fcalstatus and one after it for ftaskid,
        // matching the 24 header slots.
        headInsertSql.append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'A',?)");

        StringBuilder headInsertSql_l = new StringBuilder();
        headInsertSql_l.append("insert into t_cal_costadjustbill_l(");
        headInsertSql_l.append("FID,FPKID,FLOCALEID,FREMARK)");
        headInsertSql_l.append("values(?,?,?,?)");

        StringBuilder entryInsertSql = new StringBuilder();
        entryInsertSql.append("insert into t_cal_costadjustbillentry(");
        entryInsertSql.append("fid,fentryid,fseq,fstorageorgunitid,fmaterialid,");
        entryInsertSql.append("fmversionid,fauxpropertyid,flot,fbaseunitid,fwarehsouseid,");
        entryInsertSql.append("flocationid,finvtypeid,finvbilltype,finvstatusid,fownertype,");
        entryInsertSql.append("fownerid,fprojectid,ftracknumberid,fconfiguredcodeid,fcalrangeid,");
        entryInsertSql.append("fcaldimensionid,faccounttype,fadjustamt,finvbillid,finvbillentryid,");
        entryInsertSql.append("finvbillnum,finvbizentityobject,finventryseq,finvbizdate,finvauditdate,");
        entryInsertSql.append("fsrcbillid,fsrcbillnum,fsrcbillentryid,fsrcentryseq,fsrcbizentityobject,");
        entryInsertSql.append("finvbiztypeid,ftranstype,fqueuetype,fsignnum,fentrystatus,");
        entryInsertSql.append("fecalstatus,fproductline,fecostcenterid,fnoupdatecalfields,fstocktypeid,finvschemeid,fwbsid,frequiretypeid");
        // Extension columns are appended in entityExInfos order, the same order used to fill entry
        // slots from 46.
        for (int index = 0; index < entityExInfos.size(); index++) {
            entryInsertSql.append(",").append(entityExInfos.get(index).getDbField());
        }
        entryInsertSql.append(")");
        entryInsertSql.append("values(?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        // fentrystatus and fecalstatus are the literals 'C' and 'A'; the seven placeholders after
        // them take slots 39 to 45.
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,'C','A',?,?,?,?,?,?,?");
        for (int index = 0; index < entityExInfos.size(); index++) {
            entryInsertSql.append(",?");
        }
        entryInsertSql.append(")");

        StringBuilder detailInsertSql = new StringBuilder();
        detailInsertSql.append("insert into t_cal_costadjust_detail(");
        detailInsertSql
                .append("fEntryid,fdetailid,fseq,fmaterialid,fcostelementid,fcostsubelementid,fcurrencyid,fadjustamt)");
        detailInsertSql.append("values(?,?,?,?,?,?,?,?)");
        DBRoute route = new DBRoute("cal");
        List<Object[]> heads = new ArrayList<>(16);
        List<Object[]> heads_l = new ArrayList<>(16);
        // Arrays use identity equality, so these sets only drop the same array added twice;
        // insertion order is not kept.
        Set<Object[]> entrys = new HashSet<>(16);
        Set<Object[]> details = new HashSet<>(16);
        for (Map.Entry<String, CostAdjustBillModel> costAdjustBill : costAdjustBills.entrySet()) {
            heads.add(costAdjustBill.getValue().getHeaders());
            heads_l.add(costAdjustBill.getValue().getHeaders_l());
            entrys.addAll(costAdjustBill.getValue().getEntrys().values());
            details.addAll(costAdjustBill.getValue().getDetails().values());
        }
        // Each batch runs in its own TX.requiresNew handle; a failure marks that handle for
        // rollback and is rethrown, which stops the remaining batches and skips the inserts that
        // follow, in the order headers, localized headers, entries, details.
        Lists.partition(heads, batch_size).forEach(list -> {
            try (TXHandle handler = TX.requiresNew()) {
                try {
                    DB.executeBatch(route, headInsertSql.toString(), list);
                } catch (Throwable e) {
                    handler.markRollback();
                    throw e;
                }
            }
        });
        Lists.partition(heads_l, batch_size).forEach(list -> {
            try (TXHandle handler = TX.requiresNew()) {
                try {
                    DB.executeBatch(route, headInsertSql_l.toString(), list);
                } catch (Throwable e) {
                    handler.markRollback();
                    throw e;
                }
            }
        });
        Lists.partition(Lists.newArrayList(entrys), batch_size).forEach(list -> {
            try (TXHandle handler = TX.requiresNew()) {
                try {
                    DB.executeBatch(route, entryInsertSql.toString(), list);
                } catch (Throwable e) {
                    handler.markRollback();
                    throw e;
                }
            }
        });
        Lists.partition(Lists.newArrayList(details), batch_size).forEach(list -> {
            try (TXHandle handler = TX.requiresNew()) {
                try {
                    DB.executeBatch(route, detailInsertSql.toString(), list);
                } catch (Throwable e) {
                    handler.markRollback();
                    throw e;
                }
            }
        });
    }

    private void saveStdCostDiffBillToDB(Map<String, List<StdCostDiffBillModel>> stdCostDiffBills) {
        int batch_size = CalDbParamServiceHelper.getInteger(CalDbParamConstant.BALUPDATE_BATCHSIZE);
        StringBuilder headInsertSql = new StringBuilder();
        headInsertSql.append("insert into t_cal_stdcostdiff(");
        headInsertSql.append("FID,fperiodid,forgid,fcostaccount,fbillstatus,");
        headInsertSql.append("fbillsrctype,fbiztype,fbizdate,fbookdate,fsrcbilltypeid,");
        headInsertSql.append("fcstypeid,fcreatetype,fcurrencyid,fadminorgid,");
        headInsertSql.append("fcustsupplierid,fbillno,fcreatorid,fcreatetime,fmodifierid,");
        headInsertSql.append("fmodifytime,fauditorid,fauditdate,fcalstatus,ftaskid)");
        // 22 placeholders before 'A' and one after it, matching the 23 standard cost header slots.
        headInsertSql.append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'A',?)");

        StringBuilder headInsertSql_l = new StringBuilder();
        headInsertSql_l.append("insert into t_cal_stdcostdiff_l(");
        headInsertSql_l.append("FID,FPKID,FLOCALEID,FREMARK)");
        headInsertSql_l.append("values(?,?,?,?)");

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
        for (int index = 0; index < entityExInfos.size(); index++) {
            entryInsertSql.append(",").append(entityExInfos.get(index).getDbField());
        }
        entryInsertSql.append(")");
        entryInsertSql.append("values(?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
        // After 53 placeholders come the literals for fentrystatus and fecalstatus, then seven
        // more for slots 53 to 59; slot 52 feeds fsubentryentity.
        entryInsertSql.append("?,?,?,'C','A',?,?,?,?,?,?,?");
        for (int index = 0; index < entityExInfos.size(); index++) {
            entryInsertSql.append(",?");
        }
        entryInsertSql.append(")");

        DBRoute route = new DBRoute("cal");
        List<Object[]> heads = new ArrayList<>(16);
        List<Object[]> heads_l = new ArrayList<>(16);
        // Only heads and entries are inserted for standard cost bills; their details travel as
        // JSON in entry slot 52.
        Set<Object[]> entrys = new HashSet<>(16);
        for (Map.Entry<String, List<StdCostDiffBillModel>> stdCostDiffBillModelsMap : stdCostDiffBills.entrySet()) {
            for (StdCostDiffBillModel stdCostDiffBillModel: stdCostDiffBillModelsMap.getValue()) {
                heads.add(stdCostDiffBillModel.getHeaders());
                heads_l.add(stdCostDiffBillModel.getHeaders_l());
                entrys.addAll(stdCostDiffBillModel.getEntrys().values());
            }
        }
        // Same per-batch transaction handling as for the adjustment bills; headers go in before
        // their localized rows and entries.
        Lists.partition(heads, batch_size).forEach(list -> {
            try (TXHandle handler = TX.requiresNew()) {
                try {
                    DB.executeBatch(route, headInsertSql.toString(), list);
                } catch (Throwable e) {
                    handler.markRollback();
                    throw e;
                }
            }
        });
        Lists.partition(heads_l, batch_size).forEach(list -> {
            try (TXHandle handler = TX.requiresNew()) {
                try {
                    DB.executeBatch(route, headInsertSql_l.toString(), list);
                } catch (Throwable e) {
                    handler.markRollback();
                    throw e;
                }
            }
        });
        Lists.partition(Lists.newArrayList(entrys), batch_size).forEach(list -> {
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
     * process json data.
     *
     * @param val        col val(json)
     * @param detailVals detailVals
     * @param isGroup    isGroup
     * @param row        row
     * @return result
     */
    private Object dealJsonData(Object val, Object[] detailVals, Boolean isGroup, RowX row) {
        // A first detail starts a JSON object with a one-row data array and the indexStrs names,
        // for example {"data":[[24 values]],"index":["id","seq",...]}.
        if (val == null) {
            JSONObject valJson = new JSONObject();
            JSONArray datas = new JSONArray();
            datas.add(detailVals);
            valJson.put("data", datas);
            valJson.put("index", JSON.toJSON(indexStrs));
            val = valJson.toJSONString();
        } else {
            val = mergDetailData(val, detailVals, isGroup, row);
        }
        return val;
    }

    /**
     * merge detail values into existing json data.
     *
     * @param val        col val(json)
     * @param detailVals detailVals
     * @param isGroup    isGroup
     * @param row        row
     * @return merged json
     */
    public Object mergDetailData(Object val, Object[] detailVals, Boolean isGroup, RowX row) {
        // Parses the JSON from entry slot 52 and matches the new detail against each stored data
        // row.
        JSONObject jsonObject = JSON.parseObject(val.toString());
        JSONArray valuesData = jsonObject.getJSONArray("data");
        JSONArray indexData = jsonObject.getJSONArray("index");
        Boolean isMerg = false;
        int totalFiledIndex;
        for (int i = 0; i < valuesData.size(); i++) {
            // 获取json明细中的每一行数据信息
            JSONArray values = valuesData.getJSONArray(i);
            BigDecimal totalAmount = BigDecimal.ZERO;
            totalFiledIndex = 0;
            // 判断是否是同样的数据
            if (values.contains(detailVals[4])) {
                for (int j = 0; j < indexData.size(); j++) {
                    // 匹配分摊总金额字段
                    String subEntryField = indexData.get(j).toString().replace("ddiff", "diffType");
                    // Remembers where the total sits (position 6 with indexStrs), so it can be
                    // rewritten after the amounts.
                    if ("sub_adjustamt".equals(subEntryField)) {
                        totalFiledIndex = j;
                    }
                    if (INDEXS.contains(subEntryField)) {
                        Object value = values.get(j);
                        BigDecimal oldValue = new BigDecimal(value.toString());
                        BigDecimal currValue = (BigDecimal) getRowValue(isGroup, row, subEntryField);
                        // Adds this row's amount to the stored one and both to the running total;
                        // with a stored 5 and a row value of 3 the slot becomes 8 and the total
                        // grows by 8.
                        values.set(j, oldValue.add(currValue));
                        isMerg = true;
                        totalAmount = totalAmount.add(oldValue).add(currValue);
                    }
                }
                // The total is rewritten only when sub_adjustamt was found at a position above 0.
                if (totalFiledIndex > 0) {
                    values.set(totalFiledIndex, totalAmount);
                }
            }
        }
        // No stored row matched, so the new detail becomes another data row.
        if (!isMerg) {
            valuesData.add(detailVals);
        }
        // The index is rewritten from indexStrs, not copied from the parsed JSON.
        JSONObject valJson = new JSONObject();
        valJson.put("data", valuesData);
        valJson.put("index", JSON.toJSON(indexStrs));
        val = valJson.toJSONString();
        return val;
    }

    /**
     * Builds a key such as "100@200@obj@0@5@7@true" from cost account, material, biz entity
     * object, customer, supplier and admin org through toString, so a null value would fail; the
     * trailing group flag keeps group and non-group bills apart.
     */
    private String getStdCostDiffBillHeadKey(RowX row, Boolean isGroup) {
        StringBuilder headKey = new StringBuilder();
        headKey.append(getRowValue(isGroup, row, "costaccount").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "material").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "bizentityobject").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "customer").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "supplier").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "adminorg").toString()).append("@");
        headKey.append(isGroup);
        return headKey.toString();
    }

    /**
     * Same fields and format as the standard cost key; difftype is not used, so one adjustment
     * bill per key holds all diff types.
     */
    private String getCostAdjustBillHeadKey(RowX row, String difftype, Boolean isGroup) {
        StringBuilder headKey = new StringBuilder();
        headKey.append(getRowValue(isGroup, row, "costaccount").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "material").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "bizentityobject").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "customer").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "supplier").toString()).append("@");
        headKey.append(getRowValue(isGroup, row, "adminorg").toString()).append("@");
        headKey.append(isGroup);
        return headKey.toString();
    }

    /**
     * Replaces the extension field list; it must be set before reduce, since entries and insert
     * SQL both read it.
     */
    public void setEntityExInfos(List<EntityExInfo> entityExInfos) {
        this.entityExInfos = entityExInfos;
    }

    /**
     * The thirteen letters fix the order of amount slots in entries and details and match the
     * FDiff column order.
     */
    private String[] getDiffTypeArr() {
        if (diffTypeArr == null) {
            diffTypeArr = "G,H,K,P,Q,R,M,S,T,C,X,W,Y".split(",");
        }
        return diffTypeArr;
    }

    /**
     * Reads DIFFBILL_DETAIL_JSON_OPTIMIZE once per instance; a null or false setting selects the
     * row-by-row JSON merge.
     */
    private boolean isDetailJsonOptimizeEnabled() {
        if (detailJsonOptimizeEnabled == null) {
            Boolean val = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFFBILL_DETAIL_JSON_OPTIMIZE);
            detailJsonOptimizeEnabled = Boolean.TRUE.equals(val);
        }
        return detailJsonOptimizeEnabled;
    }

    /**
     * Runs after every row was processed, so each detail already holds its final amounts when
     * turned into JSON.
     */
    private void buildStdCostDiffEntryJson(Map<String, List<StdCostDiffBillModel>> stdCostDiffBills) {
        for (List<StdCostDiffBillModel> models : stdCostDiffBills.values()) {
            for (StdCostDiffBillModel model : models) {
                Map<String, Object[]> detailsMap = model.getDetails();
                if (detailsMap == null || detailsMap.isEmpty()) {
                    continue;
                }
                Map<String, List<Object[]>> entryKeyToDetails = new HashMap<>(16);
                for (Map.Entry<String, Object[]> de : detailsMap.entrySet()) {
                    String dk = de.getKey();
                    // Strips the subelement part of the detail key, for example "1@300@42" gives
                    // "1@300", which is the entry key.
                    int lastAt = dk.lastIndexOf('@');
                    String ek = dk.substring(0, lastAt);
                    entryKeyToDetails.computeIfAbsent(ek, k -> new ArrayList<>()).add(de.getValue());
                }
                // Only entries with details get slot 52; the others keep a null fsubentryentity,
                // and detail order in the data array follows HashMap iteration, not seq.
                for (Map.Entry<String, Object[]> ee : model.getEntrys().entrySet()) {
                    List<Object[]> detailList = entryKeyToDetails.get(ee.getKey());
                    if (detailList != null && !detailList.isEmpty()) {
                        ee.getValue()[52] = buildDetailJson(detailList);
                    }
                }
            }
        }
    }

    /**
     * Writes the same data and index layout as dealJsonData, so both modes produce JSON in one
     * format.
     */
    private String buildDetailJson(List<Object[]> detailList) {
        JSONObject valJson = new JSONObject();
        JSONArray datas = new JSONArray();
        for (Object[] detail : detailList) {
            datas.add(detail);
        }
        valJson.put("data", datas);
        valJson.put("index", JSON.toJSON(indexStrs));
        return valJson.toJSONString();
    }

}
