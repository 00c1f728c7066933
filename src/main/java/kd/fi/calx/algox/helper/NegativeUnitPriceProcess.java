/*
 * Finds groups of allocation dimensions plus material whose actual unit cost for the period is
 * negative, and generates cost difference adjustment bills for them. The entry method adds opening
 * actual-cost balances, period standard cost from cost records and adjustment-bill amounts per
 * group. It keeps groups where cost divided by quantity is below zero, and falls back from the
 * inbound to the outbound calculation when inbound finds none. Per-cost-element difference details
 * are then joined to those groups and handed to a reduce function that builds bills. Inbound
 * results also delete earlier W-type bills and reports for the same keys and rerun allocation.
 */
package kd.fi.calx.algox.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.DiffAllocServiceNew;
import kd.fi.calx.algox.diff.function.CollectFirstRowFunction;
import kd.fi.calx.algox.diff.function.DealAlgoNoUpdateCalFields;
import kd.fi.calx.algox.diff.function.NegativeUnPriceDmsValFilter;
import kd.fi.calx.algox.diff.function.NegativeUnitPriceCreateInStdBill;
import kd.fi.calx.algox.diff.function.NegativeUnitPriceCreateOutStdBill;
import kd.fi.calx.algox.diff.function.TestFunction;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.diff.helper.ExFieldHelper;
import kd.fi.calx.algox.util.CommonUtils;
import kd.fi.calx.algox.accounttype.LocalRow;

public class NegativeUnitPriceProcess {

    private static final Log logger = LogFactory.getLog(NegativeUnitPriceProcess.class);

