/*
 * Computes outbound costs for a run by solving each cost domain's unit price as a matrix over
 * domains, sub-elements and periods, then writing the result back to the bills. calCulateOut
 * drives a fixed order of steps. First come fixed costs from group cost records, opening balances
 * and domain bill data. Then transfer quantities between domains, the matrix solve per sort list,
 * price assignment to bill entries and rounding-difference apportionment. Last come split-record
 * updates, an optional report, the write-back and a result output of id, entryid and billtypenum.
 * The steps share state through fields: dealFixedCost fills fixGroupCostRecordX, balDomainDataX
 * and, when the detail report is on, curAllBillDtlDx. Later steps read these fields, so
 * dealFixedCost must run first.
 */
package kd.fi.calx.algox.matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.CalRange;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.function.CompleteSubElementsXFunction;
import kd.fi.calx.algox.function.CostAdjustDeleteFunction;
import kd.fi.calx.algox.helper.AcctGroupModelHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CostElementHelper;
import kd.fi.calx.algox.helper.DiffSubelementsHelper;
import kd.fi.calx.algox.helper.GPAPrevCostAdjustHelper;
import kd.fi.calx.algox.matrix.function.DealDiffFunctoin;
import kd.fi.calx.algox.matrix.function.DealDomainInfoFunction;
import kd.fi.calx.algox.matrix.function.DealGroupAdjFunction;
import kd.fi.calx.algox.matrix.function.DealMatrixFunction;
import kd.fi.calx.algox.matrix.function.DealMatrixRptFunction;
import kd.fi.calx.algox.matrix.function.DealOutDiffFunction;
import kd.fi.calx.algox.matrix.function.DealSortIdFunction;
import kd.fi.calx.algox.matrix.function.DealSplitRecordFunction;
import kd.fi.calx.algox.matrix.function.DealTranInPriceFunction;
import kd.fi.calx.algox.matrix.function.DealUpdateBillFunctoin;
import kd.fi.calx.algox.matrix.function.DealUpdateBillToDBFunctoin;
import kd.fi.calx.algox.matrix.function.MatrixDataInputFactory;
import kd.fi.calx.algox.matrix.function.ModFunction;
import kd.fi.calx.algox.matrix.function.SumBillData2RptFunction;
import kd.fi.calx.algox.matrix.function.TransInQtyFunction;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;
import kd.fi.calx.algox.util.DataSetUtil;

public class CalOutByMatrixService {

