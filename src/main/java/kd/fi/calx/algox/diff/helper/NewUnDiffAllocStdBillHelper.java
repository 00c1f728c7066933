/*
 * Builds new standard-cost difference bills for a cost account and period from earlier ones. The
 * earlier bills are completed, not charge-off and not charged off; their entries have an inventory
 * business date before the current period starts. Bills already used as the source of a create
 * type "W" bill are skipped. A plain query first collects the source inventory ids. One AlgoX
 * session then filters and dedupes the bills, attaches summed cost-record quantity and
 * carried-over balance quantity, keeps rows whose quantity exceeds that balance, and reduces per
 * material. After commit, ids read back from the hasconsonle column drive balance updates and,
 * when configured, group-bill creation.
 */
package kd.fi.calx.algox.diff.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.BalanceDimFieldParser;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.balance.BalanceSourceEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.function.DealUnDiffBillReduceFunction;
import kd.fi.calx.algox.diff.function.DealUnDiffNoUpdateReduceFunction;
import kd.fi.calx.algox.diff.function.DiffAllocDebugFunction;
import kd.fi.calx.algox.diff.function.FilterByAllocDimValsFunctionNew;
import kd.fi.calx.algox.helper.BalanceInvokeHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.JsonEntryServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.calx.algox.util.ArrayUtils;

/**
 * Each instance builds three row metas once in its constructor and reuses them for every query
 * input it creates.
 */
public class NewUnDiffAllocStdBillHelper {
    private static final Log logger = LogFactory.getLog(NewUnDiffAllocStdBillHelper.class);

    /**
     * Both old-bill queries use this list of create types, so the eager id query and the AlgoX
     * query select the same bills.
     */
    private static final String[] DIFF_ADJUSTBILL_CREATETYPE = {"B", "D", "I", "B-A1", "U", "J"};

    /**
     * Field initializers run before the constructor body, so dimFields is already filled when
     * buildBlanceDataMeta calls getBalanceBizField.
     */
    private BalanceDimFieldParser balanceDimFieldParser = new BalanceDimFieldParser();

    private Set<String> dimFields = balanceDimFieldParser.getDimFields();

    /**
     * Row meta for the srcbillid/srcbillentryid pair read from "W" bills; it must match the select
     * string in getNewEdDiffBillInput.
     */
    private RowMeta newdDiffDataMeta;

    /**
     * Row meta for cost-record entry id and baseqty; it must match the select string in
     * getCostRecordBaseqtyInput.
     */
    private RowMeta costRecordDataMeta;

    /**
     * Row meta for balance rows, built from the same getBalanceBizField string that the balance
     * query selects.
     */
    private RowMeta balanceDataMeta;

    public NewUnDiffAllocStdBillHelper() {
        buildNewdDiffDataMeta();
        buildCostRecordDataMeta();
        buildBlanceDataMeta();
    }

    /**
     * Returns without work in three cases: the isundiffalloc app parameter is off, the cost
     * account or period is null or zero, or the eager query finds no source rows. Otherwise it
     * runs the whole pipeline in one session, committed with a 60-minute limit.
     */
    public void dealUnDiffAllocWizardCostAdjust(DiffAllocParamterEntry paramEntry, DiffAllocParamter param) {
        String loggerKey = "NewUnDiffAllocStdBillHelper->";
        Long calOrgId = paramEntry.getCalOrgId();
        AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);
        // The cast unboxes the cached parameter, so the parameter must be present for this
        // organisation.
        boolean isundiffalloc = (boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "isundiffalloc");
        if (!isundiffalloc) {
            return;
        }
        Long costAccountId = paramEntry.getCostAccountId();
        Long periodId = paramEntry.getPeriodId();
        if (null == costAccountId || null == periodId || costAccountId == 0L || periodId == 0L) {
            logger.info(loggerKey + "costAccountId or periodId is null");
            return;
        }

        boolean unshareDiffUpCost = CalDbParamServiceHelper.getBoolean("unshare_diff_update_cost");
        Long calRangeId = paramEntry.getCalRangeId();
        Set<Object> matIdSet = paramEntry.getMatIdSet();
        logger.info(loggerKey + "matIdSet:" + matIdSet);