    /**
     * Mutates both arguments. Inbound may set initMatIdSet, and an inbound run that yields keys
     * also overwrites matIdSet, allocDimKeyCols, the negative-calc flag and the cross-record entry
     * ids before reallocating. New bill ids are appended to param's stdBillIds. A calcDirection
     * equal to "in" selects inbound; any other value, including null, selects outbound.
     * balCompress is only forwarded to the bill-building reduce functions.
     */
    public void negativeUnitPriceDeal(DiffAllocParamter param, DiffAllocParamterEntry paramEntry, String calcDirection, Boolean balCompress) {
        //in:入库方向，否则为出库方向
        boolean inBizType = "in".equals(calcDirection);
        // initMatIdSet is the material filter used by the opening balance, cost-record and
        // adjustment-bill summaries below. Only the inbound call refreshes it from the current
        // batch, so an outbound call works with whatever set it already holds. An empty set
        // removes the material condition from those queries.
        if (inBizType && paramEntry.getMatIdSet() != null) {
            paramEntry.setInitMatIdSet(paramEntry.getMatIdSet());
        }
        // Collects the stdId of every row emitted by the bill-building reduce function. The
        // inbound branch passes it to the deletion step so bills created in this run are excluded
        // from deletion, and it is appended to param's stdBillIds.
        Set<Long> stdIds = new HashSet<>(16);
        logger.info("进入实际成本负单价处理,当前批物料==>{},当前计算方向入库方向==>{},分摊维度==>{}", paramEntry.getInitMatIdSet(), inBizType, paramEntry.getNegativeAllocDimKeyCols());
        // Material is appended when the merged dimension string lacks it. The summaries group by
        // material before DealAlgoNoUpdateCalFields, the negative materials are read from the
        // material column, and buildStdHeadData filters on material. Example: merged dims
        // "lot,warehouse" become "lot,warehouse,material".
        String diffAllocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims());
        if (!diffAllocDims.contains("material")) {
            diffAllocDims = diffAllocDims + ",material";
        }
        // 期初余额表查询
        DataSet balActualCostDs = getBalActualCost(diffAllocDims, paramEntry);
        // getBalActualCost returns null when compression is off and there is no earlier period to
        // read; in that case the method ends without creating anything.
        if (balActualCostDs != null) {
            //标准成本节点汇总
            DataSet inComeStandCostDs = getInAndOutComeStandCost(diffAllocDims, paramEntry,"0");
            //调整单汇总
            DataSet inComeDiffDataSet = getInAndOutComeDiff(diffAllocDims, paramEntry,"0");
            //合并三个数据来源
            DataSet actCostDs = balActualCostDs.union(inComeStandCostDs, inComeDiffDataSet);
            // The copy keeps the unfiltered union for the outbound fallback below, because the
            // inbound chain reassigns actCostDs; it is closed whenever it is not needed.
            DataSet actCostCopy = actCostDs.copy();
            if (inBizType) {
                //入库方向需要过滤已分摊的数据
                actCostDs = actCostDs.filter(new NegativeUnPriceDmsValFilter(actCostDs.getRowMeta(), param, paramEntry));
                actCostDs = actCostDs.groupBy(diffAllocDims.split(",")).sum("balqty")
                    .sum("balactcost").sum("standardcost").sum("qty").sum("diff").finish();
                // Actual cost is opening actual cost plus period standard cost plus adjustment
                // difference, and actual quantity is opening plus period quantity. Groups with
                // zero quantity are removed here so the division on the next step never divides by
                // zero.
                actCostDs = actCostDs.select(diffAllocDims + ",qty,balqty,balactcost,balactcost+standardcost+diff as actcost,balqty+qty as actqty")
                    .filter("actqty<>0");
                // Only groups with a negative unit cost survive, keeping qty, balqty and
                // balactcost for the later join. Example: balqty 10, qty 5, balactcost 100,
                // standardcost 50, diff -300 give actcost -150 and actqty 15, so unitactcost is
                // -10 and the group is kept. With diff -100 the unit cost is 3.33 and the group is
                // dropped.
                actCostDs = actCostDs.select(diffAllocDims + ",qty,balqty,balactcost,actcost/actqty as unitactcost").filter("unitactcost<0");
            } else {
                // In outbound mode the outbound quantities and costs are subtracted from the same
                // union; see getOutDirectionDs.
                actCostDs = getOutDirectionDs(param, diffAllocDims, paramEntry, actCostDs);
            }
            // When inbound finds no negative group, the call switches to outbound on the saved
            // copy. It turns off exeOutNegative on param and sets inBizType false, so the outbound
            // branch below builds the bills. Otherwise the copy is not needed and is closed.
            if (inBizType && actCostDs.isEmpty()) {
                param.setExeOutNegative(false);
                inBizType = false;
                actCostDs = getOutDirectionDs(param, diffAllocDims, paramEntry, actCostCopy);
            } else {
                actCostCopy.close();
            }
            // No negative unit cost in the chosen direction means no bills, no deletion and no
            // reallocation.
            if (actCostDs.isEmpty()) {
                return;
            }

            // Handed to the reduce function. If it is still empty afterwards, the inbound branch
            // skips deletion and reallocation; otherwise it serves as the key set for deletion,
            // report cleanup and allocDimKeyCols.
            Set<String> keyCols = new HashSet<>(16);
            //获取需要负单价分摊的物料
            Set<Object> materials = new HashSet<>(16);
            // Iterates a copy so actCostDs stays available for the joins below. The material ids
            // become the filter for the head data, balance detail, adjustment detail and deletion
            // queries.
            for (Row actCostD : actCostDs.copy()) {
                materials.add(actCostD.getLong("material"));
            }
            //查询余额数据，作为生成差异调整单的表头,key为分摊维度
            Map<String, String> stdHeadData = buildStdHeadData(diffAllocDims, param, paramEntry, materials);
            // 期初标准成本余额明细
            DataSet perStandCostBalDetailDs = getStandCostBalDetail(diffAllocDims, paramEntry, materials);
            // 成本差异调整单核算维度值进行汇总
            DataSet stdCostDiffBillDetailDs = getInStdCostDiffBillDetail(diffAllocDims, paramEntry, materials);
            // The inbound branch unions opening difference balances with period inbound adjustment
            // details. The outbound branch also adds outbound adjustment details in outdiff
            // columns.
            if (inBizType) {
                // The bill type comes from the application parameter handcostadjustbilltype for
                // the calculation org. When that parameter is not set, the bill type numbered
                // im_PurInBill_STD_BT_S is used instead.
                DynamicObject billType = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", paramEntry.getCalOrgId(), 0L, "handcostadjustbilltype");
                if (billType == null) {
                    //获取采购入库类型
                    QFilter q = new QFilter("number", "=", "im_PurInBill_STD_BT_S");
                    // 调用平台根据过滤条件查询单个单据数据实体
                    billType = QueryServiceHelper.queryOne("bos_billtype", "id", q.toArray());
                }

                //合并期初余额与本期调整单明细
                DataSet detailsUnionDs = perStandCostBalDetailDs.union(stdCostDiffBillDetailDs);
                // Both inputs share the layout of group fields, 13 diff_*_bal columns and 13
                // ddiff_* columns. After this sum each dimension group has one row per cost
                // element and subelement, holding its opening and period differences.
                detailsUnionDs = detailsUnionDs.groupBy((diffAllocDims + ",costelement,costsubelement").split(",")).sum("diff_g_bal")
                    .sum("diff_h_bal").sum("diff_k_bal").sum("diff_p_bal").sum("diff_q_bal").sum("diff_r_bal")
                    .sum("diff_m_bal").sum("diff_s_bal").sum("diff_t_bal").sum("diff_c_bal").sum("diff_x_bal")
                    .sum("diff_w_bal").sum("diff_y_bal")
                    .sum("ddiff_g").sum("ddiff_h").sum("ddiff_k").sum("ddiff_p").sum("ddiff_q").sum("ddiff_r")
                    .sum("ddiff_m").sum("ddiff_s").sum("ddiff_t").sum("ddiff_c").sum("ddiff_x")
                    .sum("ddiff_w").sum("ddiff_y").finish();
                // The inner join on every dimension keeps only the cost-element rows of negative
                // groups and discards detail for all other groups.
                JoinDataSet joinDataSet = detailsUnionDs.join(actCostDs);
                for (String field : diffAllocDims.split(",")) {
                    joinDataSet.on(field, field);
                }
                // Each joined row keeps its detail columns and gains the group's balqty,
                // balactcost and qty from actCostDs, so the reduce function sees quantities
                // alongside the per-element differences.
                detailsUnionDs = joinDataSet.select(detailsUnionDs.getRowMeta().getFieldNames(), new String[] {"balqty","balactcost","qty"}).finish();
                // Each dimension group, with all its element rows, goes to
                // NegativeUnitPriceCreateInStdBill along with precision, head data, keyCols,
                // period end date, period id, bill type id and balCompress. Its output rows carry
                // the stdId column read below.
                detailsUnionDs = detailsUnionDs.groupBy(diffAllocDims.split(",")).reduceGroup(new NegativeUnitPriceCreateInStdBill(param.getPrecision(), stdHeadData, diffAllocDims, keyCols, paramEntry.getEndDate(), paramEntry.getPeriodId(),billType.getLong("id"), balCompress));
                // Reading stdId from every output row collects the bill ids of this run before
                // anything is deleted.
                for (Row detailsUnionD : detailsUnionDs) {
                    stdIds.add(detailsUnionD.getLong("stdId"));
                }
                // Deletion and reallocation run only when the reduce function left at least one
                // key in keyCols.
                if (!keyCols.isEmpty()) {
                    //删除前期已分摊的负单价分摊规则的分摊
                    Set<Long> currCrossEntryIDs = deleteStdBillByCalcBefore(param,paramEntry,keyCols,materials,stdIds);
                    param.getStdBillIds().addAll(stdIds);
                    // param and paramEntry are mutated in place before doAlloc, so any caller
                    // reusing them afterwards sees matIdSet replaced by the negative materials,
                    // allocDimKeyCols by keyCols and the negative-calc flag set.
                    DiffAllocServiceNew service = new DiffAllocServiceNew();
                    //标记为负单价计算
                    param.setNegativeCalc(true);
                    param.setCrossRecordEntryIds(currCrossEntryIDs);
                    paramEntry.setMatIdSet(materials);
                    paramEntry.setAllocDimKeyCols(keyCols);
                    service.doAlloc(param, paramEntry, null);
                }
            } else {
                // Outbound reads the bill type from the costsumbilltype parameter, with the same
                // fallback as inbound.
                DynamicObject billType = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", paramEntry.getCalOrgId(), 0L, "costsumbilltype");
                if (billType == null) {
                    //获取采购入库类型
                    QFilter q = new QFilter("number", "=", "im_PurInBill_STD_BT_S");
                    // 调用平台根据过滤条件查询单个单据数据实体
                    billType = QueryServiceHelper.queryOne("bos_billtype", "id", q.toArray());
                }
                //合并期初余额、本期入库和出库调整单明细

                perStandCostBalDetailDs = perStandCostBalDetailDs.addField("0.00", "outdiff_g").addField("0.00", "outdiff_h").addField("0.00", "outdiff_k").addField("0.00", "outdiff_p").addField("0.00", "outdiff_q").addField("0.00", "outdiff_r")
                    .addField("0.00", "outdiff_m").addField("0.00", "outdiff_s").addField("0.00", "outdiff_t").addField("0.00", "outdiff_c").addField("0.00", "outdiff_x").addField("0.00", "outdiff_w").addField("0.00", "outdiff_y");
                // Thirteen zero outdiff columns are added to the opening and inbound detail sets.
                // Their layout then matches getOutStdCostDiffBillDetail, which carries zero bal
                // and ddiff columns and real outdiff values.
                stdCostDiffBillDetailDs = stdCostDiffBillDetailDs.addField("0.00", "outdiff_g").addField("0.00", "outdiff_h").addField("0.00", "outdiff_k").addField("0.00", "outdiff_p").addField("0.00", "outdiff_q").addField("0.00", "outdiff_r")
                    .addField("0.00", "outdiff_m").addField("0.00", "outdiff_s").addField("0.00", "outdiff_t").addField("0.00", "outdiff_c").addField("0.00", "outdiff_x").addField("0.00", "outdiff_w").addField("0.00", "outdiff_y");

                // Outbound adjustment details for the negative materials, with amounts in outdiff
                // columns and zeros elsewhere.
                DataSet outStdCostDiffBillDetail = getOutStdCostDiffBillDetail(diffAllocDims, paramEntry, materials);
                // Unions opening balances (with C1 bills folded in), inbound adjustment bills and
                // outbound adjustment bills. Every set has group fields followed by bal, ddiff and
                // outdiff columns.
                DataSet allDetailsDs = perStandCostBalDetailDs.union(stdCostDiffBillDetailDs, outStdCostDiffBillDetail);
                // Summing the three column families gives one row per dimension group, cost
                // element and subelement.
                allDetailsDs = allDetailsDs.groupBy((diffAllocDims + ",costelement,costsubelement").split(",")).sum("diff_g_bal")
                    .sum("diff_h_bal").sum("diff_k_bal").sum("diff_p_bal").sum("diff_q_bal").sum("diff_r_bal")
                    .sum("diff_m_bal").sum("diff_s_bal").sum("diff_t_bal").sum("diff_c_bal").sum("diff_x_bal")
                    .sum("diff_w_bal").sum("diff_y_bal")
                    .sum("ddiff_g").sum("ddiff_h").sum("ddiff_k").sum("ddiff_p").sum("ddiff_q").sum("ddiff_r")
                    .sum("ddiff_m").sum("ddiff_s").sum("ddiff_t").sum("ddiff_c").sum("ddiff_x")
                    .sum("ddiff_w").sum("ddiff_y")
                    .sum("outdiff_g").sum("outdiff_h").sum("outdiff_k").sum("outdiff_p").sum("outdiff_q").sum("outdiff_r")
                    .sum("outdiff_m").sum("outdiff_s").sum("outdiff_t").sum("outdiff_c").sum("outdiff_x")
                    .sum("outdiff_w").sum("outdiff_y").finish();
                // The inner join on every dimension restricts the details to negative groups.
                JoinDataSet joinDataSet = allDetailsDs.join(actCostDs);
                for (String field : diffAllocDims.split(",")) {
                    joinDataSet.on(field, field);
                }
                // Joined rows gain qty, balqty and outqty from actCostDs, the quantities
                // getOutDirectionDs keeps for each negative group.
                allDetailsDs = joinDataSet.select(allDetailsDs.getRowMeta().getFieldNames(), new String[] {"qty","balqty","outqty"}).finish();
                // NegativeUnitPriceCreateOutStdBill gets the same arguments as the inbound
                // function, with the costsumbilltype bill type id.
                allDetailsDs = allDetailsDs.groupBy(diffAllocDims.split(",")).reduceGroup(new NegativeUnitPriceCreateOutStdBill(param.getPrecision(), stdHeadData, diffAllocDims, keyCols, paramEntry.getEndDate(), paramEntry.getPeriodId(),billType.getLong("id"), balCompress));
                for (Row allDetailsD : allDetailsDs) {
                    stdIds.add(allDetailsD.getLong("stdId"));
                }
                // The outbound branch only records new bill ids. It deletes nothing, does not
                // start reallocation and does not read keyCols afterwards.
                if (!stdIds.isEmpty()) {
                    param.getStdBillIds().addAll(stdIds);
                }
            }
        }
    }

    /**
     * 成本差异调整单核算维度值进行汇总,入库方向
     */
    public DataSet getInStdCostDiffBillDetail(String diffAllocDims, DiffAllocParamterEntry paramEntry, Set<Object> materials) {
        // Reads bills with status C and isupdatecost true for this account, period and booking
        // range, with accounttype D entries, the given materials and queue type 0. Types G and C1
        // are excluded; C1 bills are folded into opening balances by getStandCostBalDetailC1Type
        // instead.
        QFilter filter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());
        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("billstatus", "=", "C");
        filter.and("isupdatecost", "=", true);
        filter.and("createtype", "not in", Sets.newHashSet("G", "C1"));
        filter.and("entryentity.accounttype", "=", "D");
        filter.and("entryentity.material", "in", materials);
        filter.and("entryentity.queuetype", "=", "0");// 入库方向
        // Maps the dimension names to select expressions for cal_stdcostdiffbill so the result
        // columns carry the plain dimension names used by later selects and groupings.
        String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDims, "");
        String jsonSelectFields = dySelectFields + ",entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement,entryentity.subentryentity.ddiff_g as ddiff_g,entryentity.subentryentity.ddiff_h as ddiff_h,entryentity.subentryentity.ddiff_k as ddiff_k,entryentity.subentryentity.ddiff_p as ddiff_p,entryentity.subentryentity.ddiff_q as ddiff_q,entryentity.subentryentity.ddiff_r as ddiff_r,entryentity.subentryentity.ddiff_m as ddiff_m,entryentity.subentryentity.ddiff_s as ddiff_s,entryentity.subentryentity.ddiff_t as ddiff_t,entryentity.subentryentity.ddiff_c as ddiff_c,entryentity.subentryentity.ddiff_x as ddiff_x,"
                + "entryentity.subentryentity.ddiff_w as ddiff_w,entryentity.subentryentity.ddiff_y as ddiff_y,entryentity.signnum as signnum,entryentity.noupdatecalfields as noupdatecalfields";
        // The query runs at sub-entry level, giving one row per cost element sub-entry, with the
        // entry's signnum and noupdatecalfields repeated on each row.
        DataSet allDataSet = JsonEntryServiceHelper.queryJsonSubEntryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getStdCostDiffBillDetail", "cal_stdcostdiffbill",
        jsonSelectFields, "entryentity.subentryentity", filter.toArray(), null);
        // Multiplying by signnum applies each entry's sign to its thirteen difference amounts.
        String selectFields = diffAllocDims
                + ",costelement,costsubelement,ddiff_g*signnum as ddiff_g,ddiff_h*signnum as ddiff_h,ddiff_k*signnum as ddiff_k,ddiff_p*signnum as ddiff_p,ddiff_q*signnum as ddiff_q,ddiff_r*signnum as ddiff_r,"
                + "ddiff_m*signnum as ddiff_m,ddiff_s*signnum as ddiff_s,ddiff_t*signnum as ddiff_t,ddiff_c*signnum as ddiff_c,ddiff_x*signnum as ddiff_x,ddiff_w*signnum as ddiff_w,ddiff_y*signnum as ddiff_y,noupdatecalfields";
        allDataSet = allDataSet.select(selectFields);
        // Lower-cases every column name and moves noupdatecalfields to the last position before
        // the row meta is handed to DealAlgoNoUpdateCalFields.
        String[] fieldNames = allDataSet.getRowMeta().getFieldNames();
        StringJoiner joiner = new StringJoiner(",");
        for (String fieldName : fieldNames) {
            if(!fieldName.equalsIgnoreCase("NOUPDATECALFIELDS")){
                joiner.add(fieldName.toLowerCase());
            }
        }
        String selectSql = joiner + "," + "noupdatecalfields";
        allDataSet = allDataSet.select(selectSql);
        // Rows pass through DealAlgoNoUpdateCalFields one material group at a time, built with the
        // reordered row meta, before any summing. The same step appears in each adjustment-bill
        // and cost-record query of this class.
        allDataSet = allDataSet.groupBy("material").reduceGroup(new DealAlgoNoUpdateCalFields(allDataSet.getRowMeta()));
        String groupField = diffAllocDims + ",costelement,costsubelement";
        allDataSet = allDataSet.groupBy(groupField.split(",")).sum("ddiff_g")
                .sum("ddiff_h").sum("ddiff_k").sum("ddiff_p").sum("ddiff_q").sum("ddiff_r")
                .sum("ddiff_m").sum("ddiff_s").sum("ddiff_t").sum("ddiff_c").sum("ddiff_x")
                .sum("ddiff_w").sum("ddiff_y").finish();
        // Zero opening-balance columns give this set the same layout as getStandCostBalDetail, so
        // the caller can union the two.
        allDataSet = allDataSet.addField("0.00", "diff_g_bal").addField("0.00", "diff_h_bal").addField("0.00", "diff_k_bal").addField("0.00", "diff_p_bal").addField("0.00", "diff_q_bal").addField("0.00", "diff_r_bal")
            .addField("0.00", "diff_m_bal").addField("0.00", "diff_s_bal").addField("0.00", "diff_t_bal").addField("0.00", "diff_c_bal").addField("0.00", "diff_x_bal").addField("0.00", "diff_w_bal").addField("0.00", "diff_y_bal");

        // The final select fixes the column order: group fields, then 13 diff_*_bal, then 13
        // ddiff_*.
        return allDataSet.select(groupField + ",diff_g_bal,diff_h_bal,diff_k_bal,diff_p_bal,diff_q_bal,diff_r_bal,diff_m_bal,diff_s_bal,diff_t_bal,diff_c_bal,diff_x_bal,diff_w_bal,diff_y_bal"
                + ",ddiff_g,ddiff_h,ddiff_k,ddiff_p,ddiff_q,ddiff_r,ddiff_m,ddiff_s,ddiff_t,ddiff_c,ddiff_x,ddiff_w,ddiff_y");
    }

    //本期C1类型差异调整单，按期初标准成本余额字段取数
    private DataSet getStandCostBalDetailC1Type(String diffAllocDims, DiffAllocParamterEntry paramEntry, Set<Object> materials) {
        // Uses the same filters as the inbound detail query, except that only createtype C1 is
        // read. Its signed amounts are written into diff_*_bal columns so the caller can add them
        // to the opening standard-cost balances.
        QFilter filter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());
        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("billstatus", "=", "C");
        filter.and("isupdatecost", "=", true);
        filter.and("createtype", "=", "C1");
        filter.and("entryentity.accounttype", "=", "D");
        filter.and("entryentity.material", "in", materials);
        filter.and("entryentity.queuetype", "=", "0");// 入库方向
        String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDims, "");
        String jsonSelectFields = dySelectFields + ",entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement,entryentity.subentryentity.ddiff_g as ddiff_g,entryentity.subentryentity.ddiff_h as ddiff_h,entryentity.subentryentity.ddiff_k as ddiff_k,entryentity.subentryentity.ddiff_p as ddiff_p,entryentity.subentryentity.ddiff_q as ddiff_q,entryentity.subentryentity.ddiff_r as ddiff_r,entryentity.subentryentity.ddiff_m as ddiff_m,entryentity.subentryentity.ddiff_s as ddiff_s,entryentity.subentryentity.ddiff_t as ddiff_t,entryentity.subentryentity.ddiff_c as ddiff_c,entryentity.subentryentity.ddiff_x as ddiff_x,"
                + "entryentity.subentryentity.ddiff_w as ddiff_w,entryentity.subentryentity.ddiff_y as ddiff_y,entryentity.signnum as signnum,entryentity.noupdatecalfields as noupdatecalfields";
        DataSet allDataSet = JsonEntryServiceHelper.queryJsonSubEntryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getStdCostDiffBillDetail", "cal_stdcostdiffbill",
            jsonSelectFields, "entryentity.subentryentity", filter.toArray(), null);
        String selectBalSql = diffAllocDims
            + ",costelement,costsubelement,ddiff_g*signnum as diff_g_bal,ddiff_h*signnum as diff_h_bal,ddiff_k*signnum as diff_k_bal,ddiff_p*signnum as diff_p_bal,"
            + "ddiff_q*signnum as diff_q_bal,ddiff_r*signnum as diff_r_bal,ddiff_m*signnum as diff_m_bal,ddiff_s*signnum as diff_s_bal,ddiff_t*signnum as diff_t_bal,"
            + "ddiff_c*signnum as diff_c_bal,ddiff_x*signnum as diff_x_bal,"
            + "ddiff_w*signnum as diff_w_bal,ddiff_y*signnum as diff_y_bal,noupdatecalfields";
        allDataSet = allDataSet.select(selectBalSql);
        // As in the inbound query, names are lower-cased and noupdatecalfields is moved last
        // before DealAlgoNoUpdateCalFields.
        String[] fieldNames = allDataSet.getRowMeta().getFieldNames();
        StringJoiner joiner = new StringJoiner(",");
        for (String fieldName : fieldNames) {
            if(!fieldName.equalsIgnoreCase("NOUPDATECALFIELDS")){
                joiner.add(fieldName.toLowerCase());
            }
        }
        String selectSql = joiner + "," + "noupdatecalfields";
        allDataSet = allDataSet.select(selectSql);
        // Rows are returned ungrouped and still carry noupdatecalfields. getStandCostBalDetail
        // projects them to its own column list and sums them after the union.
        allDataSet = allDataSet.groupBy("material").reduceGroup(new DealAlgoNoUpdateCalFields(allDataSet.getRowMeta()));
        return allDataSet;
    }

    /**
     * 成本差异调整单核算维度值进行汇总,出库方向
     */
    public DataSet getOutStdCostDiffBillDetail(String diffAllocDims, DiffAllocParamterEntry paramEntry, Set<Object> materials) {
        // Differs from the inbound query in two filters: queue type is 1, and only createtype G is
        // excluded, so C1 bills count here as outbound differences.
        QFilter filter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());
        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("billstatus", "=", "C");
        filter.and("isupdatecost", "=", true);
        filter.and("createtype", "not in", Sets.newHashSet("G"));
        filter.and("entryentity.accounttype", "=", "D");
        filter.and("entryentity.material", "in", materials);
        filter.and("entryentity.queuetype", "=", "1");// 出库方向
        String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDims, "");
        String jsonSelectFields = dySelectFields + ",entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement,entryentity.subentryentity.ddiff_g as ddiff_g,entryentity.subentryentity.ddiff_h as ddiff_h,entryentity.subentryentity.ddiff_k as ddiff_k,entryentity.subentryentity.ddiff_p as ddiff_p,entryentity.subentryentity.ddiff_q as ddiff_q,entryentity.subentryentity.ddiff_r as ddiff_r,entryentity.subentryentity.ddiff_m as ddiff_m,entryentity.subentryentity.ddiff_s as ddiff_s,"
                + "entryentity.subentryentity.ddiff_t as ddiff_t,entryentity.subentryentity.ddiff_c as ddiff_c,entryentity.subentryentity.ddiff_x as ddiff_x,entryentity.subentryentity.ddiff_w as ddiff_w,entryentity.subentryentity.ddiff_y as ddiff_y,entryentity.signnum as signnum,entryentity.noupdatecalfields as noupdatecalfields";
        DataSet allDataSet = JsonEntryServiceHelper.queryJsonSubEntryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getStdCostDiffBillDetail", "cal_stdcostdiffbill",
        jsonSelectFields, "entryentity.subentryentity", filter.toArray(), null);
        // Signed amounts go into outdiff columns. noupdatecalfields is already last in this
        // select, so no lower-casing pass is applied.
        String selectFields = diffAllocDims
                + ",costelement,costsubelement,ddiff_g*signnum as outdiff_g,ddiff_h*signnum as outdiff_h,ddiff_k*signnum as outdiff_k,ddiff_p*signnum as outdiff_p,ddiff_q*signnum as outdiff_q,ddiff_r*signnum as outdiff_r,"
                + "ddiff_m*signnum as outdiff_m,ddiff_s*signnum as outdiff_s,ddiff_t*signnum as outdiff_t,ddiff_c*signnum as outdiff_c,ddiff_x*signnum as outdiff_x,ddiff_w*signnum as outdiff_w,"
                + "ddiff_y*signnum as outdiff_y,noupdatecalfields";
        allDataSet = allDataSet.select(selectFields);
        allDataSet = allDataSet.groupBy("material").reduceGroup(new DealAlgoNoUpdateCalFields(allDataSet.getRowMeta()));
        String groupField = diffAllocDims + ",costelement,costsubelement";
        // Summed per dimension group, cost element and subelement.
        allDataSet = allDataSet.groupBy(groupField.split(",")).sum("outdiff_g")
                .sum("outdiff_h").sum("outdiff_k").sum("outdiff_p").sum("outdiff_q").sum("outdiff_r")
                .sum("outdiff_m").sum("outdiff_s").sum("outdiff_t").sum("outdiff_c").sum("outdiff_x")
                .sum("outdiff_w").sum("outdiff_y").finish();
        // Zero bal and ddiff columns are added in an order that differs from the final layout. The
        // select that follows sets the order that the union in negativeUnitPriceDeal relies on.
        allDataSet = allDataSet.addField("0.00", "diff_g_bal").addField("0.00", "diff_h_bal").addField("0.00", "diff_k_bal").addField("0.00", "diff_p_bal").addField("0.00", "diff_q_bal").addField("0.00", "diff_r_bal")
            .addField("0.00", "diff_m_bal").addField("0.00", "diff_s_bal").addField("0.00", "diff_t_bal").addField("0.00", "diff_c_bal").addField("0.00", "diff_x_bal").addField("0.00", "diff_w_bal").addField("0.00", "diff_y_bal")
            .addField("0.00", "ddiff_g").addField("0.00", "ddiff_p").addField("0.00", "ddiff_h").addField("0.00", "ddiff_k").addField("0.00", "ddiff_q").addField("0.00", "ddiff_r")
            .addField("0.00", "ddiff_m").addField("0.00", "ddiff_s").addField("0.00", "ddiff_t").addField("0.00", "ddiff_c").addField("0.00", "ddiff_x").addField("0.00", "ddiff_w").addField("0.00", "ddiff_y");
        return allDataSet.select(groupField + ",diff_g_bal,diff_h_bal,diff_k_bal,diff_p_bal,diff_q_bal,diff_r_bal,diff_m_bal,diff_s_bal,diff_t_bal,diff_c_bal,diff_x_bal,diff_w_bal,diff_y_bal"
            + ",ddiff_g,ddiff_h,ddiff_k,ddiff_p,ddiff_q,ddiff_r,ddiff_m,ddiff_s,ddiff_t,ddiff_c,ddiff_x,ddiff_w,ddiff_y,outdiff_g,outdiff_h,outdiff_k,outdiff_p,outdiff_q,outdiff_r,outdiff_m,outdiff_s,outdiff_t,outdiff_c,outdiff_x,outdiff_w,outdiff_y");
    }

    /**
     * 入库、出库单据的调整金额汇总
     * 入库queueType==0，出库queueType==1
     * @param diffAllocDims 本计算要素
     */
    private DataSet getInAndOutComeDiff(String diffAllocDims, DiffAllocParamterEntry paramEntry,String queueType){
        // Reads entry-level adjustment amounts, not sub-entry elements, for queue type 0 or 1,
        // excluding createtype C1 and G. G bills appear instead as outbound standard cost in
        // getInAndOutComeStandCost.
        QFilter filter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());
        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("billstatus", "=", "C");
        filter.and("isupdatecost", "=", true);
        filter.and("createtype", "not in", Sets.newHashSet("C1","G"));
        filter.and("entryentity.accounttype", "=", "D");
        // An empty initMatIdSet adds no material condition, so every material of the account and
        // period is read.
        if (!paramEntry.getInitMatIdSet().isEmpty()) {
            filter.and("entryentity.material", "in", paramEntry.getInitMatIdSet());
        }
        filter.and("entryentity.queuetype", "=", queueType);
        String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDims, "");
        //查询当前期间入库、出库的调整单金额之和
        DataSet stdCostBalanceData = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getInComeDiff",
                "cal_stdcostdiffbill", dySelectFields + ",0.00 as balqty,0.00 as balactcost,0.00 as standardcost,0.00 as qty,entryentity.adjustamt*entryentity.signnum as diff,entryentity.noupdatecalfields as noupdatecalfields", filter.toArray(), null);
        // Columns are shaped like the opening balance set: zeros for balqty, balactcost,
        // standardcost and qty, and adjustamt times signnum as diff, so the three sources union in
        // negativeUnitPriceDeal. Each material group passes through DealAlgoNoUpdateCalFields
        // before summing.
        stdCostBalanceData = stdCostBalanceData.groupBy("material").reduceGroup(new DealAlgoNoUpdateCalFields(stdCostBalanceData.getRowMeta()));
        stdCostBalanceData = stdCostBalanceData.groupBy(diffAllocDims.split(",")).sum("balqty").sum("balactcost")
                .sum("standardcost").sum("qty").sum("diff").finish();
        return stdCostBalanceData;
    }

    /**
     * 当期出入库标准成本金额
     * @param diffAllocDims 本计算要素
     * @param queueType 出入库类型
     */
    public DataSet getInAndOutComeStandCost(String diffAllocDims, DiffAllocParamterEntry paramEntry,String queueType){
        // Reads cost-record entries of the period for the given queue type, skipping records
        // flagged isinitbill or issplitcreate. Standard cost and base quantity are signed by
        // signnum, and the other value columns are zero so the result matches the balance layout.
        QFilter filter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());
        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("isinitbill", "=", false);
        filter.and("issplitcreate", "=", false);
        filter.and("billstatus", "=", "C");
        filter.and("entry.queuetype", "=", queueType);
        if (!paramEntry.getInitMatIdSet().isEmpty()) {
            filter.and("entry.material", "in", paramEntry.getInitMatIdSet());
        }
        filter.and("entry.accounttype", "=", "D");
        String dySelectStr = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", diffAllocDims, "");
        dySelectStr =  dySelectStr + ",0.00 as balqty,0.00 as balactcost,entry.standardcost*entry.signnum as standardcost,entry.baseqty*entry.signnum qty,0.00 as diff,entry.noupdatecalfields noupdatecalfields";
        DataSet stdCostBalanceData = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getInComeStandCost", "cal_costrecord_subentity", dySelectStr, filter.toArray(), null);
        stdCostBalanceData = stdCostBalanceData.groupBy("material").reduceGroup(new DealAlgoNoUpdateCalFields(stdCostBalanceData.getRowMeta()));
        // 统计金额和数量
        stdCostBalanceData = stdCostBalanceData.groupBy(diffAllocDims.split(",")).sum("balqty").sum("balactcost").sum("standardcost")
                .sum("qty").sum("diff").finish();
        // 出库方向时，加上当期G类型调整单的调整金额，计入标准成本
        if("1".equals(queueType)) {
            // For outbound only, G-type adjustment bills of the same calculation org are added
            // with their signed adjustamt placed in standardcost. They therefore raise outbound
            // standard cost rather than the difference.
            QFilter stdFilter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());
            stdFilter.and("calorg", "=", paramEntry.getCalOrgId());
            stdFilter.and("bookdate", ">=", paramEntry.getStartDate());
            stdFilter.and("bookdate", "<=", paramEntry.getEndDate());
            stdFilter.and("period", "=", paramEntry.getPeriodId());
            stdFilter.and("billstatus", "=", "C");
            stdFilter.and("isupdatecost", "=", true);
            stdFilter.and("createtype", "=", "G");
            stdFilter.and("entryentity.accounttype", "=", "D");
            if (!paramEntry.getInitMatIdSet().isEmpty()) {
                stdFilter.and("entryentity.material.id", "in", paramEntry.getInitMatIdSet());
            }
            stdFilter.and("entryentity.queuetype", "=", queueType);
            String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDims, "");
            //查询当前期间的调整单金额之和
            DataSet stdCostBillData = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getInComeDiff",
                    "cal_stdcostdiffbill", dySelectFields + ",0.00 as balqty,0.00 as balactcost,entryentity.adjustamt*entryentity.signnum as standardcost,0.00 as qty,0.00 as diff,entryentity.noupdatecalfields as noupdatecalfields", stdFilter.toArray(), null);
            stdCostBillData = stdCostBillData.groupBy("material").reduceGroup(new DealAlgoNoUpdateCalFields(stdCostBillData.getRowMeta()));
            //合并汇总
            DataSet dataSet = stdCostBalanceData.union(stdCostBillData.select(stdCostBalanceData.getRowMeta().getFieldNames()));
            dataSet = dataSet.groupBy(diffAllocDims.split(",")).sum("balqty").sum("balactcost").sum("standardcost").sum("qty").sum("diff").finish();
            return dataSet;
        }
        return stdCostBalanceData;
    }


    /**
     * 期初实际成本余额及数量
     * @param diffAllocDims 本计算要素
     */
    public DataSet getBalActualCost(String diffAllocDims, DiffAllocParamterEntry paramEntry) {
        // Earlier period numbers are split into batches of the period_batch_size setting, so each
        // balance query's in-list stays bounded. Only amounts are selected here; quantity comes
        // from a separate query below.
        List<Integer> historyPeriodNumbers = PeriodHelper.getHistoryPeriodNumbers(paramEntry.getCostAccountId(), paramEntry.getPeriodId(), "<");
        int periodBatchSize = CalDbParamServiceHelper.getInteger("period_batch_size");
        String dySelectStr = ExFieldHelper.getSelectFieldsStr("cal_bal", diffAllocDims, "");
        String selectStr = dySelectStr + ",actualcost_bal as balactcost,0.00 as standardcost,0.00 as qty,0.00 as diff";
        DataSet dataSet = null;
        Boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        List<QFilter> qFilterList = new ArrayList<>(16);
        for (List<Integer> periods : Lists.partition(historyPeriodNumbers, periodBatchSize)) {
            QFilter filter = new QFilter("period", "in", periods);// 小于当前期间
            filter.and("endperiod", ">=", paramEntry.getPeriod());// 结束期间不早于当前期间
            filter.and("costaccount", "=", paramEntry.getCostAccountId());
            filter.and("accounttype", "=", "D");
            if (!paramEntry.getInitMatIdSet().isEmpty()) {
                filter.and("material", "in", paramEntry.getInitMatIdSet());
            }
            // With compression on, the batch filters are only collected and passed in one call to
            // CalBalUncompressService, which returns a cache id for the detail rows. Otherwise
            // each batch is queried and unioned.
            if (balCompress) {
                qFilterList.add(filter);
            } else if(dataSet == null){
                dataSet = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getBalActualCost",
                        "cal_bal", selectStr, filter.toArray(), null);
            } else {
                DataSet result = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getBalActualCost",
                        "cal_bal", selectStr, filter.toArray(), null);
                dataSet = dataSet.union(result);
            }
        }
        if (balCompress) {
            String cacheId = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalBalUncompressService", "getBalancDataSetDetail", new Object[] { false, false, null, qFilterList });
            // The cached rows are loaded into a DataSet and projected with the same select string
            // as the uncompressed path.
            DataSet result = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("getBalanceDmData"), true);
            result = result.select(selectStr);
            dataSet = result;
        }
        // Null only when compression is off and no earlier period exists; the caller treats null
        // as nothing to process.
        if(dataSet == null) {
            return dataSet;
        }
        // 查询期初数量
        QFilter qFilter = new QFilter("period", "<", paramEntry.getPeriod());// 小于当前期间
        qFilter.and("endperiod", ">=", paramEntry.getPeriod());
        qFilter.and("costaccount", "=", paramEntry.getCostAccountId());
        qFilter.and("accounttype", "=", "D");
        if (!paramEntry.getInitMatIdSet().isEmpty()) {
            qFilter.and("material", "in", paramEntry.getInitMatIdSet());
        }
        //数量只取指定成本子要素的余额行
        qFilter.and("costsubelement.id", "=", Long.valueOf(LocalRow.DEFAULT_MATERIAL_SUBCOSTELEMENT));
        // Quantity is read only from rows of the default material subelement, while the amounts
        // above come from balance rows of every subelement.
        DataSet qtyDataSet = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getBalActualCost",
                "cal_bal", dySelectStr + ",baseqty_bal as balqty", qFilter.toArray(), null);
        // Quantities are summed per dimension group, yielding at most one row per group.
        qtyDataSet = qtyDataSet.groupBy(diffAllocDims.split(",")).sum("balqty").finish();
        // The left join keeps every amount row, including those with no quantity row; each matched
        // row receives its group's total balqty.
        JoinDataSet join = dataSet.leftJoin(qtyDataSet);
        for (String field : diffAllocDims.split(",")) {
            join.on(field, field);
        }
        dataSet = join.select(dataSet.getRowMeta().getFieldNames(), new String[] {"balqty"}).finish();
        dataSet = dataSet.select(diffAllocDims + ",balqty,balactcost,standardcost,qty,diff");
        // Every amount row of a group now carries the same balqty, so max rather than sum
        // collapses it to one value while amounts are summed. Example: three subelement rows each
        // showing balqty 10 give 10, where sum would give 30.
        return dataSet.groupBy(diffAllocDims.split(",")).max("balqty").sum("balactcost").sum("standardcost")
                .sum("qty").sum("diff").finish();
    }
    /**
     * 期初标准成本余额表 获取本计算要素期初标准成本余额表
     */
    public DataSet getStandCostBalDetail(String diffAllocDims, DiffAllocParamterEntry paramEntry, Set<Object> materials) {
        // Reads standard-cost difference balances for the negative materials, with no accounttype
        // condition. Current-period C1 adjustment bills are then added as extra opening amounts.
        QFilter filter = new QFilter("period", "<", paramEntry.getPeriod());// 小于当前期间
        filter.and("endperiod", ">=", paramEntry.getPeriod());
        filter.and("costaccount", "=", paramEntry.getCostAccountId());
        filter.and("material", "in", materials);
        String dySelectStr = ExFieldHelper.getSelectFieldsStr("cal_standcost_bal", diffAllocDims, "");
        String selectStr = dySelectStr
                + ",costelement,costsubelement,diff_g_bal,diff_h_bal,diff_k_bal,diff_p_bal,diff_q_bal,diff_r_bal,diff_m_bal,"
                + "diff_s_bal,diff_t_bal,diff_c_bal,diff_x_bal,diff_w_bal,diff_y_bal";
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.getStandCostBalDetail", "cal_standcost_bal", selectStr,
                filter.toArray(), null);
        String groupField = diffAllocDims + ",costelement,costsubelement";
        // 本期C1类型调整单并入期初余额
        DataSet standCostBalDetailC1Type = getStandCostBalDetailC1Type(diffAllocDims, paramEntry, materials);
        // C1 rows are projected to the balance select list so the union lines up; an empty C1 set
        // is skipped.
        if(!standCostBalDetailC1Type.isEmpty()) {
            standCostBalDetailC1Type = standCostBalDetailC1Type.select(selectStr);
            dataSet = dataSet.union(standCostBalDetailC1Type);
        }
        // After the sum there is one row per dimension group, cost element and subelement.
        dataSet = dataSet.groupBy(groupField.split(",")).sum("diff_g_bal").sum("diff_h_bal").sum("diff_k_bal")
                .sum("diff_p_bal").sum("diff_q_bal").sum("diff_r_bal").sum("diff_m_bal").sum("diff_s_bal")
                .sum("diff_t_bal").sum("diff_c_bal").sum("diff_x_bal").sum("diff_w_bal").sum("diff_y_bal").finish();
        // 与本期标准成本调整单统一字段
        dataSet = dataSet.addField("0.00", "ddiff_g").addField("0.00", "ddiff_h").addField("0.00", "ddiff_k")
                .addField("0.00", "ddiff_p").addField("0.00", "ddiff_q").addField("0.00", "ddiff_r")
                .addField("0.00", "ddiff_m").addField("0.00", "ddiff_s").addField("0.00", "ddiff_t")
                .addField("0.00", "ddiff_c").addField("0.00", "ddiff_x").addField("0.00", "ddiff_w")
                .addField("0.00", "ddiff_y");
        // The column order, group fields then 13 bal then 13 ddiff, must stay identical to the
        // leading columns of getInStdCostDiffBillDetail and getOutStdCostDiffBillDetail for the
        // unions in negativeUnitPriceDeal.
        return dataSet.select(groupField + ",diff_g_bal,diff_h_bal,diff_k_bal,diff_p_bal,diff_q_bal,diff_r_bal,diff_m_bal,diff_s_bal,"
                + "diff_t_bal,diff_c_bal,diff_x_bal,diff_w_bal,diff_y_bal,ddiff_g,ddiff_h,ddiff_k,ddiff_p,ddiff_q,ddiff_r,ddiff_m,"
                + "ddiff_s,ddiff_t,ddiff_c,ddiff_x,ddiff_w,ddiff_y");
    }

    /**
     * Runs TestFunction, built on the input's row meta, as a reduce over the whole DataSetX.
     */
    private DataSetX test(DataSetX testX) {
        TestFunction test = new TestFunction(testX.getRowMeta());
        return testX.reduceGroup(test);
    }

    /**
     * 基于分摊规则的核算维度值获取一行表头值作为调整单的表头值
     */
    public Map<String, String> buildStdHeadData(String diffAllocDims, DiffAllocParamter allocParam, DiffAllocParamterEntry entry, Set<Object> matIds) {
        Map<String, String> dataMap = new HashMap<String, String>(1000);
        // Unlike the other balance queries, this one includes the current period itself and needs
        // endperiod strictly after it.
        QFilter filter = new QFilter("period", "<=", entry.getPeriod());
        filter.and("endperiod", ">", entry.getPeriod());
        filter.and("costaccount", "=", entry.getCostAccountId());
        filter.and("material", "in", matIds);
        filter.and("costsubelement", "=", Long.valueOf(LocalRow.DEFAULT_MATERIAL_SUBCOSTELEMENT));// 只取指定成本子要素的余额行
        String dySelectStr = ExFieldHelper.getSelectFieldsStr("cal_bal", diffAllocDims, "");
        String selectStr = dySelectStr
                + ",calorg as org,costaccount as account,currency,storageorgunit as storageorg,baseunit,invtype,invstatus,owner,calrange,caldimension,period,warehouse as store,location as position,stocktype,standardcost_bal,costdiff_bal,actualcost_bal";
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.diff.DiffAllocDataFactory", "cal_bal", selectStr, filter.toArray(), null);
        // 按核算维度进行分组，取第一行填充数据表头
        DataSet result = dataSet.groupBy(diffAllocDims.split(",")).reduceGroup(new CollectFirstRowFunction(dataSet.getRowMeta()));
        // The map key is the group's dimension values in diffAllocDims order, joined by @ with the
        // trailing @ removed. Example: dims "lot,material" with values L1 and 1001 give "L1@1001".
        for (Row row : result) {
            StringBuilder key = new StringBuilder();
            for (String field : diffAllocDims.split(",")) {
                key.append(row.getString(field)).append("@");
            }
            String mapKey = key.substring(0, key.toString().length() - 1);
            // The value has sixteen @-separated parts in fixed order: org, account, currency,
            // storage org, material, base unit, inventory type, inventory status, owner, cal
            // range, cal dimension, period, warehouse, location, stock type and the allocation
            // task id. Reordering them changes what each position holds.
            String value = row.getString("org") + "@" + row.getString("account") + "@" + row.getString("currency") + "@"
                    + row.getString("storageorg") + "@" + row.getString("material") + "@" + row.getString("baseunit")
                    + "@" + row.getString("invtype") + "@" + row.getString("invstatus") + "@" + row.getString("owner")
                    + "@" + row.getString("calrange") + "@" + row.getString("caldimension") + "@"
                    + row.getString("period") + "@" + row.getString("store") + "@" + row.getString("position") + "@"
                    + row.getString("stocktype")+ "@" + allocParam.getTaskId();
            dataMap.put(mapKey, value);
        }
        return dataMap;
    }


    /**
     * 删除本次负单价重算维度下此前生成的W类型调整单分录及其汇总单分录，并删除本次分摊开始后的差异分摊报告
     * 保留未分摊差异生成的和跨期的调整单
     * @param keyCols 本次重新分摊的核算维度
     * @return 跨期调整单对应的出入库分录id
     */
    private Set<Long> deleteStdBillByCalcBefore(DiffAllocParamter param, DiffAllocParamterEntry paramEntry,Set<String> keyCols, Set<Object> materials,Set<Long> stds) {
        // Candidates are W-type bills of this account, org, period and booking range, with
        // accounttype D entries for the negative materials. Bills created in this run, bills with
        // srcsys B and bills flagged ischargeoffed or ischargeoff are excluded.
        Set<Long> currCrossEntryIDs = new HashSet<>(16);// 跨期调整单的出入库分录id
        QFilter filter = new QFilter("id", "not in", stds);//不能删除本次新生成的
        filter.and("srcsys","!=","B");
        filter.and("ischargeoffed", "=", Boolean.FALSE);
        filter.and("ischargeoff", "=", Boolean.FALSE);
        filter.and("createtype", "in", Sets.newHashSet("W"));
        //仅删除当前负单价处理的物料
        filter.and("entryentity.material", "in", materials);
        filter.and("costaccount", "=", paramEntry.getCostAccountId());
        filter.and("calorg", "=", paramEntry.getCalOrgId());
        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("entryentity.accounttype", "=", "D");
        String diffAllocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims());
        if (!diffAllocDims.contains("material")) {
            diffAllocDims = diffAllocDims + ",material";
        }
        String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDims, "");
        // Rows are at entry level, carrying the bill id, remark, entry id and the linked in/out
        // bill entry id.
        dySelectFields = dySelectFields + ",id,remark,entryentity.id entryid,entryentity.invbillentryid invbillentryid,entryentity.noupdatecalfields noupdatecalfields";
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.deleteStdBillByCalcBefore", "cal_stdcostdiffbill", dySelectFields, filter.toArray(),null);
        dataSet = dataSet.groupBy("material").reduceGroup(new DealAlgoNoUpdateCalFields(dataSet.getRowMeta()));
        // With no candidate rows the method returns at once, which also skips the report cleanup
        // at the end.
        if(dataSet.isEmpty()) {
            return currCrossEntryIDs;
        }
        // Both remark texts come from ResManager. A bill generated from undistributed-difference
        // allocation is kept whole; a cross-period bill is kept too, but its invbillentryid is
        // returned to the caller.
        String remark = ResManager.loadKDString("跨期", "CostAdjustBillHelper_0", "fi-calx-algox", new Object[0]);
        String unDiffAllocRemark = ResManager.loadKDString("未分摊差异差异分摊生成", "UnDiffAllocWizardCostAdjustHelper_0", "fi-calx-algox", new Object[0]);
        Set<Long> stdEntryIds = new HashSet<>(16);
        Set<Long> stdIds = new HashSet<>(16);
        for (Row row : dataSet) {
            // A row is handled only when its hashed dimension key is in keyCols, so keyCols must
            // hold keys built the same way as getValuesKeyCol for any match to occur.
            String valuesKeyCol = getValuesKeyCol(row, diffAllocDims);
            //只能删除本次重新分摊的负单价核算维度数据
            if(!keyCols.contains(valuesKeyCol)) {
                continue;
            }
            //备注含未分摊差异生成的，保留
            String remarkContains = row.getString("remark");
            if (remarkContains.contains(unDiffAllocRemark)) {
                continue;
            }
            //备注含有跨期,跨期不删除，但是所在分录要排除
            if(remarkContains.contains(remark)) {
                currCrossEntryIDs.add(row.getLong("invbillentryid"));
                continue;
            }
            // Every remaining row is marked: its entry id for the SQL delete and its bill id for
            // finding bills left empty.
            stdEntryIds.add(row.getLong("entryid"));
            stdIds.add(row.getLong("id"));
        }
        if(!stdEntryIds.isEmpty()) {
            // Entries are removed with direct SQL on t_cal_stdcostdiffentry. The ids are Long
            // values joined by getStringIds, and the set is non-empty here, so the in-list is
            // never empty.
            DB.execute(DBRoute.of("cal"), "delete t_cal_stdcostdiffentry where fentryid in (" + getStringIds(stdEntryIds) + ")");
            //分录已删除，删除分录为空的单据
            QFilter stdFilter = new QFilter("id", "in", stdIds);
            stdFilter.and("costaccount", "=", paramEntry.getCostAccountId());
            stdFilter.and("bookdate", ">=", paramEntry.getStartDate());
            stdFilter.and("bookdate", "<=", paramEntry.getEndDate());
            // The affected bills are re-read with their entries. A row whose entryid is 0 is
            // treated as a bill with no entries left, and only such bills are deleted through
            // DeleteServiceHelper.
            DataSet stdDs = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.deleteStdBillByCalcBefore", "cal_stdcostdiffbill",
                    "id,entryentity.id entryid", new QFilter[] { stdFilter }, null);
            Set<Long> delStdIds = new HashSet<>(16);
            for (Row stdD : stdDs) {
                if(stdD.getLong("entryid")==0L) {
                    delStdIds.add(stdD.getLong("id"));
                }
            }
            if(!delStdIds.isEmpty()) {
                DeleteServiceHelper.delete("cal_stdcostdiffbill", new QFilter[]{new QFilter("id", "in", delStdIds)});
            }
            // Bills of any create type whose entries point to the deleted entries through
            // srcbillentryid are cleaned the same way: those entries are deleted by SQL, and any
            // bill left with no entries is deleted.
            QFilter groupFilter = new QFilter("entryentity.srcbillentryid", "in", stdEntryIds);
            groupFilter.and("costaccount", "=", paramEntry.getCostAccountId());
            groupFilter.and("bookdate", ">=", paramEntry.getStartDate());
            groupFilter.and("bookdate", "<=", paramEntry.getEndDate());
            DataSet groupDs = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.deleteStdBillByCalcBefore", "cal_stdcostdiffbill",
                    "id,entryentity.id entryid", new QFilter[] { groupFilter }, null);
            if(!groupDs.isEmpty()) {
                Set<Long> delGrpEntryIds = new HashSet<>(16);
                Set<Long> deGrpStdIds = new HashSet<>(16);
                for (Row groupD : groupDs) {
                    delGrpEntryIds.add(groupD.getLong("entryid"));
                    deGrpStdIds.add(groupD.getLong("id"));
                }
                DB.execute(DBRoute.of("cal"), "delete t_cal_stdcostdiffentry where fentryid in (" + getStringIds(delGrpEntryIds) + ")");
                DataSet grpStdDs = QueryServiceHelper.queryDataSet("kd.fi.calx.algox.helper.diff.NegativeUnitPriceProcess.deleteStdBillByCalcBefore", "cal_stdcostdiffbill",
                    "id,entryentity.id entryid", new QFilter[] { new QFilter("id", "in", deGrpStdIds) }, null);
                Set<Long> delIds = new HashSet<>(16);
                for (Row stdD : grpStdDs) {
                    if(stdD.getLong("entryid")==0L) {
                        delIds.add(stdD.getLong("id"));
                    }
                }
                if(!delIds.isEmpty()) {
                    DeleteServiceHelper.delete("cal_stdcostdiffbill", new QFilter[] { new QFilter("id", "in", delIds) });
                }
            }
        }
        // Allocation reports whose dimskeycol is one of the keys and whose alloctime is later than
        // param's start time are deleted.
        QFilter qFilter = new QFilter("dimskeycol", "in", keyCols);
        qFilter.and("alloctime",">",param.getStartTime());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("calx_diffallocrpt", "id", new QFilter[]{qFilter});
        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            idSet.add(dynamicObject.getLong("id"));
        }
        if(!idSet.isEmpty()) {
            DeleteServiceHelper.delete("calx_diffallocrpt", new QFilter[] { new QFilter("id", "in", idSet) });
        }
        return currCrossEntryIDs;
    }

    /**
     * Builds the key by sorting dimension names alphabetically, keeping only the nine listed
     * dimensions, appending their raw values with no separator and applying
     * CommonUtils.getSHA256Base64Str. Example: dims "warehouse,material,lot" sort to lot,
     * material, warehouse; warehouse is skipped, so lot L1 and material 1001 hash "L11001". A null
     * value is appended as the text null.
     */
    private String getValuesKeyCol(Row row, String diffAllocDims) {
        HashSet<String> calSysDefaultDims =
            Sets.newHashSet("configuredcode", "assist", "tracknumber", "project", "lot", "costaccount", "material", "calorg", "wbs");
        StringBuilder costDomainStr = new StringBuilder();
        String[] dims = diffAllocDims.split(",");
        List<String> dimsKeys = Arrays.asList(dims);
        Collections.sort(dimsKeys);
        for (String field : dimsKeys) {
            if (!calSysDefaultDims.contains(field)) {
                continue;
            }
            costDomainStr.append(row.get(field));
        }
        return CommonUtils.getSHA256Base64Str(costDomainStr.toString());
    }

    /**
     * Joins ids with commas for the SQL in-lists. An empty set gives an empty string, and both
     * callers pass non-empty sets.
     */
    private String getStringIds(Set<Long> ids) {
        StringJoiner stringJoiner = new StringJoiner(",");
        for (Long id : ids) {
            stringJoiner.add(id.toString());
        }
        return stringJoiner.toString();
    }

    /**
     * Combines the given inbound-side rows with outbound totals and returns the groups whose
     * remaining unit cost is negative. The result columns are dims, qty, balqty, outqty and
     * unitactcost.
     */
    private DataSet getOutDirectionDs(DiffAllocParamter param, String diffAllocDims, DiffAllocParamterEntry paramEntry, DataSet actCostDs) {
        DataSet outComeStandCostDs = getInAndOutComeStandCost(diffAllocDims, paramEntry,"1");
        // Outbound standard cost, which includes G bills, becomes outcost and its signed quantity
        // becomes outqty; its diff is zero.
        outComeStandCostDs = outComeStandCostDs.select(diffAllocDims + ",standardcost as outcost,qty as outqty,diff as outdiff");

        DataSet outComeDiffDataSet = getInAndOutComeDiff(diffAllocDims, paramEntry,"1");
        // Outbound adjustment bills contribute only outdiff, since their standardcost and qty are
        // zero.
        outComeDiffDataSet = outComeDiffDataSet.select(diffAllocDims + ",standardcost as outcost,qty as outqty,diff as outdiff");

        DataSet outUnion = outComeStandCostDs.union(outComeDiffDataSet);
        // Inbound rows get zero outbound columns and outbound rows get zero inbound columns. The
        // select fixes the same order on both, so the union can be summed per group.
        actCostDs = actCostDs.addField("0.00", "outcost").addField("0.00", "outqty").addField("0.00", "outdiff");
        outUnion = outUnion.addField("0.00", "balqty").addField("0.00", "balactcost").addField("0.00","standardcost")
                .addField("0.00","qty").addField("0.00","diff");
        outUnion = outUnion.select(diffAllocDims + ",balqty,balactcost,standardcost,qty,diff,outcost,outqty,outdiff");
        actCostDs = actCostDs.union(outUnion);
        //过滤已分摊维度的
        actCostDs = actCostDs.filter(new NegativeUnPriceDmsValFilter(actCostDs.getRowMeta(), param, paramEntry));
        actCostDs = actCostDs.groupBy(diffAllocDims.split(",")).sum("balqty")
                .sum("balactcost").sum("standardcost")
                .sum("qty").sum("diff")
                .sum("outcost").sum("outqty").sum("outdiff").finish();
        // Remaining cost is opening plus inbound cost minus outbound cost, and remaining quantity
        // is balqty plus qty minus outqty; zero quantities are removed before dividing.
        actCostDs = actCostDs.select(diffAllocDims + ",qty,balqty,outqty,balactcost+standardcost+diff as inactcost,outcost+outdiff as outactcost,balqty+qty-outqty as actqty")
                .filter("actqty<>0");
        actCostDs = actCostDs.select(diffAllocDims + ",qty,balqty,outqty,inactcost-outactcost as actcost,actqty")
                .filter("actqty<>0");
        // Example: balqty 10, qty 5 and outqty 12 leave 3 units; inactcost 150 and outactcost 180
        // leave -30, so unitactcost is -10 and the group is kept.
        actCostDs = actCostDs.select(diffAllocDims + ",qty,balqty,outqty,actcost/actqty as unitactcost").filter("unitactcost<0");
        return actCostDs;
    }
}
