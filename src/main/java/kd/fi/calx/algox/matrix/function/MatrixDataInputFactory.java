/*
 * Builds the algo Inputs for the matrix cost calculation. For each calculation range in the holder
 * it turns filters into OrmInputs over cost record entries, cost adjustment entries and sort
 * results, and it adds an empty DataSetInput when no range gave one. Cost records and adjustments
 * are read with one column layout, so the same MatrixDesignCostHelper lookups work on both;
 * rowtype '1' or '2' tells them apart. The constructor loads the forward-amount scheme and type
 * ids and the not-update-balance business types once, and every cost record filter reuses them.
 * createFixDomainData uses the other methods: it reads the group records, then sums the ungrouped
 * cost records and adjustments per domain, sub-element and period.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.DataInputFactory;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CommonSettingHelper;
import kd.fi.calx.algox.matrix.MatrixTypeEnum;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * 矩阵计算的取数：成本记录与成本调整单按同一列结构（单据行）取出，带成本域与成本子要素；
 * 归并组成本记录额外带成本域、子要素等矩阵字段；另提供归并组记录、未参与计算的成本记录、
 * 出库排序及成本域固定成本的汇总数据。
 */
public class MatrixDataInputFactory extends DataInputFactory {

    /**
     * Algo key given to every OrmInput, query and DataSet this factory creates.
     */
    private static final String ALGOKEY = "kd.fi.calx.algox.matrix.function.MatrixDataInputFactory";

    private static final String COSTRECORD_ENTITY = "cal_costrecord_subentity";

    private static final String COSTADJUST_ENTITY = "cal_costadjust_subentity";

    private static final String GROUPRECORD_ENTITY = "cal_account_grouprecord";

    /**
     * Adjustment bills with these createtype values are always left out of the adjustment input,
     * whatever filter the caller adds.
     */
    private static final String[] ADJUSTBILL_CREATETYPE = {"G", "H", "K"};

    /**
     * Supplies the calculation ranges, the cost account set and the isNeedCalculatedLater flag
     * that decides whether later periods are included.
     */
    private final CalOutDataRangeHolder holder;

    /**
     * Passed to the helper in sumFixDomainData when it decides each bill row's matrix type.
     */
    private final CommonInfo commonInfo;

    /** 单据行结构，成本记录与成本调整单共用 */
    private final RowMeta billMeta;

    /** 结转金额的库存事务、存货类型，以及不更新期初的业务类型 */
    private final Set<Long> forwardInvSchemeIds = new HashSet<>(16);
    private final Set<Long> forwardInvTypeIds = new HashSet<>(16);
    /**
     * May be null; addCostRecordFilter adds its "not in" condition only when the set is non-empty.
     */
    private final Set<Long> notUpdBalBizTypeIds;

    /**
     * The three id sets are loaded once here, so a factory keeps the settings it read at
     * construction for all later inputs.
     */
    public MatrixDataInputFactory(CalOutDataRangeHolder holder, CalCulateOutParams param, CommonInfo commonInfo) {
        super(holder, param);
        this.isMatrix = true;
        this.holder = holder;
        this.commonInfo = commonInfo;
        // The layout is built from the cost record entity but also describes adjustment rows, so
        // getCostAdjustBillField must keep the same column count and order as
        // getCostRecordBillField.
        this.billMeta = buildBillMeta(ORM.create().createRowMeta(COSTRECORD_ENTITY, getCostRecordBillField()));
        loadForwardIds("im_invscheme", forwardInvSchemeIds);
        loadForwardIds("bd_invtype", forwardInvTypeIds);
        this.notUpdBalBizTypeIds = CommonSettingHelper.getNotUpdBalBizType();
    }