        DataSet oldDiffDataSet = getOldDiffBillDataSet(paramEntry, calRangeId, matIdSet);
        Set<Long> recordEntryIds = new HashSet<>(16);
        Set<Long> recordIds = new HashSet<>(16);

        for (Row row : oldDiffDataSet) {
            recordEntryIds.add(row.getLong("invbillentryid"));
            recordIds.add(row.getLong("invbillid"));
        }
        // An empty result ends the method here, so the session and parameter reads below run only
        // when there is something to process.
        if (recordEntryIds.isEmpty() || recordIds.isEmpty()) {
            return;
        }

        String diffalloccols = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "diffalloccols");
        logger.info(loggerKey + "diffalloccols:" + diffalloccols);
        StringBuilder diffsb = new StringBuilder();
        if (StringUtils.isNotEmpty(diffalloccols)) {
            String[] diffallos = diffalloccols.split(",");
            for (String diffallo : diffallos) {
                if (!StringUtils.isEmpty(diffallo)) {
                    diffsb.append(diffallo);
                    diffsb.append(",");
                }
            }
        }

        JobSession session = AlgoX.createSession("kd.fi.calx.algox.diff.helper.NewUnDiffAllocStdBillHelper");
        ExFieldHelper exFieldHelper = new ExFieldHelper();
        DataSetX oldDiffBillDataSet = getOldDiffBillInputDataSetX(paramEntry, calRangeId, matIdSet, session, exFieldHelper);

        // FilterByAllocDimValsFunctionNew receives the row meta of the set it filters, so it is
        // built from the set before reassignment.
        oldDiffBillDataSet = oldDiffBillDataSet.filter(new FilterByAllocDimValsFunctionNew(oldDiffBillDataSet.getRowMeta(), param, paramEntry));
        oldDiffBillDataSet = this.printDataSetX(oldDiffBillDataSet, "NewUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust\u2014>oldDiffBillDataSet1");

        // Rows are grouped by cost account and material before DealUnDiffNoUpdateReduceFunction
        // runs, so that function sees all rows of one material together.
        oldDiffBillDataSet = oldDiffBillDataSet.groupBy("costaccount,material".split(",")).reduceGroup(new DealUnDiffNoUpdateReduceFunction(oldDiffBillDataSet.getRowMeta()));
        oldDiffBillDataSet = this.printDataSetX(oldDiffBillDataSet, "NewUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust\u2014>oldDiffBillDataSet2");

        // difference bills already generated with create type "W"
        DataSetX newdDiffBillDataSet = session.fromInput(getNewEdDiffBillInput(paramEntry, calRangeId, matIdSet));
        // Every "W" row gets the constant hasconsonle = "1". After the left join, a non-null
        // hasconsonle marks an old entry that already has a generated bill.
        List<Field> repeatfields = new ArrayList<>(16);
        List<Object> repeatvalues = new ArrayList<>(16);
        repeatfields.add(new Field("hasconsonle", DataType.StringType));
        repeatvalues.add("1");
        newdDiffBillDataSet = newdDiffBillDataSet.addFields(repeatfields.toArray(new Field[0]), repeatvalues.toArray());
        newdDiffBillDataSet = this.printDataSetX(newdDiffBillDataSet, "NewUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust\u2014>newdDiffBillDataSet");
        // Joined on bill id to srcbillid and entry id to srcbillentryid. Only hasconsonle is taken
        // from the right side, so the left columns stay unchanged.
        oldDiffBillDataSet = oldDiffBillDataSet.leftJoin(newdDiffBillDataSet).on("id", "srcbillid").on("entryid", "srcbillentryid").select(oldDiffBillDataSet.getRowMeta().getFieldNames(), new String[]{"hasconsonle"});
        oldDiffBillDataSet = this.printDataSetX(oldDiffBillDataSet, "NewUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust\u2014>oldDiffBillDataSet3");
        // keep only bills that have no generated bill yet
        oldDiffBillDataSet = oldDiffBillDataSet.filter("hasconsonle is null");
        // Loads baseqty for exactly the inventory entries found by the eager query. The two
        // old-bill filters must stay in step, or rows here would get a null baseqty.
        DataSetX inRecordSet = session.fromInput(getCostRecordBaseqtyInput(recordEntryIds, recordIds));
        inRecordSet = this.printDataSetX(inRecordSet, "NewUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust\u2014>inRecordSet");

        // Default join dimensions are calorg and material. Any configured diffalloccols list
        // replaces them, with material appended last, e.g. "calorg,warehouse,material". Every name
        // must exist in the bill, cost-record and balance selects.
        String[] joinDims = {"calorg", "material"};
        if (diffsb.length() > 0) {
            diffalloccols = diffsb.append("material").toString();
            joinDims = diffalloccols.split(",");
        }

        String[] leftFields = oldDiffBillDataSet.getRowMeta().getFieldNames();
        String[] rightFields = {"baseqty"};
        // Attaches each row's inventory entry baseqty. Rows of one entry repeat once per subentry
        // row, so the same quantity appears several times.
        oldDiffBillDataSet = oldDiffBillDataSet.leftJoin(inRecordSet).on("invbillentryid", "entryid").select(leftFields, rightFields);
        // Max per inventory entry, create type and dimensions leaves one quantity per entry. For
        // example, entry E1 repeated on three rows with 10 and entry E2 with 5 give 10 and 5.
        DataSetX unRepeatBillDataSet = oldDiffBillDataSet.groupBy(ArrayUtils.concatAll(new String[]{"invbillentryid", "createtype"}, new String[][]{joinDims})).max("baseqty");
        // Sums the deduped quantities per create type and dimensions: the example above gives 15
        // for that group.
        DataSetX inSumAdjustSet = unRepeatBillDataSet.groupBy(ArrayUtils.concatAll(new String[]{"createtype"}, new String[][]{joinDims})).sum("baseqty");

        // Collects every left column except baseqty, so the join below replaces the per-entry
        // baseqty with the group sum.
        String[] fieldNames = oldDiffBillDataSet.getRowMeta().getFieldNames();
        StringBuilder fieldNameSb = new StringBuilder();
        for (String fieldName : fieldNames) {
            if (StringUtils.isNotEmpty(fieldName) && !"baseqty".equals(fieldName)) {
                fieldNameSb.append(fieldName);
                fieldNameSb.append(",");
            }
        }
        // Drops the trailing comma; this relies on at least one column other than baseqty being
        // present.
        String fieldNameStr = fieldNameSb.substring(0, fieldNameSb.length() - 1);
        JoinDataSetX joinAdjustSet = oldDiffBillDataSet.leftJoin(inSumAdjustSet);
        // Join keys are createtype followed by the join dimensions, each matched to the same name
        // on both sides.
        joinAdjustSet = this.joinOnSelectDims(joinAdjustSet, ArrayUtils.concatAll(new String[]{"createtype"}, new String[][]{joinDims}));
        oldDiffBillDataSet = joinAdjustSet.select(fieldNameStr.split(","), new String[]{"baseqty"});
        oldDiffBillDataSet = this.printDataSetX(oldDiffBillDataSet, "NewUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust\u2014>oldDiffBillDataSet4");

        // Adds periodendqty, the carried-over balance quantity summed over the join dimensions; it
        // is null where no balance row matches.
        oldDiffBillDataSet = this.getBalanceSetQty(calRangeId, periodId, costAccountId, oldDiffBillDataSet, matIdSet, joinDims, session);
        oldDiffBillDataSet = this.printDataSetX(oldDiffBillDataSet, "NewUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust\u2014>oldDiffBillDataSet5");
        // keep rows whose quantity exceeds the period-end balance quantity
        oldDiffBillDataSet = oldDiffBillDataSet.filter("baseqty > periodendqty or periodendqty is null");

        // Only when unshare_diff_update_cost is on does each row get periodinqty. That is the
        // signed inbound quantity of the period per join dimension, and the flag is also passed to
        // the final reduce.
        if (unshareDiffUpCost) {
            DataSetX inQtySet = session.fromInput(getCostRecordInQtyInput(paramEntry, calRangeId, matIdSet, joinDims));
            inQtySet = inQtySet.groupBy(joinDims).sum("periodinqty");
            inQtySet = this.printDataSetX(inQtySet, "NewUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust\u2014>inQtySet");
            JoinDataSetX joinInQtySet = oldDiffBillDataSet.leftJoin(inQtySet);
            joinInQtySet = this.joinOnSelectDims(joinInQtySet, joinDims);
            oldDiffBillDataSet = joinInQtySet.select(oldDiffBillDataSet.getRowMeta().getFieldNames(), new String[]{"periodinqty"});
        }

        // The configured batch size, the extension field info of the difference bill entity and
        // the task id are passed to the per-material reduce, which produces the output rows.
        int batch_size = CalDbParamServiceHelper.getInteger(CalDbParamConstant.BALUPDATE_BATCHSIZE);
        oldDiffBillDataSet = oldDiffBillDataSet.groupBy(new String[]{"material"})
                .reduceGroup(new DealUnDiffBillReduceFunction(oldDiffBillDataSet.getRowMeta(), batch_size,
                        exFieldHelper.getEntityExInfos("cal_stdcostdiffbill"), param.getTaskId(), unshareDiffUpCost));

        // The output must be registered before commit, and its id is the only way to read the
        // result back afterwards.
        DataSetOutput resultSet = new DataSetOutput(oldDiffBillDataSet.getRowMeta());
        oldDiffBillDataSet.output(resultSet);
        String resultId = resultSet.getId();

        // Commit runs the whole lazy pipeline. Nothing above touches data until this call, apart
        // from the eager query and the parameter reads.
        session.commit(60, TimeUnit.MINUTES);

        DataSet dataSet = session.readDataSet(resultId);
        // ids of the newly created difference bills
        Set<Long> newIdSet = new HashSet<>(16);
        // hasconsonle on the output holds comma-separated new bill ids. For example "101,102,"
        // yields 101 and 102, and empty segments are skipped. A non-numeric segment makes
        // parseLong throw.
        for (Row row : dataSet) {
            String ids = row.getString("hasconsonle");
            if (StringUtils.isNotEmpty(ids)) {
                String[] idStrs = ids.split(",");
                for (String id : idStrs) {
                    if (StringUtils.isNotEmpty(id)) {
                        newIdSet.add(Long.parseLong(id));
                    }
                }
            }
        }

        if (newIdSet.size() > 0) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("createtype", "W");

            // Balances are updated in chunks of at most 1000 ids, each as a difference-allocation
            // source.
            Lists.partition(Lists.newArrayList(newIdSet), 1000)
                    .forEach(list -> {
                        new BalanceInvokeHelper().updateBalance("cal_stdcostdiffbill", list, "updatebal", BalanceSourceEnum.DIFF_ALLOC);
                    });
            String isGroupDiffBill = CalDbParamServiceHelper.getString("isgroupdiffbill", null);
            // Group difference bills are requested only when the parameter is the exact string
            // "true". Ids are sent in chunks of at most 10000 under the key "diffbillid".
            if ("true".equals(isGroupDiffBill)) {
                Lists.partition(Lists.newArrayList(newIdSet), 10000)
                        .forEach(tmpList -> {
                            Map<String, Set<Long>> diffBillIdMap = new HashMap<>(16);
                            diffBillIdMap.put("diffbillid", new HashSet<>(tmpList));
                            DispatchServiceHelper.invokeBizService("fi", "cal",
                                    "CalGroupDiffBillService", "createDiffGroupBill", new Object[]{diffBillIdMap});
                        });
            }
        }
    }

    /**
     * Returns the lazy old-bill set with the business fields plus any extension fields. Its filter
     * must stay in step with getOldDiffBillDataSet.
     */
    private DataSetX getOldDiffBillInputDataSetX(DiffAllocParamterEntry paramEntry, Long calRangeId, Set<Object> allMatIDs, JobSession session, ExFieldHelper exFieldHelper) {

        QFilter filter = new QFilter("createtype", "in", DIFF_ADJUSTBILL_CREATETYPE);
        filter.and("billstatus", "=", "C");
        filter.and("entryentity.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
        filter.and("costaccount", "=", paramEntry.getCostAccountId());

        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(paramEntry.getCostAccountId());
        // Without a current period no inventory-date limit is applied; otherwise only entries
        // dated before the period's begin date qualify.
        if (currentPeriod != null) {
            Date beginDate = (Date) currentPeriod.getDate("begindate");
            filter.and("entryentity.invbizdate", "<", beginDate);
        }

        filter.and("period", "=", paramEntry.getPeriodId());

        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());

        // A null or zero cal range, or a null or empty material set, means no restriction on that
        // field.
        if (calRangeId != null && calRangeId != 0L) {
            filter.and("entryentity.calrange", "=", calRangeId);
        }
        if (allMatIDs != null && allMatIDs.size() > 0) {
            filter.and("entryentity.material", "in", allMatIDs);
        }

        filter.and("ischargeoff", "=", false);

        filter.and("ischargeoffed", "=", false);

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");

        String selectAllStr = getCostAdjustBizField();
        List<String> extFieldSet = exFieldHelper.getExFieldSet();
        StringBuilder sb = new StringBuilder();
        // append extension fields not yet selected, prefixed by their entry name
        if (extFieldSet != null && !extFieldSet.isEmpty()) {
            for (String extField : extFieldSet) {
                if (selectAllStr.contains(extField)) {
                    continue;
                }
                IDataEntityProperty property = entityType.findProperty(extField);
                if (property == null) {
                    continue;
                }
                IDataEntityType parentProp = property.getParent();
                boolean isEntryProp = parentProp instanceof EntryType;

                sb.append(',');
                if (isEntryProp) {
                    sb.append(parentProp.getName());
                    sb.append('.');
                }
                sb.append(extField);
                sb.append(" as ");
                sb.append(extField);
            }
        }
        if (sb.length() > 0) {
            StringBuilder selectSb = new StringBuilder();
            selectSb.append(selectAllStr);
            selectSb.append(sb);
            selectAllStr = selectSb.toString();
        }

        // The result includes subentry columns, which is why bill entries repeat per subentry in
        // the pipeline.
        DataSetX oldDiffBillDataSetX = JsonEntryServiceHelper.queryDataSetX(this.getClass().getName(), session, "cal_stdcostdiffbill",
                selectAllStr, "entryentity.subentryentity", filter.toArray(), null);
        return oldDiffBillDataSetX;
    }

    /**
     * recordEntryIds is non-empty when called from the main method, so the "in" filter always has
     * values there. The header-id restriction is added only when ids exist.
     */
    private Input[] getCostRecordBaseqtyInput(Set<Long> recordEntryIds, Set<Long> recordIds) {

        ArrayList<Input> inputList = new ArrayList<>();

        QFilter recordFilter = new QFilter("entry.id", "in", recordEntryIds);
        if (recordIds != null && recordIds.size() > 0) {
            recordFilter.and("id", "in", recordIds);
        }

        inputList.add(new OrmInput(this.getClass().getName(), "cal_costrecord_subentity",
                "entry.id as entryid,entry.baseqty as baseqty",
                recordFilter.toArray(),costRecordDataMeta));
        return (Input[]) inputList.toArray(new Input[inputList.size()]);
    }

    /**
     * Reads completed, non-initial, non-split standard-cost records of the same account, period
     * and book-date range with queue type "0". It selects the join dimensions and baseqty times
     * signnum as periodinqty.
     */
    private Input[] getCostRecordInQtyInput(DiffAllocParamterEntry paramEntry, Long calRangeId, Set<Object> allMatIDs, String[] joinDims) {

        ArrayList<Input> inputList = new ArrayList<>();

        QFilter billFilter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());
        billFilter.and("bookdate", ">=", paramEntry.getStartDate());
        billFilter.and("bookdate", "<=", paramEntry.getEndDate());
        billFilter.and("period", "=", paramEntry.getPeriodId());
        billFilter.and("billstatus", "=", "C");
        billFilter.and("isinitbill", "=", false);
        billFilter.and("issplitcreate", "=", false);
        billFilter.and(new QFilter("entry.queuetype", "=", "0"));
        billFilter.and("entry.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());

        if (calRangeId != null && calRangeId != 0L) {
            billFilter.and("entry.calrange", "=", calRangeId);
        }
        if (allMatIDs != null && allMatIDs.size() > 0) {
            billFilter.and("entry.material", "in", allMatIDs);
        }

        String selectDMFields = String.join(",", joinDims);
        String dySelectFieldsStr = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", selectDMFields, "");
        String selectFields = dySelectFieldsStr + ",entry.baseqty*entry.signnum as periodinqty";
        // The row meta is created from the same select string as the input, so column order and
        // types line up.
        RowMeta inQtyRowMeta = ORM.create()
                .createRowMeta("cal_costrecord_subentity", selectFields);
        inputList.add(new OrmInput(this.getClass().getName(), "cal_costrecord_subentity",
                selectFields, billFilter.toArray(), inQtyRowMeta));

        return (Input[]) inputList.toArray(new Input[inputList.size()]);
    }

    private Input[] getNewEdDiffBillInput(DiffAllocParamterEntry paramEntry, Long calRangeId, Set<Object> allMatIDs) {

        ArrayList<Input> inputList = new ArrayList<>();

        QFilter filter = new QFilter("createtype", "=", 'W');
        filter.and("billstatus", "=", "C");
        filter.and("entryentity.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
        filter.and("costaccount", "=", paramEntry.getCostAccountId());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        if (calRangeId != null && calRangeId != 0L) {
            filter.and("entryentity.calrange", "=", calRangeId);
        }
        if (allMatIDs != null && allMatIDs.size() > 0) {
            filter.and("entryentity.material", "in", allMatIDs);
        }

        inputList.add(new OrmInput(this.getClass().getName(), "cal_stdcostdiffbill",
                "entryentity.srcbillid as srcbillid,entryentity.srcbillentryid as srcbillentryid",
                filter.toArray(), newdDiffDataMeta));

        return (Input[]) inputList.toArray(new Input[inputList.size()]);
    }

    /**
     * The next segment begins without a comma, so the parser's detail dimension string must end
     * with one or be empty.
     */
    private String getCostAdjustBizField() {
        StringBuilder select = new StringBuilder();
        String costAdjustFields = balanceDimFieldParser.getDetailDimFields("cal_stdcostdiffbill","entryentity");
        select.append(costAdjustFields);
        // other general fields
        select.append("id as id,billno as billno,entryentity.id as entryid,entryentity.seq as seq,calorg as calorg");
        select.append(",billstatus as billstatus,createtype as createtype,entryentity.adjustamt as adjustamt,period as period");

        select.append(",entryentity.diff_g as diff_g,entryentity.diff_h as diff_h,entryentity.diff_k as diff_k");
        select.append(",entryentity.diff_p as diff_p,entryentity.diff_q as diff_q,entryentity.diff_r as diff_r");
        select.append(",entryentity.diff_m as diff_m,entryentity.diff_s as diff_s,entryentity.diff_t as diff_t");
        select.append(",entryentity.diff_c as diff_c,entryentity.diff_x as diff_x,entryentity.diff_w as diff_w");
        select.append(",entryentity.diff_y as diff_y");

        select.append(",currency as currency,currency.amtprecision as amtprecision,currency.priceprecision as priceprecision");
        select.append(",entryentity.accounttype as accounttype,entryentity.invbizdate as invbizdate,entryentity.calrange as calrange");
        select.append(",entryentity.invbillid as invbillid,entryentity.invbillentryid as invbillentryid,entryentity.caldimension as caldimension,entryentity.noupdatecalfields as noupdatecalfields,entryentity.stocktype as stocktype");
        // sub entries
        select.append(",entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement");
        select.append(",entryentity.subentryentity.sub_adjustamt as sub_adjustamt,entryentity.subentryentity.ddiff_g as ddiff_g,entryentity.subentryentity.ddiff_p as ddiff_p");
        select.append(",entryentity.subentryentity.ddiff_q as ddiff_q,entryentity.subentryentity.ddiff_r as ddiff_r,entryentity.subentryentity.ddiff_m as ddiff_m");
        select.append(",entryentity.subentryentity.ddiff_s as ddiff_s,entryentity.subentryentity.ddiff_t as ddiff_t,entryentity.subentryentity.ddiff_c as ddiff_c");
        select.append(",entryentity.subentryentity.ddiff_x as ddiff_x,entryentity.subentryentity.ddiff_w as ddiff_w,entryentity.subentryentity.ddiff_y as ddiff_y");
        select.append(",entryentity.subentryentity.ddiff_h as ddiff_h,entryentity.subentryentity.ddiff_k as ddiff_k");


        select.append(",biztype as biztype,billtype as billtype,adminorg as adminorg");
        select.append(",bizdate as bizdate,bookdate as bookdate,custsupplier as custsupplier,cstype as cstype,entryentity.baseunit as baseunit");
		select.append(",entryentity.ecostcenter as ecostcenter,entryentity.invauditdate as invauditdate,entryentity.invbilltype as invbilltype");
		select.append(",entryentity.invbiztype as invbiztype,entryentity.invbillnum as invbillnum,entryentity.inventryseq as inventryseq");
        select.append(",entryentity.feeprojectid as feeprojectid,entryentity.productline as productline,entryentity.queuetype as queuetype");
        select.append(",entryentity.signnum as signnum,entryentity.invscheme as invscheme,entryentity.requiretype as requiretype");

        select.append(",isupdatecost as isupdatecost,srcsys as srcsys");
        return select.toString();
    }

    /**
     * Adds one equal-name key pair per dimension in order. For example
     * {"createtype","calorg","material"} joins createtype, calorg and material to themselves.
     */
    private JoinDataSetX joinOnSelectDims(JoinDataSetX joinDataSet, String[] joinDims) {
        for (String joinDim : joinDims) {
            joinDataSet = joinDataSet.on(joinDim, joinDim);
        }
        return joinDataSet;
    }

    /**
     * Attaches periodendqty from balance rows of the cost account and standard-cost type, summed
     * per join dimension. Left rows without a balance keep a null periodendqty.
     */
    private DataSetX getBalanceSetQty(Long calRangeId, Long periodId, Long costaccountId, DataSetX inAllAdjustSet,
                                      Set<Object> materialEntryIds, String[] joinDims, JobSession session) {
        QFilter filter = new QFilter("costaccount", "=", costaccountId);
        if (materialEntryIds != null && materialEntryIds.size() > 0) {
            filter.and("material", "in", materialEntryIds);
        }

        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costaccountId);
        if (currentPeriod != null) {
            // Encodes the period as periodyear*100+periodnumber, so year y, number 5 becomes
            // y*100+5. This selects balance rows that began before the current period and are
            // still open through it.
            int periodNum = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");

            filter.and("period", "<", periodNum);
            filter.and("endperiod", ">=", periodNum);
        }
        if (calRangeId != null && calRangeId != 0L) {
            filter.and("calrange", "=", calRangeId);
        }

        filter.and("accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());

        ArrayList<Input> inputList = new ArrayList<>();
        inputList.add(new OrmInput(this.getClass().getName(), "cal_bal", this.getBalanceBizField(), filter.toArray(), balanceDataMeta));

        DataSetX balanceSet = session.fromInput((Input[]) inputList.toArray(new Input[inputList.size()]));
        // Cost elements are collapsed first, then the quantity is summed over the join dimensions,
        // so each dimension group has one row to join.
        balanceSet = groupIgnoreElement(balanceSet);
        balanceSet = balanceSet.groupBy(joinDims).sum("periodendqty");
        balanceSet = this.printDataSetX(balanceSet, "NewUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust\u2014>balanceSet");

        JoinDataSetX joinDataSet = inAllAdjustSet.leftJoin(balanceSet);
        joinDataSet = this.joinOnSelectDims(joinDataSet, joinDims);
        inAllAdjustSet = joinDataSet.select(inAllAdjustSet.getRowMeta().getFieldNames(), new String[]{"periodendqty"});
        return inAllAdjustSet;
    }

    /**
     * Dimension fields come first, then period, a periodid copy of period, the balance quantity
     * aliased periodendqty, and calorg.
     */
    private String getBalanceBizField() {
        StringBuilder select = new StringBuilder();
        for (String dimField : dimFields) {
            select.append(dimField).append(",");
        }

        select.append("period,period as periodid,baseqty_bal as periodendqty,calorg");

        return select.toString();
    }

    /**
     * Groups by every dimension except costelement and costsubelement, plus period, periodid and
     * calorg. This leaves one quantity per balance key across its element rows.
     */
    private DataSetX groupIgnoreElement(DataSetX balanceSet) {
        StringBuilder groupFields = new StringBuilder();
        for (String dimField : dimFields) {
            if (!"costsubelement".equals(dimField) && !"costelement".equals(dimField)) {
                groupFields.append(dimField).append(",");
            }
        }
        groupFields.append("period,periodid,calorg");

        // compressed balance data is summed, otherwise the maximum is taken
        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        if (balCompress) {
            balanceSet = balanceSet.groupBy(groupFields.toString().split(",")).sum("periodendqty");
        } else {
            balanceSet = balanceSet.groupBy(groupFields.toString().split(",")).max("periodendqty");
        }
        return balanceSet;
    }

    private void buildNewdDiffDataMeta() {
        newdDiffDataMeta = ORM.create().createRowMeta("cal_stdcostdiffbill","entryentity.srcbillid as srcbillid,entryentity.srcbillentryid as srcbillentryid");
    }

    private void buildCostRecordDataMeta() {
        costRecordDataMeta = ORM.create().createRowMeta("cal_costrecord_subentity","entry.id as entryid,entry.baseqty as baseqty");
    }

    private void buildBlanceDataMeta() {
        balanceDataMeta = ORM.create().createRowMeta("cal_bal",getBalanceBizField());
    }

    /**
     * When the debug parameter is off, the set is returned unchanged. Otherwise it is wrapped in a
     * debug reduce, which is why every caller reassigns the result.
     */
    private DataSetX printDataSetX(DataSetX dataSetX, String logDesc) {
        boolean isDebug = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFFALLOC_IS_DEBUG);
        if (!isDebug) {
            return dataSetX;
        }
        DiffAllocDebugFunction debugFunction = new DiffAllocDebugFunction(dataSetX.getRowMeta(), logDesc);
        dataSetX = dataSetX.reduceGroup(debugFunction);
        return dataSetX;
    }

    /**
     * Runs immediately, outside the session, with the same filter as getOldDiffBillInputDataSetX.
     * It selects only the inventory bill and entry ids used to bound the cost-record lookup.
     */
    private DataSet getOldDiffBillDataSet(DiffAllocParamterEntry paramEntry, Long calRangeId, Set<Object> allMatIDs) {

        QFilter filter = new QFilter("createtype", "in", DIFF_ADJUSTBILL_CREATETYPE);
        filter.and("billstatus", "=", "C");
        filter.and("entryentity.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
        filter.and("costaccount", "=", paramEntry.getCostAccountId());

        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(paramEntry.getCostAccountId());
        if (currentPeriod != null) {
            Date beginDate = currentPeriod.getDate("begindate");
            filter.and("entryentity.invbizdate", "<", beginDate);
        }

        filter.and("period", "=", paramEntry.getPeriodId());

        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());

        if (calRangeId != null && calRangeId != 0L) {
            filter.and("entryentity.calrange", "=", calRangeId);
        }
        if (allMatIDs != null && allMatIDs.size() > 0) {
            filter.and("entryentity.material", "in", allMatIDs);
        }

        filter.and("ischargeoff", "=", false);

        filter.and("ischargeoffed", "=", false);

        DataSet oldDiffBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stdcostdiffbill", "entryentity.invbillid as invbillid,entryentity.invbillentryid as invbillentryid", filter.toArray(), null);
        return oldDiffBillDataSet;
    }
}