    private final CalCulateOutParams param;
    private CalOutDataRangeHolder holder;
    private MatrixDataInputFactory dataFactory;
    private CommonInfo commonInfo;
    /**
     * Fixed column list that doSameDataSetX joins with the balance dimension fields, giving
     * unsummed datasets one shared column layout.
     */
    private static final String[] fixedFileds = {"id", "billno", "entryid", "calorg", "costaccount", "costaccountname", "calsystem",
            "calpolicy", "costtype", "costaccounttype", "calbilltype", "bizdate", "auditdate", "billnumber", "billtypenum",
            "billtypename", "bizbillid", "bizbillentryid", "calentryid", "rowtype", "queuetype", "signnum", "iscalculated",
            "periodid", "baseqty", "localcurrency", "amtprecision", "priceprecision", "isvoucher", "isfivoucher",
            "ispresent", "billstatus", "createtype", "actualcost", "materialcost", "fee", "processcost", "manufacturecost", "resource",
            "entryseq", "calrangeid", "baseunit", "qtyprecision", "ordercol", "costrecordentryid", "entrystatus", "subelementid",
            "cost", "fixedoutcost", "fixedincost", "begincost", "beginqty", "inqty", "outqty", "fixedoutqty", "materialGroupNo",
            "divideBasis", "divideBasisStr", "divideBasisValue", "calRange", "calDimension",
            "calDimensionStr", "calDimensionValue",
            "domainid"
    };
    /**
     * Group cost records after the transfer-in reduction, assigned in getInterPeriodCostData;
     * dealTransQty, updateBillCost and writeCalReport read it, so they only work after
     * dealFixedCost has run.
     */
    private DataSetX fixGroupCostRecordX;
    /**
     * 仅用于生成报告
     */
    private DataSetX balDomainDataX;
    /**
     * Assigned at the start of calCulateOut; every private step that calls session.fromInput
     * depends on that assignment happening first.
     */
    private JobSession session;
    /**
     * Columns copied from the bill group input onto each cost record row in
     * getInterPeriodCostData.
     */
    private static final String[] groupFields = new String[]{"groupgroupno", "grouptype", "groupid", "iscompleted", "groupweight", "groupoccupiedqty"};
    /**
     * Final result columns; commitCalculate's output meta matches them by position, so "id" is
     * published as "headid".
     */
    private static final String[] fields = new String[]{"id", "entryid", "billtypenum"};
    /**
     * Read once at construction; when true, addBookDateFilter also applies a lower bookdate bound
     * to each batch.
     */
    private Boolean isNewGroup = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTGROUP_NEWMODEL);

    /**
     * Full domain bill detail, set only on the detail-report branch of getFixDomainUnionDataX;
     * writeCalReport unions it into the detail rows.
     */
    private DataSetX curAllBillDtlDx;
    /**
     * Loaded on the first call of joinNotCalCostRecBill that has a bill number filter, then reused
     * by the later calls.
     */
    private DataSetX unCalCostRecDx = null;

    /**
     * Distinct key for the outbound sort data in dealMatrix, so one domain/sort position/period
     * combination yields one row.
     */
    private final String[] sortDataSels = new String[]{"domainid", "sortlistid", "groupno", "sortid", "material", "costaccount", "periodid", "calrange"};

    // 归并组记录数据，首次使用时加载
    private DataSetX groupDataSetX = null;

    /**
     * Builds the data factory from holder and param. It then copies the matrix switches into the
     * shared param cache, where writeCalReport later reads matrix_adj_enddiff and
     * MATRIX_WRITE_DTLRPT. It marks the weighted-average and special-price account types in the
     * running mode map, fills the calc range map and sets the calculation end date on holder and
     * commonInfo.
     */
    public CalOutByMatrixService(CalCulateOutParams param, CalOutDataRangeHolder holder,
                                 CommonInfo commonInfo) {
        this.param = param;
        this.holder = holder;
        this.dataFactory = new MatrixDataInputFactory(holder, param, commonInfo);
        this.dataFactory.setOnlyCurPeriodTgtBill(false);

        this.commonInfo = commonInfo;
        this.commonInfo.getParamCache().putParamValue("matrix_change_one", CalDbParamServiceHelper.getBoolean("matrix_change_one"));
        this.commonInfo.getParamCache().putParamValue("matrix_adj_enddiff", CalDbParamServiceHelper.getBoolean("matrix_adj_enddiff"));
        // 标识记录矩阵计算日志
        this.commonInfo.getParamCache().putParamValue("matrix_log", CalDbParamServiceHelper.getBoolean("matrix_log"));
        // 记录矩阵计算日志的域id
        this.commonInfo.getParamCache().putParamValue("matrix_domainid_log", CalDbParamServiceHelper.getString("matrix_domainid_log", null));
        this.commonInfo.getParamCache().putParamValue("matrix_new_resolve", CalDbParamServiceHelper.getBoolean("matrix_new_resolve"));
        this.commonInfo.getParamCache().putParamValue("matrix_cover_zero", CalDbParamServiceHelper.getBoolean("matrix_cover_zero"));
        this.commonInfo.getParamCache().putParamValue("matrix_cover_neg", CalDbParamServiceHelper.getBoolean("matrix_cover_neg"));
        this.commonInfo.getParamCache().putParamValue("matrix_neg_rpt_sta", CalDbParamServiceHelper.getString("matrix_neg_rpt_sta", null));
        this.commonInfo.getParamCache().putParamValue("matrix_use_outprice", CalDbParamServiceHelper.getBoolean("matrix_use_outprice", null));
        this.commonInfo.getParamCache().putParamValue(CalDbParamConstant.MATRIX_WRITE_DTLRPT,
                CalDbParamServiceHelper.getBoolean(CalDbParamConstant.MATRIX_WRITE_DTLRPT, null));
        this.commonInfo.getParamCache().putParamValue(CalDbParamConstant.MATRIX_SAMEVAR_USE_BEGININ,
                CalDbParamServiceHelper.getBoolean(CalDbParamConstant.MATRIX_SAMEVAR_USE_BEGININ, null));

        // 价格波动幅度
        this.commonInfo.getParamCache().putParamValue("matrix_price_fluct_rate", CalDbParamServiceHelper.getBigDecimal("matrix_price_fluct_rate", null));

        // The running mode map is later handed to CostAdjustDeleteFunction in delCostAdjDs, so
        // these two entries are in place before any deletion runs.
        commonInfo.getRunningModeMap().put(AccountTypeEnum.WEIGHTAVG.getValue(), 1);
        commonInfo.getRunningModeMap().put(AccountTypeEnum.SPPRICE.getValue(), 1);
        initCalRange(commonInfo, holder);
        new MatrixDesignCostHelper().setCalEndDate(holder, commonInfo);
    }

    /**
     * Releases the business group data held by the data factory; call it once calCulateOut has
     * finished.
     */
    public void close() {
        if (dataFactory != null) {
            dataFactory.closeBizGroup();
        }
    }

    /**
     * 计算逻辑的主要步骤
     * 
     * @param param 参数
     * @return 结果数据集id
     */
    public String calCulateOut(CalCulateOutParams param, CalOutDataRangeHolder holder, JobSession session) throws KDBizException {
        // Stored first because every later step builds its datasets through this session.
        this.session = session;
        final GPAPrevCostAdjustHelper costAdjustHelper = new GPAPrevCostAdjustHelper();
        // Runs the GPA previous-period adjustment on holder before any dataset of this run is
        // built.
        costAdjustHelper.dealOutAdjustGpa(holder);

        // 处理待删除的成本调整单
        DataSetX costAdjustBizData = delCostAdjDs(session);
        // 一、计算单据固定成本
        DataSetX fixedCostData = dealFixedCost(session, param);
        // 二、计算调拨流转成本
        DataSetX transCostData = dealTransQty();
        // 三、矩阵计算
        DataSetX matrixData = dealMatrix(fixedCostData, transCostData);
        // 四、更新单据成本
        DataSetX updataBillData = updateBillCost(matrixData);

        // Only bill fields are selected, so the join adds no columns and unmatched entries are
        // kept. Its effect is to make the cost adjustment deletion stage an upstream part of the
        // result pipeline.
        updataBillData = updataBillData.leftJoin(costAdjustBizData).on("entryid", "id")
                .select(updataBillData.getRowMeta().getFieldNames(), new String[] {});
        // 五、分摊尾差
        DataSetX toDBBillData = dealDiff(updataBillData);

        // 六、处理分拆记录
        dealSplitBill(toDBBillData);

        // 七、写计算报告
        writeCalReport(fixedCostData, transCostData, toDBBillData);

        // 八、回写单据成本
        toDBBillData = updateBillCostToDB(toDBBillData);

        // 九、提取结果字段
        toDBBillData = toDBBillData.select(fields);
        // 十、提交commit
        String resultId = commitCalculate(toDBBillData);
        return resultId;
    }

    /**
     * Loads cost adjustment bills whose createtype is F or N. It groups them by bill id and
     * reduces each group with CostAdjustDeleteFunction, which gets the balance calculator and
     * running mode map. The returned rows are matched to bill entries on entryid = id in
     * calCulateOut.
     */
    private DataSetX delCostAdjDs(JobSession session) {
        QFilter createF = new QFilter("createtype", "in", new String[] {"F", "N"});
        DataSetX costAdjustBizData = session.fromInput(dataFactory.createCostAdjustBizDataInput(createF));
        costAdjustBizData = costAdjustBizData.groupBy(new String[] {"id"}).reduceGroup(
                new CostAdjustDeleteFunction(costAdjustBizData.getRowMeta(), this.commonInfo.getBalanceCalculator(), commonInfo.getRunningModeMap()));
        return costAdjustBizData;
    }

    /**
     * Matches each final bill row to split records by ancestor entry and element, pulling child
     * columns under "child" aliases. It reduces each entry/sub-element pair with
     * DealSplitRecordFunction and writes the result back through the same mod-partitioned path as
     * the main bills.
     */
    private void dealSplitBill(DataSetX toDBBillData) {
        DataSetX splitedAllData = session.fromInput(dataFactory.createAllSplitData());
        splitedAllData = distinctDx(splitedAllData, null);
        DataSetX splitUpdateData = toDBBillData
                .leftJoin(splitedAllData).on("entryid", "ancestorentryid").on("subelementid", "elementid")
                .select(DataSetUtil.getAllFieldStr(toDBBillData), new String[] {"writeoffperiod", "writeoffendperiod",
                        "writeoffstatus", "id childheadid", "entryid childid", "parentid parentid", "baseqty childbaseqty",
                        "issplit childissplit", "isvoucher childisvoucher", "signnum groupsignnum",
                        "materialcost childmaterialcost", "fee childfee", "processcost childprocesscost",
                        "manufacturecost childmanufacturecost",
                        "resource childresource", "ischargeoff childischargeoff", "ischargeoffed childischargeoffed",
                        "elementid childsubeleid", "bizentityobject childbizentityobject"});
        splitUpdateData = splitUpdateData.groupBy(new String[] {"entryid", "subelementid"})
                .reduceGroup(new DealSplitRecordFunction(commonInfo, splitUpdateData.getRowMeta()));
        // 回写分拆数据
        splitUpdateData = updateBillCostToDB(splitUpdateData);
        // A sink that discards rows, attached so the split write-back stage runs without
        // contributing to the result dataset.
        splitUpdateData.output(new IgnoreOutput());
    }

    /**
     * Returns at once unless the report flag or matrix_adj_enddiff is set. Otherwise it sums the
     * final bill data per domain, sub-element and period and attaches it to the fixed cost rows.
     * It adds descriptive domain fields from balDomainDataX and optionally joins detail rows. One
     * DealMatrixRptFunction call then runs per domain.
     */
    private void writeCalReport(DataSetX fixedCostData, DataSetX transCostData,
                                DataSetX toDBBillData) {
        Boolean adjEndDiff = (Boolean) commonInfo.getParamCache().getParamValue("matrix_adj_enddiff");
        if ((!commonInfo.isWriteRpt()) && (!adjEndDiff)) {
            return;
        }
        DataSetX sumToDBBillData = toDBBillData.groupBy(new String[] {"domainid", "subelementid", "periodid"})
                .reduceGroup(new SumBillData2RptFunction(toDBBillData.getRowMeta()));
        DataSetX rptDsX = fixedCostData
                .leftJoin(sumToDBBillData).on("domainid", "domainid").on("periodid", "periodid").on("subelementid", "subelementid")
                .select(fixedCostData.getRowMeta().getFieldNames(),
                        new String[] {"tranincost", "tranoutcost", "tgtbaseqty", "outtgtbaseqty",
                                "domainoutqty", "domainoutcost outcost", "billid", "dysortlistid", "priceinfostr", "rpterrortype"});
        String domainDetFields = "calorg,costaccount,material,dividebasis,caldimension,dividebasisvalue,caldimensionvalue,calrangeid,priceprecision,amtprecision,qtyprecision,calDimensionStr";
        // The count only collapses repeated balance rows to one per descriptive fields, domain and
        // period; the count column itself is never selected afterwards.
        balDomainDataX = balDomainDataX.groupBy((domainDetFields + ",domainid,periodid").split(",")).count("domainid", "count");
        // An inner join, so a fixed-cost domain/period with no balance-domain row is left out of
        // the report.
        rptDsX = rptDsX.join(balDomainDataX).on("domainid", "domainid").on("periodid", "periodid")
                .select(rptDsX.getRowMeta().getFieldNames(), domainDetFields.split(","));

        Boolean writeDtlRpt = (Boolean) commonInfo.getParamCache().getParamValue(CalDbParamConstant.MATRIX_WRITE_DTLRPT);
        if (writeDtlRpt) {
            // 关联明细数据写入报告
            String joinFields = "domainid,subelementid,periodid";
            String selectFields = "id,billno,queuetype,bizdate,auditdate,baseqty,cost,matrixtype,baseunit,localcurrency,adjinfo,entryid,costpricesource,costpricesourcetype,calremark,billtypename,createtype,rowtype,divprice,sub_unitactualcost";
            String allSelects = joinFields + "," + selectFields;
            String[] splitFields = allSelects.split(",");
            // The three sources are narrowed to the same column list so they can be unioned; rows
            // with an empty matrixtype are dropped from each.
            DataSetX dtlRptDx = fixGroupCostRecordX.select(splitFields).filter("matrixtype <> ''");  // 归并组成本记录明细
            DataSetX detailDomainBillDx = curAllBillDtlDx.select(splitFields).filter("matrixtype <> ''");  // 全量的域单据明细
            DataSetX toDbBillDx = toDBBillData.select(splitFields).filter("matrixtype <> ''");  // 待回写的单据明细

            dtlRptDx = dtlRptDx.union(detailDomainBillDx).union(toDbBillDx);
            rptDsX = rptDsX.leftJoin(dtlRptDx).on("domainid", "domainid")
                    .on("subelementid", "subelementid").on("periodid", "periodid")
                    .select(rptDsX.getRowMeta().getFieldNames(), selectFields.split(","));
        }

        // Each domain's report rows, summary plus any detail rows, reach DealMatrixRptFunction
        // together.
        rptDsX = rptDsX.groupBy(new String[] {"domainid"}).reduceGroup(new DealMatrixRptFunction(commonInfo, rptDsX.getRowMeta()));
        rptDsX.output(new IgnoreOutput());
    }

    /*
     * 计算单据固定的部分
     */
    private DataSetX dealFixedCost(JobSession session, CalCulateOutParams param) {
        // Keeps the summed form (isSum TRUE) of both sources, and fixDomainDataX is narrowed to
        // interPeriodDataSetX's columns, so all three inputs line up for the union.
        DataSetX interPeriodDataSetX = getInterPeriodCostData(session, param, Boolean.TRUE);
        DataSetX balanceData = getBalanceData(session, param, Boolean.TRUE);
        DataSetX fixDomainDataX = getFixDomainUnionDataX(session, interPeriodDataSetX.getRowMeta().getFieldNames());

        DataSetX allDataSetX = interPeriodDataSetX.union(balanceData).union(fixDomainDataX);

        // Adds the three sources per domain, sub-element and period. For example, fixedoutcost 100
        // from group records and 20 from balances give 120, while maxrowbillid keeps the larger
        // id.
        allDataSetX = allDataSetX.groupBy(new String[] {"domainid", "subelementid", "periodid"}).sum("fixedoutcost").sum("fixedincost")
                .sum("begincost").sum("beginqty")
                .sum("inqty").sum("fixedinqty").sum("outqty")
                .sum("fixedoutqty").sum("baseqty_out").sum("actualcost_out")
                .max("maxrowbillid").max("maxrowentryid").max("needzeroprice");
        return allDataSetX;
    }

    private DataSetX getFixDomainDataX(JobSession session) {
        DataSetX fixDomainDataX = session.fromInput(dataFactory.createFixDomainData());
        fixDomainDataX = distinctDx(fixDomainDataX, null);
        return fixDomainDataX;
    }

    /**
     * With the detail report switched on, builds domain data from bill detail rather than the
     * prepared fixed domain input. That detail is approved adjustments outside F/N plus all update
     * bills, de-duplicated, tagged with their group record entry, reduced per domain and
     * sub-element, and kept in curAllBillDtlDx. Either branch ends with the caller's column list.
     */
    private DataSetX getFixDomainUnionDataX(JobSession session, String[] fieldNames) {
        DataSetX fixDomainDataX;
        Boolean writeDtlRpt = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.MATRIX_WRITE_DTLRPT);
        if (writeDtlRpt) {
            QFilter createF = new QFilter("createtype", "not in", new String[] {"F", "N"});
            createF.and("billstatus", "=", "C");

            DataSetX costAdjustBizData = session.fromInput(dataFactory.createCostAdjustBizDataInput(createF)); // 已审核的成本调整单

            Input[] updateBillDataInput = dataFactory.createUpdateBillDataInput(null);
            DataSetX curAllBillDx = session.fromInput(updateBillDataInput);// 全量的域单据明细
            // When the bill input carries addpricefield, it is cut to the adjustment bill's
            // columns so the following union has matching layouts.
            if (curAllBillDx.getRowMeta().getFieldIndex("addpricefield", false) > -1) {
                curAllBillDx = curAllBillDx.select(costAdjustBizData.getRowMeta().getFieldNames());    // 不需要附加字段
            }
            curAllBillDx = curAllBillDx.union(costAdjustBizData);
            curAllBillDx = distinctDx(curAllBillDx, null);

            DataSetX groupDataSetX = getGroupDataSetX();
            // Reducing to the latest period per group record entry leaves one row per entry, so
            // the next left join cannot duplicate bill rows.
            groupDataSetX = groupDataSetX.groupBy(new String[] {"groupcostrecordentryid"}).max("period");   // 获取期间
            curAllBillDx = curAllBillDx.leftJoin(groupDataSetX).on("entryid", "groupcostrecordentryid")
                    .select(curAllBillDx.getRowMeta().getFieldNames(), new String[] {"groupcostrecordentryid"});// 匹配上归并ID

            curAllBillDx = joinNotCalCostRecBill(curAllBillDx);

            curAllBillDx = curAllBillDx.groupBy(new String[] {"domainid", "subelementid"})
                    .reduceGroup(new DealDomainBalXFunction(curAllBillDx.getRowMeta(), this.commonInfo));
            curAllBillDx = completeSubEles(curAllBillDx, commonInfo.getParamCache().getCostAccountCalbyElement());   // 补全子要素
            curAllBillDtlDx = curAllBillDx;
            fixDomainDataX = curAllBillDx.groupBy(new String[] {"domainid", "subelementid", "periodid"}).sum("fixedoutcost")
                    .sum("fixedincost").sum("fixedinqty").sum("begincost")
                    .sum("beginqty").sum("inqty").sum("outqty")
                    .sum("fixedoutqty").sum("baseqty_out").sum("actualcost_out")
                    .max("maxrowbillid").max("maxrowentryid").max("needzeroprice");
        } else {
            fixDomainDataX = getFixDomainDataX(session);
            fixDomainDataX = completeSubEles(fixDomainDataX, commonInfo.getParamCache().getCostAccountCalbyElement());   // 补全子要素
        }
        fixDomainDataX = fixDomainDataX.select(fieldNames);
        return fixDomainDataX;
    }

    /**
     * 按子要素核算时补全子要素数据
     * @param srcDataSetX
     * @param costAccountCalbyElement
     * @return
     */
    private DataSetX completeSubEles(DataSetX srcDataSetX, Map<Long, Boolean> costAccountCalbyElement) {
        // Does nothing unless the different-sub-element switch is on and at least one cost account
        // calculates by element.
        if (!DiffSubelementsHelper.isEnableDiffSubParam()) {
            return srcDataSetX;
        }
        boolean hasCalByElement = false;
        for (Boolean calByEle : costAccountCalbyElement.values()) {
            if (calByEle) {
                hasCalByElement = true;
                break;
            }
        }
        if (!hasCalByElement) {
            return srcDataSetX;
        }
        RowMeta rowMeta = srcDataSetX.getRowMeta();
        List<String> defaultFieldNames = Arrays.asList("fixedoutcost", "fixedincost",
                "begincost", "actualcost_out",
                "cost", "sub_unitactualcost", "oricost", "needzeroprice");
        // The group key is every column except the sub-element and amount columns. Each group
        // therefore holds one logical row's sub-element variants, which
        // CompleteSubElementsXFunction fills out using the element map, the sub-to-element map and
        // the default columns.
        List<String> grpFieldNames = new ArrayList<>(Arrays.asList(rowMeta.getFieldNames()));
        List<String> subEleRelationFields = Arrays.asList("subelementid", "elementtype", "cost", "sub_unitactualcost", "oricost");
        grpFieldNames.removeAll(subEleRelationFields);
        grpFieldNames.removeAll(defaultFieldNames);
        Map<Long, Long> subelement2elementIdMap = CostElementHelper.getCostElementBySub(Collections.EMPTY_SET);
        Map<String, String> keyFieldMapMap = new HashMap<>(16);
        keyFieldMapMap.put("subelementid", "subelementid");
        keyFieldMapMap.put("costaccount", "costaccount");
        keyFieldMapMap.put("elementid", "");
        keyFieldMapMap.put("elementtype", "elementtype");

        srcDataSetX = srcDataSetX.groupBy(grpFieldNames.toArray(new String[0])).reduceGroup(new CompleteSubElementsXFunction(rowMeta,
                subelement2elementIdMap, defaultFieldNames.toArray(new String[0]), commonInfo.getElementMap(), keyFieldMapMap, costAccountCalbyElement));
        return srcDataSetX;
    }

    /*
     * 计算流转成本部分数据转入、流转成本部分数据转出
     */
    private DataSetX dealTransQty() {
        // Sums group cost record transfers per domain, sub-element, source domain and period under
        // new names. transinqty becomes transqty, transoutqty becomes calouttransqty and baseqty
        // becomes tgtbaseqty. A domain fed from two source domains gets two rows.
        DataSetX transQtyData = fixGroupCostRecordX.groupBy(new String[] {"domainid", "subelementid", "srcdomainid", "periodid"})
                .sum("transinqty", "transqty").sum("transoutqty", "calouttransqty").sum("baseqty", "tgtbaseqty").sum("tranincost")
                .sum("tranoutcost");
        return transQtyData;
    }

    /*
     * 矩阵计算
     */
    private DataSetX dealMatrix(DataSetX fixedCostData, DataSetX transCostData) {
        // Domain rows get one row per source domain from the transfer join, with null transfer
        // columns when there is none. periodid is taken from the sort data, not the fixed cost
        // side, so a domain with no sort row gets a null period.
        DataSetX allDataSetX = fixedCostData
                .leftJoin(transCostData).on("domainid", "domainid").on("periodid", "periodid")
                .on("subelementid", "subelementid")
                .select(new String[] {"domainid", "subelementid", "fixedoutcost",
                        "fixedincost", "begincost", "beginqty", "inqty", "outqty",
                        "fixedoutqty", "baseqty_out", "actualcost_out", "fixedinqty", "maxrowbillid", "maxrowentryid", "needzeroprice"},
                        new String[] {"srcdomainid", "transqty", "tranincost", "calouttransqty", "tranoutcost"});
        // 1 解析矩阵
        DataSetX sortDataSetX = session.fromInput(dataFactory.createOutSortInput());//出库排序数据
        DataSetX materialGroupNoSet = session.fromInput(dataFactory.createMaterialGroupNoInput());//物料组号
        sortDataSetX = sortDataSetX.leftJoin(materialGroupNoSet).on("material", "material")
                .select(DataSetUtil.getAllFieldStr(sortDataSetX), new String[] {"materialGroupNo"});
        // flatMap lets DealDomainInfoFunction emit one row per matrix dimension domain for each
        // sort row, using the cost accounts and outbound calc ranges from holder.
        sortDataSetX = sortDataSetX.flatMap(
                new DealDomainInfoFunction(sortDataSetX.getRowMeta(), commonInfo, holder.getCostAccountMap(), holder.getCalOutRangeList()));  // 各矩阵维度的域ID
        sortDataSetX = distinctDx(sortDataSetX, sortDataSels);

        allDataSetX = allDataSetX.leftJoin(sortDataSetX).on("domainid", "domainid").select(allDataSetX.getRowMeta().getFieldNames(),
                new String[] {"sortlistid", "groupno", "sortid", "material", "costaccount", "periodid", "calrange"});

        // 处理排序id，按dysortlistid分组计算
        allDataSetX = allDataSetX.flatMap(new DealSortIdFunction(this.commonInfo, allDataSetX.getRowMeta()));
        allDataSetX = allDataSetX.groupBy(new String[] {"dysortlistid"})
                .reduceGroup(new DealMatrixFunction(allDataSetX.getRowMeta(), this.commonInfo));
        return allDataSetX;
    }

    /*
     * 计算分摊尾差
     */
    private DataSetX dealDiff(DataSetX billData) {
        // 按域处理出库尾差
        billData = billData.groupBy(new String[] {"domainid", "subelementid"})
                .reduceGroup(new DealOutDiffFunction(this.commonInfo, billData.getRowMeta()));
        // 按归并组分摊尾差
        billData = billData.groupBy(new String[] {"groupid", "subelementid"})
                .reduceGroup(new DealDiffFunctoin(this.commonInfo, billData.getRowMeta(), billData.getRowMeta()));
        // 按域处理归并组调整
        billData = billData.groupBy(new String[] {"domainid"})
                .reduceGroup(new DealGroupAdjFunction(this.commonInfo, billData.getRowMeta()));
        return billData;
    }

    /**
     * Collects the bills to price: entries of every merge group, plus queue type 1 bills that are
     * neither opening bills nor created by splitting. It tags each with its group type and id and
     * completes sub-elements. It then picks up the source domain, transfer quantities, the source
     * domain's price and the bill's own domain price.
     */
    private DataSetX updateBillCost(DataSetX matrixData) {
        DataSetX allGroupBillDataSet = getBillInputsByCostRecEntIds(session);  // 所有归并组单据
        QFilter filter = new QFilter("entry.queuetype", "=", "1");
        filter.and("isinitbill", "=", Boolean.FALSE);// 过滤掉期初单据
        filter.and("issplitcreate", "=", Boolean.FALSE);// 过滤拆分新生成的单据
        Input[] updateBillDataInput = dataFactory.createUpdateBillDataInput(filter);
        DataSetX outUpdateBillDx = session.fromInput(updateBillDataInput);
        DataSetX allUpdateBillDataSet = allGroupBillDataSet.union(outUpdateBillDx);

        allUpdateBillDataSet = joinNotCalCostRecBill(allUpdateBillDataSet);

        // Unlike distinctDx, this de-duplication on all columns always runs.
        allUpdateBillDataSet = allUpdateBillDataSet.distinct(allUpdateBillDataSet.getRowMeta().getFieldNames());
        DataSetX groupDataSetX = getGroupDataSetX();
        groupDataSetX = distinctDx(groupDataSetX, null);


        allUpdateBillDataSet = allUpdateBillDataSet
                .leftJoin(groupDataSetX).on("entryid", "groupcostrecordentryid")
                .select(allUpdateBillDataSet.getRowMeta().getFieldNames(), new String[] {"type", "groupid", "iscompleted"});

        allUpdateBillDataSet = completeSubEles(allUpdateBillDataSet, commonInfo.getParamCache().getCostAccountCalbyElement());
        // Captured before the cost-record and price joins, so the later groupBy on these fields
        // folds rows the joins multiplied back into one group per original row.
        String[] beforeJoinSrcFields = allUpdateBillDataSet.getRowMeta().getFieldNames();
        // 关联归并组成本记录的来源域及流转数量
        allUpdateBillDataSet = allUpdateBillDataSet.leftJoin(fixGroupCostRecordX)
                .on("entryid", "entryid")
                .on("type", "grouptype")
                .on("subelementid", "subelementid")
                .select(allUpdateBillDataSet.getRowMeta().getFieldNames(),
                        new String[] {"srcdomainid", "transinqty transqty", "isfixed", "cost interperiodcost", "transoutqty calouttransqty", "isfixedfee"});
        // 来源域的矩阵单价
        allUpdateBillDataSet = allUpdateBillDataSet.leftJoin(matrixData).on("srcdomainid", "domainid").on("subelementid", "subelementid")
                .select(allUpdateBillDataSet.getRowMeta().getFieldNames(),
                        new String[] {"calprice srccalprice"});

        allUpdateBillDataSet = allUpdateBillDataSet.leftJoin(matrixData).on("domainid", "domainid").on("subelementid", "subelementid")
                .select(allUpdateBillDataSet.getRowMeta().getFieldNames(),
                        new String[] {"calprice", "dysortlistid", "priceinfostr", "rpterrortype"});
        // An entry with two source domains arrives as two rows with different srccalprice values;
        // both land in one group for DealTranInPriceFunction. The result is then reduced once per
        // bill entry by DealUpdateBillFunctoin.
        allUpdateBillDataSet = allUpdateBillDataSet.groupBy(beforeJoinSrcFields).reduceGroup(new DealTranInPriceFunction(this.commonInfo, allUpdateBillDataSet.getRowMeta()));

        allUpdateBillDataSet = allUpdateBillDataSet
                .groupBy(new String[] {"id", "entryid"})
                .reduceGroup(new DealUpdateBillFunctoin(commonInfo, allUpdateBillDataSet.getRowMeta()));

        return allUpdateBillDataSet;
    }

    /**
     * Loaded once and shared by getFixDomainUnionDataX and updateBillCost, which each derive their
     * own view from it; session must already be set.
     */
    private DataSetX getGroupDataSetX() {
        if (groupDataSetX == null) {
            groupDataSetX = session.fromInput(dataFactory.getGroupRecordDataSet());
        }
        return groupDataSetX;
    }

    // 写明细报告且有单据号过滤时，关联出未参与计算的成本记录
    private DataSetX joinNotCalCostRecBill(DataSetX srcDx) {
        Boolean writeDtlRpt = new MatrixDesignCostHelper().isWriteDtlRpt(commonInfo);
        if (!writeDtlRpt) {
            return srcDx;
        }
        String billNoFilterStr = param.getBillNoFilterStr();
        if (StringUtils.isNotEmpty(billNoFilterStr)) {
            QFilter billNoFilter = QFilter.of(billNoFilterStr);
            if (unCalCostRecDx == null) {
                unCalCostRecDx = session.fromInput(dataFactory.createNotCalCostRecInput(billNoFilter));
            }

            srcDx = srcDx.leftJoin(unCalCostRecDx).on("entryid", "notcalentryid")
                    .select(srcDx.getRowMeta().getFieldNames(), new String[] {"notcalentryid"});
        }
        return srcDx;
    }

    /**
     * Reads group records from the business group model or from the bill group data and collects
     * their cost record entry ids. It emits one bill input per batch of ids with that batch's
     * bookdate bounds, then reads all batches as a single dataset.
     */
    private DataSetX getBillInputsByCostRecEntIds(JobSession session) {
        // 根据归并组记录
        DataSet groupDataDs = null;
        if (AcctGroupModelHelper.isBizGroupModel()) {
            groupDataDs = dataFactory.getGroupRecordDataSetByBiz();
        } else {
            String selectFields = "id as groupid,iscompleted,entryentity.costrecordentryid as groupcostrecordentryid,entryentity.type as type,entryentity.bizbillid as bizbillid,entryentity.bookdate as bookdate,entryentity.period as period,entryentity.period.enddate as periodenddate";
            groupDataDs = dataFactory.createBillGroupDataSet(selectFields);
        }
        Set<Long> groupEntryIds = new HashSet<>(16);
        List<Input> billInputs = new ArrayList<>(16);
        Date maxDate = null;
        Date minDate = null;
        // 按批次拆分成本记录分录id，每批超过50000条生成一次输入
        DataSetX billDataSet = null;
        for (Row row : groupDataDs) {
            Long groupRecEntryId = row.getLong("groupcostrecordentryid");
            groupEntryIds.add(groupRecEntryId);
            Date endDate = row.getDate("periodenddate");
            Date bookDate = row.getDate("bookdate");
            // maxDate is the latest period end date seen in the batch and becomes the batch's
            // upper bookdate bound.
            if (maxDate == null || maxDate.compareTo(endDate) < 0) {
                maxDate = endDate;
            }
            // minDate is the earliest non-null bookdate; if every bookdate in a batch is null it
            // stays null and addBookDateFilter adds no date condition at all.
            if (bookDate != null && (minDate == null || minDate.after(bookDate))) {
                minDate = bookDate;
            }

            // A batch is flushed once it holds more than 50000 distinct ids. For example, 120001
            // distinct ids become inputs of 50001, 50001 and 19999; repeated ids do not grow the
            // set.
            if (groupEntryIds.size() > 50000) {
                QFilter filter = new QFilter("entry.id", "in", new ArrayList<>(groupEntryIds));
                filter = addBookDateFilter(maxDate, minDate, filter);

                Input[] updateBillDataInput = dataFactory.createUpdateBillDataInputNoBookDate(filter);
                billInputs.addAll(Arrays.asList(updateBillDataInput));
                // Dates are reset with the set so each batch gets bounds from its own rows only.
                groupEntryIds = new HashSet<>(50000);
                maxDate = null;
                minDate = null;
            }
        }
        // The final batch is always emitted, even when no ids remain after the last flush.
        QFilter filter = new QFilter("entry.id", "in", new ArrayList<>(groupEntryIds));
        filter = addBookDateFilter(maxDate, minDate, filter);
        Input[] updateBillDataInput = dataFactory.createUpdateBillDataInputNoBookDate(filter);
        billInputs.addAll(Arrays.asList(updateBillDataInput));
        billDataSet = session.fromInput(billInputs.toArray(new Input[0]));

        return billDataSet;
    }

    /**
     * ModFunction adds a "mod" column derived from the bill id. Grouping on it sends every entry
     * of one bill to the same DealUpdateBillToDBFunctoin call, so a bill's entries are written
     * back together.
     */
    private DataSetX updateBillCostToDB(DataSetX billDataSet) {
        // 按单据id取模分组后回写
        billDataSet = billDataSet.flatMap(new ModFunction(billDataSet.getRowMeta(), "id"));
        billDataSet = billDataSet.groupBy(new String[] {"mod"})
                .reduceGroup(new DealUpdateBillToDBFunctoin(this.commonInfo, billDataSet.getRowMeta()));
        return billDataSet;
    }

    private String commitCalculate(DataSetX billDataSet) {
        // Output columns are matched by position to id, entryid and billtypenum from the caller's
        // select.
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("headid", DataType.LongType), new Field("entryid", DataType.LongType),
                new Field("billtypenum", DataType.StringType)});
        DataSetOutput resultSet = new DataSetOutput(rowMeta);
        // The id is read before output is attached and is what calCulateOut returns to identify
        // the result dataset.
        String resultId = resultSet.getId();
        billDataSet.output(resultSet);
        return resultId;
    }

    /**
     * Loads cost records for all merge groups, completes sub-elements, adds the group columns,
     * tags uncalculated records and de-duplicates. Each group, group number and sub-element is
     * then reduced by TransInQtyFunction. The unsummed result is kept in fixGroupCostRecordX
     * before any aggregation.
     */
    private DataSetX getInterPeriodCostData(JobSession session, CalCulateOutParams param, Boolean isSum) {
        DataSetX groupDataX = session.fromInput(dataFactory.createBillGroupInput()); //归并组内所有单据和对应的信息
        DataSetX costRecordDataX = session.fromInput(dataFactory.createAllGroupData());
        costRecordDataX = completeSubEles(costRecordDataX, commonInfo.getParamCache().getCostAccountCalbyElement());

        DataSetX allDataSetX = costRecordDataX
                .leftJoin(groupDataX)
                .on("entryid", "groupentryid")
                .select(costRecordDataX.getRowMeta().getFieldNames(), groupFields);

        allDataSetX = joinNotCalCostRecBill(allDataSetX);

        allDataSetX = distinctDx(allDataSetX, null);

        allDataSetX = allDataSetX
                .groupBy(new String[] {"groupid", "groupgroupno", "subelementid"})
                .reduceGroup(new TransInQtyFunction(this.commonInfo, allDataSetX.getRowMeta()));//转入成本

        fixGroupCostRecordX = allDataSetX;
        // The first grouping takes the maximum per entry, so an entry repeated across rows counts
        // once. Inqty 10 on two copies of the same entry gives 10, not 20, before the per-domain
        // sum.
        if (isSum) {
            // 同一分录先取最大值去重，再按域汇总
            allDataSetX = allDataSetX
                    .groupBy(new String[] {"domainid", "periodid", "entryid", "matrixtype", "subelementid", "fixedinqty", "fixedoutqty"})
                    .max("fixedoutcost").max("fixedincost").max("begincost").max("beginqty")
                    .max("inqty").max("outqty").max("baseqty_out").max("actualcost_out").max("maxrowbillid").max("maxrowentryid").max("needzeroprice");
            allDataSetX = allDataSetX
                    .groupBy(new String[] {"domainid", "subelementid", "periodid"})
                    .sum("fixedoutcost").sum("fixedincost").sum("fixedinqty")
                    .sum("begincost").sum("beginqty")
                    .sum("inqty").sum("outqty")
                    .sum("fixedoutqty").sum("baseqty_out").sum("actualcost_out")
                    .max("maxrowbillid").max("maxrowentryid").max("needzeroprice");
        } else {
            allDataSetX = doSameDataSetX(allDataSetX);
        }
        return allDataSetX;
    }

    /**
     * Loads opening balance data and adds the material group number. DealDomainInfoFunction
     * expands each row into its matrix dimension domains. The expanded rows are kept in
     * balDomainDataX for the report before the per-domain sum.
     */
    private DataSetX getBalanceData(JobSession session, CalCulateOutParams param, Boolean isSum) {
        DataSetX balanceData; //成本域期初数据
        balanceData = session.fromInput(dataFactory.createBalanceBizDataInput());
        DataSetX materialGroupNoSet = session.fromInput(dataFactory.createMaterialGroupNoInput());  // 物料组号
        balanceData = balanceData.leftJoin(materialGroupNoSet).on("material", "material").
                select(DataSetUtil.getAllFieldStr(balanceData), new String[] {"materialGroupNo"});
        balanceData = distinctDx(balanceData, null);
        balanceData = balanceData.flatMap(
                new DealDomainInfoFunction(balanceData.getRowMeta(), commonInfo, holder.getCostAccountMap(), holder.getCalOutRangeList())); // 各矩阵维度的域ID
        balDomainDataX = balanceData;
        if (isSum) {
            balanceData = balanceData
                    .groupBy(new String[] {"domainid", "subelementid", "periodid"}).sum("fixedoutcost").sum("fixedincost").sum("fixedinqty")
                    .sum("begincost").sum("beginqty")
                    .sum("inqty").sum("outqty")
                    .sum("fixedoutqty").sum("baseqty_out").sum("actualcost_out")
                    .max("maxrowbillid").max("maxrowentryid").max("needzeroprice");
        } else {
            balanceData = doSameDataSetX(balanceData);
        }
        return balanceData;
    }

    /**
     * 初始化计算范围
     * 
     * @param holder
     */
    private void initCalRange(CommonInfo commonInfo, CalOutDataRangeHolder holder) {
        Map<Long, CalRange> calRangeInfoMap = new HashMap<>(16);
        for (Map.Entry<Long, CostAccount> range : holder.getCostAccountMap().entrySet()) {
            CalRange emptyCalRange = range.getValue().getEmptyCalRange();
            if (emptyCalRange != null) {
                calRangeInfoMap.put(emptyCalRange.getRangeId(), emptyCalRange);
            }
            List<CalRange> noEmptyCalRanges = range.getValue().getNotEmptyCalRange();
            if (noEmptyCalRanges != null && noEmptyCalRanges.size() > 0) {
                for (CalRange calRange : noEmptyCalRanges) {
                    calRangeInfoMap.put(calRange.getRangeId(), calRange);
                }
            }
        }
        commonInfo.setCalRangeInfoMap(calRangeInfoMap);
    }

    /**
     * 选出固定字段与维度字段，使数据结构一致
     * 
     * @param data
     * @return
     */
    private DataSetX doSameDataSetX(DataSetX data) {
        String[] dynamicFileds = CalBalanceModelHelper.getDimField().toArray(new String[] {});
        return data.select(concat(fixedFileds, dynamicFileds));
    }

    /**
     * Copies first, then appends second; arrays of lengths 2 and 3 give a length-5 array in that
     * order.
     */
    private <T> T[] concat(T[] first, T[] second) {
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * With no minDate the filter is returned unchanged, upper bound included. Otherwise it adds
     * bookdate <= maxDate, bookdate >= minDate only in the new group model, and the calculation
     * end date filter from MatrixDesignCostHelper.
     */
    private QFilter addBookDateFilter(Date maxDate, Date minDate, QFilter filter) {
        if (minDate == null) {
            return filter;
        }
        filter = filter.and("bookdate", "<=", maxDate);
        if (getNewGroup()) {
            filter = filter.and("bookdate", ">=", minDate);
        }
        QFilter calEndDateFilter = new MatrixDesignCostHelper().getCalEndDateFilter(commonInfo);
        filter = filter.and(calEndDateFilter);
        return filter;
    }

    private boolean getNewGroup() {
        return isNewGroup;
    }

    /**
     * Only de-duplicates when MATRIX_DISTINCT is set, which is read on every call; null fields
     * means all columns of the dataset.
     */
    private DataSetX distinctDx(DataSetX srcDx, String[] fields) {
        Boolean isDistinct = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.MATRIX_DISTINCT);
        if (isDistinct) {
            fields = (fields == null ? srcDx.getRowMeta().getFieldNames() : fields);
            srcDx = srcDx.distinct(fields);
        }
        return srcDx;
    }
}