    /**
     * 成本调整单（单据行结构），在各计算范围的基础条件上再加调用方条件
     */
    public Input[] createCostAdjustBizDataInput(QFilter extFilter) {
        List<Input> inputList = new ArrayList<>(16);
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            QFilter filter;
            // When later periods must also be calculated, the period bound becomes open-ended (>=)
            // instead of matching the range's period exactly.
            if (holder.isNeedCalculatedLater()) {
                filter = new QFilter("period.id", ">=", range.getPeriodId());
            } else {
                filter = new QFilter("period.id", "=", range.getPeriodId());
            }
            filter.and("costaccount.id", "=", range.getCostAccountId());
            filter.and("entryentity.calrange", "=", range.getCalRangeId());
            // Only audited-for-cost adjustments of difftype B are read, and the createtype values
            // in ADJUSTBILL_CREATETYPE are excluded.
            filter.and("createtype", "not in", ADJUSTBILL_CREATETYPE);
            filter.and("difftype", "=", "B");
            filter.and("isupdatecost", "=", Boolean.TRUE);
            if (extFilter != null) {
                // The caller's filter is copied for each range, so no two range filters share one
                // filter object.
                filter.and(extFilter.copy());
            }
            // A range that does not cover all materials is narrowed to its own material ids.
            if (!range.isAllMaterial()) {
                filter.and("entryentity.material.id", "in", range.getMaterialIds());
            }
            // Adjustment rows are read into billMeta, the cost record layout, and the columns line
            // up only because the two field lists match position by position.
            inputList.add(new OrmInput(ALGOKEY, COSTADJUST_ENTITY, getCostAdjustBillField(), filter.toArray(), billMeta));
        }
        // With no ranges the list gets an empty input of the same layout, so callers always
        // receive at least one Input with the expected columns.
        putEmptyInput(inputList, billMeta);
        return inputList.toArray(new Input[0]);
    }

    /**
     * 各计算范围内已审核的成本记录（单据行结构），带附加价格字段时该字段在最前
     *
     * @param extFilter 附加条件，可为 null
     */
    public Input[] createUpdateBillDataInput(QFilter extFilter) {
        // getAddPriceField returns either an empty string or a column ending in a comma, so when a
        // price field is configured it becomes the first column, addpricefield.
        String fields = getAddPriceField() + getCostRecordBillField();
        // The layout is rebuilt on each call because the column list depends on the current
        // parameter value.
        RowMeta rowMeta = getUpdateBillMeta(fields);
        List<Input> inputList = new ArrayList<>(16);
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            QFilter filter = getCostRecordRangeFilter(range);
            if (extFilter != null) {
                filter.and(extFilter.copy());
            }
            if (!range.isAllMaterial()) {
                filter.and("entry.material.id", "in", range.getMaterialIds());
            }
            inputList.add(new OrmInput(ALGOKEY, COSTRECORD_ENTITY, fields, filter.toArray(), rowMeta));
        }
        putEmptyInput(inputList, rowMeta);
        return inputList.toArray(new Input[0]);
    }

    /**
     * 按调用方条件取已审核的成本记录（单据行结构），不加计算范围的期间与记账日期条件，
     * 用于按分录ID取归并组内的单据
     */
    public Input[] createUpdateBillDataInputNoBookDate(QFilter filter) {
        String fields = getAddPriceField() + getCostRecordBillField();
        RowMeta rowMeta = getUpdateBillMeta(fields);
        // The caller's filter is copied before conditions are added, so it stays unchanged. Only
        // audit status and the holder's cost accounts are added; the range, period, book date and
        // addCostRecordFilter conditions are not applied.
        QFilter billFilter = filter.copy();
        billFilter.and("billstatus", "=", "C");
        billFilter.and("costaccount", "in", holder.getCostAccountSet());
        return new Input[] {new OrmInput(ALGOKEY, COSTRECORD_ENTITY, fields, billFilter.toArray(), rowMeta)};
    }

    /**
     * 归并组记录：groupid,iscompleted,groupcostrecordentryid,type,period
     */
    public Input[] getGroupRecordDataSet() {
        // Column names and types used only for the empty fallback DataSet when no group source is
        // available.
        String[] fields = {"groupid", "iscompleted", "groupcostrecordentryid", "type", "period"};
        DataSet groupDs;
        // Both group sources are renamed to the same five columns, so callers read one shape
        // whichever grouping mode is active.
        if (isBizGroup) {
            groupDs = getBizGroupDS().select("groupid,iscompleted,costrecordentryid as groupcostrecordentryid,type,period");
        } else {
            groupDs = createBillGroupDataSet("id as groupid,iscompleted,entryentity.costrecordentryid as groupcostrecordentryid,"
                    + "entryentity.type as type,entryentity.period as period");
        }
        // When the source gives no DataSet, an empty one with the same typed columns is returned,
        // so callers can still iterate and find no group entries.
        if (groupDs == null) {
            RowMeta rowMeta = new RowMeta(new Field[] {new Field(fields[0], DataType.LongType), new Field(fields[1], DataType.BooleanType),
                    new Field(fields[2], DataType.LongType), new Field(fields[3], DataType.StringType),
                    new Field(fields[4], DataType.LongType)});
            groupDs = Algo.create(ALGOKEY).createDataSet(new ArrayList<Row>(), rowMeta);
        }
        return new Input[] {new DataSetInput(groupDs)};
    }

    /**
     * 业务数据成组模式下的归并组记录，字段同手工成组时的查询：
     * groupid,iscompleted,groupcostrecordentryid,type,bizbillid,bookdate,period,periodenddate
     */
    public DataSet getGroupRecordDataSetByBiz() {
        // Unlike getGroupRecordDataSet, this also returns bizbillid, bookdate and periodenddate
        // and has no empty fallback.
        return getBizGroupDS().select("groupid,iscompleted,costrecordentryid as groupcostrecordentryid,type,bizbillid,"
                + "bookdate,period,periodenddate");
    }

    /**
     * 按单据筛选条件取出本次不参与计算的成本记录分录：notcalentryid
     */
    public Input[] createNotCalCostRecInput(QFilter billNoFilter) {
        String fields = "entry.id as notcalentryid";
        RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord", fields);
        // Only weighted-average and SP-price entries are treated as not calculated, and each range
        // combines them with its own copy of billNoFilter, which therefore must not be null.
        Set<String> accountTypes = new HashSet<>(4);
        accountTypes.add(AccountTypeEnum.WEIGHTAVG.getValue());
        accountTypes.add(AccountTypeEnum.SPPRICE.getValue());
        List<Input> inputList = new ArrayList<>(16);
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            QFilter filter = getCostRecordRangeFilter(range);
            QFilter notCalFilter = billNoFilter.copy();
            notCalFilter.and("entry.accounttype", "in", accountTypes);
            filter.and(notCalFilter);
            if (!range.isAllMaterial()) {
                filter.and("entry.material.id", "in", range.getMaterialIds());
            }
            inputList.add(new OrmInput(ALGOKEY, "cal_costrecord", fields, filter.toArray(), rowMeta));
        }
        putEmptyInput(inputList, rowMeta);
        return inputList.toArray(new Input[0]);
    }

    /**
     * 出库排序数据，带排序分录上的拆分因子与核算维度值，以便按成本域匹配
     */
    @Override
    public Input[] createOutSortInput() {
        // One row per sort entry, with its divide-basis and calculation-dimension strings and
        // values, so a sorted material can appear on several rows.
        String fields = "sortlistid,groupno,groupseq as sortid,material,headcalorg as calorg,costaccount,calrange,period as periodid,"
                + "entryentity.dividebasis as divideBasisStr,entryentity.dividebasisvalue as divideBasisValue,"
                + "entryentity.caldimension as calDimensionStr,entryentity.caldimensionvalue as calDimensionValue";
        RowMeta rowMeta = ORM.create().createRowMeta("cal_sortresult", fields);
        List<Input> inputList = new ArrayList<>(16);
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            // Sort results are filtered only by cost account, calculation range and material; no
            // period or date condition is applied.
            QFilter filter = new QFilter("costaccount.id", "=", range.getCostAccountId());
            filter.and("calrange.id", "=", range.getCalRangeId());
            if (!range.isAllMaterial()) {
                filter.and("material", "in", range.getMaterialIds());
            }
            inputList.add(new OrmInput(ALGOKEY, "cal_sortresult", fields, filter.toArray(), rowMeta));
        }
        putEmptyInput(inputList, rowMeta);
        return inputList.toArray(new Input[0]);
    }

    /**
     * 成本域固定成本汇总：本期不在归并组内的成本记录与已审核成本调整单，按矩阵类型计入固定入库、
     * 固定出库、入库出库数量等，再按成本域、子要素、期间汇总。归并组内的单据由归并组计算。
     * 字段：domainid,subelementid,periodid,costaccount 及成本域汇总字段
     */
    public Input[] createFixDomainData() {
        Algo algo = Algo.create(ALGOKEY);
        MatrixDesignCostHelper helper = new MatrixDesignCostHelper();
        // Entry ids that belong to any group are collected first; sumFixDomainData skips cost
        // records with these ids because the group calculation handles them.
        Set<Long> groupEntryIds = new HashSet<>(16);
        try (DataSet groupDs = algo.createDataSet(getGroupRecordDataSet())) {
            for (Row row : groupDs) {
                Long groupEntryId = row.getLong("groupcostrecordentryid");
                if (groupEntryId != null) {
                    groupEntryIds.add(groupEntryId);
                }
            }
        }
        // The four key columns take indexes 0 to 3 and the helper's matrix value fields follow
        // from index 4, which is where sumFixDomainData starts merging.
        List<Field> fields = new ArrayList<>(16);
        fields.add(new Field("domainid", DataType.StringType));
        fields.add(new Field("subelementid", DataType.LongType));
        fields.add(new Field("periodid", DataType.LongType));
        fields.add(new Field("costaccount", DataType.LongType));
        for (Field field : helper.getMatrixValueFields()) {
            fields.add(field);
        }
        RowMeta resultMeta = new RowMeta(fields.toArray(new Field[0]));

        // A LinkedHashMap keeps output rows in the order each domain, sub-element and period key
        // was first seen.
        Map<String, Object[]> domainValuesMap = new LinkedHashMap<>(16);
        try (DataSet billDs = algo.createDataSet(createUpdateBillDataInput(null))) {
            sumFixDomainData(billDs, groupEntryIds, resultMeta, domainValuesMap, helper);
        }
        // Together with the G, H and K exclusion inside createCostAdjustBizDataInput, this leaves
        // audited adjustments whose createtype is not F, N, G, H or K.
        QFilter adjustFilter = new QFilter("createtype", "not in", new String[] {"F", "N"});
        adjustFilter.and("billstatus", "=", "C");
        try (DataSet adjustDs = algo.createDataSet(createCostAdjustBizDataInput(adjustFilter))) {
            sumFixDomainData(adjustDs, groupEntryIds, resultMeta, domainValuesMap, helper);
        }
        // The summed rows are built into a new DataSet with resultMeta, and it is returned as a
        // single Input.
        DataSetBuilder builder = algo.createDataSetBuilder(resultMeta);
        for (Object[] values : domainValuesMap.values()) {
            builder.append(values);
        }
        return new Input[] {new DataSetInput(builder.build(), resultMeta)};
    }

    /**
     * Rows are copied into RowX so the helper can read columns by name through the source layout.
     * Only cost records (rowtype '1') are checked against the group entry ids, because adjustment
     * entry ids come from a different entity.
     */
    private void sumFixDomainData(DataSet billDs, Set<Long> groupEntryIds, RowMeta resultMeta,
                                  Map<String, Object[]> domainValuesMap, MatrixDesignCostHelper helper) {
        RowMeta rowMeta = billDs.getRowMeta();
        int fieldCount = rowMeta.getFieldCount();
        for (Row row : billDs) {
            Object[] srcValues = new Object[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                srcValues[i] = row.get(i);
            }
            RowX rowX = new RowX(srcValues);
            boolean isCostRecord = "1".equals(helper.getString(rowMeta, rowX, "rowtype"));
            if (isCostRecord && groupEntryIds.contains(helper.getLong(rowMeta, rowX, "entryid"))) {
                continue;
            }
            String domainId = helper.getString(rowMeta, rowX, "domainid");
            Long subElementId = helper.getLong(rowMeta, rowX, "subelementid");
            Long periodId = helper.getLong(rowMeta, rowX, "periodid");
            Object[] rowValues = new Object[resultMeta.getFieldCount()];
            MatrixTypeEnum matrixType = helper.getBillMatrixType(rowMeta, rowX, commonInfo);
            // The helper places signed quantity and cost into the matrix value columns for the
            // row's matrix type, with the out-queue flag taken from queuetype '1'.
            helper.fillMatrixValues(resultMeta, rowValues, matrixType, "1".equals(helper.getString(rowMeta, rowX, "queuetype")),
                    helper.getSignedValue(rowMeta, rowX, "baseqty"), helper.getSignedValue(rowMeta, rowX, "cost"),
                    helper.getLong(rowMeta, rowX, "id"), helper.getLong(rowMeta, rowX, "entryid"));
            // The key is plain text, so a null sub-element or period becomes "null" in it; for
            // example domain D1, sub-element 5 and period 7 give "D1|5|7".
            String key = domainId + "|" + subElementId + "|" + periodId;
            Object[] sumValues = domainValuesMap.get(key);
            // The first row for a key is stored as the running total and gets the key columns; the
            // cost account stored is the one on that first row.
            if (sumValues == null) {
                rowValues[0] = domainId;
                rowValues[1] = subElementId;
                rowValues[2] = periodId;
                rowValues[3] = helper.getLong(rowMeta, rowX, "costaccount");
                domainValuesMap.put(key, rowValues);
                continue;
            }
            // Later rows for the same key are merged from index 4: BigDecimal columns are added
            // and Long or Integer columns keep the larger value. For example, costs 10 and 5 give
            // 15, and ids 3 and 9 give 9.
            for (int i = 4; i < rowValues.length; i++) {
                if (rowValues[i] instanceof BigDecimal) {
                    sumValues[i] = ((BigDecimal) sumValues[i]).add((BigDecimal) rowValues[i]);
                } else if (rowValues[i] instanceof Long) {
                    sumValues[i] = Math.max((Long) sumValues[i], (Long) rowValues[i]);
                } else if (rowValues[i] instanceof Integer) {
                    sumValues[i] = Math.max((Integer) sumValues[i], (Integer) rowValues[i]);
                }
            }
        }
    }

    /**
     * 归并组成本记录带出成本域、成本子要素及单据行的展示字段，拆分单据取数同样带出
     */
    @Override
    protected String getSplitCostRecordField() {
        // The extra columns give split cost records the domain, sub-element and display columns of
        // the bill layout, with rowtype '1' and a blank createtype as on normal cost records.
        return super.getSplitCostRecordField()
                + ",entry.costdomainkey as domainid,"
                + "entry.subentrycostelement.costsubelement as subelementid,"
                + "entry.subentrycostelement.sub_unitactualcost as sub_unitactualcost,"
                + "bookdate as bizdate,"
                + "billtype.number as billtypenum,"
                + "billtype.name as billtypename,"
                + "' ' as createtype,"
                + "'1' as rowtype";
    }

    /**
     * 成本记录的单据行字段，顺序与 getCostAdjustBillField 一一对应
     */
    private String getCostRecordBillField() {
        // elementid and subelementid come from the same sub-element column. Columns such as
        // matrixtype, adjinfo, calremark and divprice are constant placeholders here, so every row
        // starts with the same values in them.
        return "id,entry.id as entryid,billno,billtype.number as billtypenum,billtype.name as billtypename,bizentityobject,"
                + "billstatus,calorg,costaccount,entry.material as material,period as periodid,bookdate as bizdate,auditdate,"
                + "'1' as rowtype,' ' as createtype,calbilltype,entry.accounttype as accounttype,entry.queuetype as queuetype,"
                + "entry.signnum as signnum,entry.baseqty as baseqty,entry.baseunit as baseunit,"
                + "entry.baseunit.precision as qtyprecision,localcurrency,localcurrency.amtprecision as amtprecision,"
                + "localcurrency.priceprecision as priceprecision,isvoucher,entry.isrework as isrework,"
                + "invscheme.zerocost as invzerocost,entry.designatedcost as designatedcost,"
                + "entry.costpricesource as costpricesource,null as costpricesourcetype,"
                + "entry.costdomainkey as domainid,entry.subentrycostelement.costsubelement as elementid,"
                + "entry.subentrycostelement.costsubelement as subelementid,entry.subentrycostelement.sub_actualcost as cost,"
                + "entry.subentrycostelement.sub_actualcost as oricost,"
                + "entry.subentrycostelement.sub_unitactualcost as sub_unitactualcost,"
                + "'' as matrixtype,'' as adjinfo,'' as calremark,0.0 as divprice";
    }

    /**
     * 成本调整单的单据行字段，顺序与 getCostRecordBillField 一一对应
     */
    private String getCostAdjustBillField() {
        String billTypeName = ResManager.loadKDString("成本调整单", "DataInputFactory_1", "fi-calx-algox", new Object[] {});
        // The bill type name is loaded as a localized string and embedded in single quotes.
        // Adjustments get rowtype '2', calbilltype IN when biztype is 'A' and OUT otherwise,
        // baseqty 0.0, and cost from the sub-entry adjust amount.
        return "id,entryentity.id as entryid,billno,'cal_costadjustbill' as billtypenum,'" + billTypeName + "' as billtypename,"
                + "'cal_costadjustbill' as bizentityobject,"
                + "billstatus,calorg,costaccount,entryentity.material as material,period as periodid,bookdate as bizdate,auditdate,"
                + "'2' as rowtype,createtype,case when biztype = 'A' then 'IN' else 'OUT' end as calbilltype,"
                + "entryentity.accounttype as accounttype,entryentity.queuetype as queuetype,"
                + "entryentity.signnum as signnum,0.0 as baseqty,entryentity.baseunit as baseunit,"
                + "entryentity.baseunit.precision as qtyprecision,currency as localcurrency,currency.amtprecision as amtprecision,"
                + "currency.priceprecision as priceprecision,isvoucher,'0' as isrework,"
                + "'0' as invzerocost,'0' as designatedcost,"
                + "null as costpricesource,null as costpricesourcetype,"
                + "entryentity.costdomainkey as domainid,entryentity.subentryentity.costsubelement as elementid,"
                + "entryentity.subentryentity.costsubelement as subelementid,entryentity.subentryentity.sub_adjustamt as cost,"
                + "entryentity.subentryentity.sub_adjustamt as oricost,"
                + "0.0 as sub_unitactualcost,"
                + "'' as matrixtype,'' as adjinfo,'' as calremark,0.0 as divprice";
    }

    /**
     * 常量与表达式列按计算读取的类型设定
     */
    private RowMeta buildBillMeta(RowMeta rowMeta) {
        // Constant and expression columns are given the types that later reads expect; every name
        // listed must be a column of the layout passed in.
        String[] stringFields = {"billtypenum", "billtypename", "bizentityobject", "billstatus", "rowtype", "createtype",
                "calbilltype", "accounttype", "queuetype", "costpricesource", "costpricesourcetype", "domainid",
                "matrixtype", "adjinfo", "calremark"};
        for (String field : stringFields) {
            rowMeta.getField(field).setDataType(DataType.StringType);
        }
        String[] booleanFields = {"isvoucher", "isrework", "invzerocost", "designatedcost"};
        for (String field : booleanFields) {
            rowMeta.getField(field).setDataType(DataType.BooleanType);
        }
        String[] decimalFields = {"baseqty", "cost", "oricost", "sub_unitactualcost", "divprice"};
        for (String field : decimalFields) {
            rowMeta.getField(field).setDataType(DataType.BigDecimalType);
        }
        String[] integerFields = {"signnum", "qtyprecision", "amtprecision", "priceprecision"};
        for (String field : integerFields) {
            rowMeta.getField(field).setDataType(DataType.IntegerType);
        }
        return rowMeta;
    }

    private RowMeta getUpdateBillMeta(String fields) {
        RowMeta rowMeta = buildBillMeta(ORM.create().createRowMeta(COSTRECORD_ENTITY, fields));
        // The two-argument lookup allows the column to be absent, since addpricefield exists only
        // when the price parameter is set.
        Field addPriceField = rowMeta.getField("addpricefield", false);
        if (addPriceField != null) {
            addPriceField.setDataType(DataType.BigDecimalType);
        }
        return rowMeta;
    }

    /**
     * 计算范围内的成本记录：期间与记账日期（计算以后期间时不限结束日期）、成本账簿、核算范围，
     * 再加成本记录的共同条件
     */
    private QFilter getCostRecordRangeFilter(CalOutDataRangeHolder.CalOutRange range) {
        QFilter filter;
        // In later-period mode only the lower book-date bound is applied; otherwise book dates
        // must fall between the range's start and end dates.
        if (holder.isNeedCalculatedLater()) {
            filter = new QFilter("period.id", ">=", range.getPeriodId());
            filter.and("bookdate", ">=", range.getStartDate());
        } else {
            filter = new QFilter("period.id", "=", range.getPeriodId());
            filter.and("bookdate", ">=", range.getStartDate());
            filter.and("bookdate", "<=", range.getEndDate());
        }
        filter.and("costaccount.id", "=", range.getCostAccountId());
        filter.and("entry.calrange", "=", range.getCalRangeId());
        addCostRecordFilter(filter);
        return filter;
    }

    /**
     * 成本记录的共同条件：已审核、非期初、非拆分生成、结转金额的库存事务与存货类型、排除不更新期初的业务类型
     */
    private void addCostRecordFilter(QFilter filter) {
        filter.and("billstatus", "=", "C");
        filter.and("isinitbill", "=", Boolean.FALSE);
        filter.and("issplitcreate", "=", Boolean.FALSE);
        filter.and("invscheme", "in", forwardInvSchemeIds);
        filter.and("entry.invtype", "in", forwardInvTypeIds);
        // The business-type exclusion is added only when not-update-balance types are configured.
        if (notUpdBalBizTypeIds != null && !notUpdBalBizTypeIds.isEmpty()) {
            filter.and("biztype", "not in", notUpdBalBizTypeIds);
        }
    }

    /**
     * 按参数 costrec_add_price 从成本记录追加价格字段，未配置时为空串；有值时末尾带逗号
     */
    private String getAddPriceField() {
        // The parameter is read again on every call, so a change takes effect for inputs built
        // afterwards.
        String costRecAddPriceField = CalDbParamServiceHelper.getString("costrec_add_price", null);
        if (StringUtils.isNotEmpty(costRecAddPriceField)) {
            // The configured field is turned into its cal_costrecord path and aliased
            // addpricefield. The trailing comma lets it go directly in front of the bill field
            // list.
            return CommonUtils.getFieldPath("cal_costrecord", costRecAddPriceField) + " as addpricefield,";
        }
        return "";
    }

    private void loadForwardIds(String entityName, Set<Long> ids) {
        // Only ids of records marked isforwardamount are collected into the given set.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY, entityName, "id",
                new QFilter("isforwardamount", "=", true).toArray(), null)) {
            for (Row row : ds) {
                ids.add(row.getLong("id"));
            }
        }
    }

    private void putEmptyInput(List<Input> inputList, RowMeta rowMeta) {
        // An empty input is added only when no range produced one, so a non-empty list is never
        // changed.
        if (inputList.isEmpty()) {
            DataSet emptySet = Algo.create(ALGOKEY).createDataSet(new ArrayList<Row>(), rowMeta);
            inputList.add(new DataSetInput(emptySet, rowMeta));
        }
    }
}
