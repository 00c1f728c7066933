/*
 * Builds the algo inputs and data sets that a distributed cost-out calculation reads: sort
 * results, group records and their cost records, opening and FIFO balances from queries or parquet
 * files, cost adjustments, split records, recent costs and direct-transfer records. Each create
 * method turns the holder's ranges (cost account, calculation range, period, dates, material sets)
 * into QFilters, with one input or query per filter, and many of them pad with an empty typed data
 * set. Balance, cost-record, adjustment and FIFO rows share one column layout and are told apart
 * by rowtype. Group record ids and adjusted cost-record ids are cached between calls, so call
 * order matters.
 */
package kd.fi.calx.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.groupbill.BizGroupReplaceSrcBillHelper;
import kd.fi.calx.algox.helper.AccountingSysHelper;
import kd.fi.calx.algox.helper.AcctGroupModelHelper;
import kd.fi.calx.algox.helper.BizGroupRecordHelper;
import kd.fi.calx.algox.helper.CBFieldsQueryHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CommonSettingHelper;
import kd.fi.calx.algox.util.CommonUtils;
import kd.fi.file.parquet.read.ParquetFileInput;

public class DataInputFactory {
    /**
     * Key passed to the OrmInputs, queries and Algo instances of the create methods. The
     * constructor lookups and createAllGroupData use the class name instead.
     */
    private static final String ALGOKEY = "kd.fi.cal.business.calculate.distributedout.DataInputFactory";
    /**
     * Number of the material group standard that createMaterialGroupNoInput matches on
     * standard.number. Only group details under this standard are read when material dimensions
     * apply.
     */
    private static final String MATERIALGROUPSTANDARD = "JBFLBZ";
    /**
     * Batch size for createAllGroupData, which splits group record ids and linked cost-record
     * entry ids into IN lists of at most this many. For example, 250000 ids give batches of
     * 100000, 100000 and 50000.
     */
    public static final int SPLIT_ID_SIZE = 100000;
    /**
     * When true and the REPLACE_GROUP_SRC parameter is on, getBizGroupDS passes the group rows
     * through BizGroupReplaceSrcBillHelper before returning them.
     */
    protected boolean isMatrix = false;
    /**
     * Supplies the calculation-dimension field lists that are spliced into the select strings. It
     * must exist before any field string is built, which the constructor ensures by creating it
     * before the row metas.
     */
    private CBFieldsQueryHelper fieldHelper;
    /**
     * Ranges to load: cost account, calculation range, period, start and end dates and material
     * sets. Every create method iterates one of its range lists.
     */
    private CalOutDataRangeHolder holder;
    /**
     * Ids of cal_account_grouprecord rows, loaded lazily by createBillGroupInput or
     * createBillGroupDataSet; null means not yet loaded. The non-business-group branch of
     * createAllGroupData reads it without loading, so one of those calls must come first.
     */
    private Set<Long> groupRecordIdSet = null;
    /**
     * Cost-record entry ids referenced by cost adjustment entries. createCostAdjustBizDataInput
     * gathers them and createCostRecordChildDataInput reads them; the set only grows, so repeated
     * calls accumulate ids.
     */
    private Set<Long> costAdjustRecordIdSet = new HashSet<Long>(32);
    /**
     * Batch size of group record ids per query in createBillGroupInput and createBillGroupDataSet.
     * Because the size check runs before adding, 12000 ids give batches of 5000, 5000 and 2000.
     */
    private static final int SPLIT_SIZE = 5000;
    /**
     * Column layout of cost-record rows built from getCostRecordBizField. It is also used as the
     * schema for the adjustment and FIFO inputs and for the empty padding inputs.
     */
    private RowMeta bizDataMeta;
    /**
     * Same layout as bizDataMeta plus a costdomainid column, used for direct-transfer cost
     * records.
     */
    private RowMeta bizDataMetaForTranDir;
    /**
     * Adjustment bill create types that the cost adjustment filters exclude with a not-in
     * condition.
     */
    private static final String[] ADJUSTBILL_CREATETYPE = {"G","H","K"};
    /**
     * Read once at construction. When true, createAllGroupData also bounds cost-record bookdate
     * from below by the earliest group bookdate of each batch.
     */
    private Boolean isNewGroup = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTGROUP_NEWMODEL);
    /**
     * Read once at construction. It chooses between the business group record helper and direct
     * cal_account_grouprecord queries for group data.
     */
    protected Boolean isBizGroup = AcctGroupModelHelper.isBizGroupModel();
    /**
     * Created on the first getBizGroupDS call and reused afterwards; closeBizGroup releases it.
     */
    private BizGroupRecordHelper bizGroupRecordHelper = null;
    /**
     * When true, group record ids are limited to entries of type "1". It must be set before the
     * first group load, because the loaded ids are cached.
     */
    private boolean onlyCurPeriodTgtBill = true;

    /**
     * Carries the remote and local parquet paths that the file-based inputs read.
     */
    private CalCulateOutParams param = null;
    //关闭业务分组记录
    public void closeBizGroup()
    {
        // Does nothing when business group data was never requested, because the helper is only
        // created by getBizGroupDS.
        if(bizGroupRecordHelper != null)
        {
            bizGroupRecordHelper.close();
        }
    }

    //不更新期初的业务类型，以及结转金额的库存事务和存货类型，供后续筛选使用
    Set<Long> notUpdateBalBizTypeIds = CommonSettingHelper.getNotUpdBalBizType();
    /**
     * Filled by the constructor with ids of bd_invtype rows whose isforwardamount is true. The
     * balance and cost-record filters, except in createTradirData, restrict the inventory type to
     * this set.
     */
    Set<Long> calInvTypeIds = new HashSet<Long>(16);
    /**
     * Filled by the constructor with ids of im_invscheme rows whose isforwardamount is true; the
     * cost-record filters keep only these schemes.
     */
    Set<Long> calInvSchemeIds = new HashSet<Long>(16);
    /**
     * Field initializers, including the business type lookup and the group model parameters, run
     * before this body. Both lookups are read fully, and their data sets are closed in finally
     * blocks so they are released even when iteration throws. fieldHelper must be set before the
     * two row metas are built, because getCostRecordBizField calls it. The holder and param are
     * not needed for the metas and are assigned last.
     */
    public DataInputFactory(CalOutDataRangeHolder holder, CalCulateOutParams param) {
        DataSet invSchemeDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invscheme", "id", new QFilter("isforwardamount", "=", true).toArray(), null);
        try{
	        for (Row row : invSchemeDS) {
	            calInvSchemeIds.add(row.getLong("id"));
	        }
        }finally {
        	if( invSchemeDS != null )invSchemeDS.close();
        }
        DataSet invTypeDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_invtype", "id", new QFilter("isforwardamount", "=", true).toArray(), null);
        try{
	        for (Row row : invTypeDS) {
	            calInvTypeIds.add(row.getLong("id"));
	        }
        }finally {
        	if( invTypeDS != null )invTypeDS.close();
        }

        fieldHelper = new CBFieldsQueryHelper();
        buildBizRowMeta();
        buildBizRowMetaForTransDir();
        this.holder = holder;
        this.param = param;
    }

    /**
     * Derives the column layout from the cost-record select string. It then forces types on
     * columns that come from literals, aliases or expressions, such as the constant rowtype and
     * the case expression for ordercol, so rows from every input using this meta line up.
     */
    private void buildBizRowMeta()
    {
        bizDataMeta = ORM.create().createRowMeta("cal_costrecord_subentity", getCostRecordBizField());
        bizDataMeta.getField("rowtype").setDataType(DataType.StringType);
        bizDataMeta.getField("createtype").setDataType(DataType.StringType);
        bizDataMeta.getField("costaccounttype").setDataType(DataType.LongType);
        bizDataMeta.getField("priceprecision").setDataType(DataType.IntegerType);
        bizDataMeta.getField("ordercol").setDataType(DataType.StringType);
        bizDataMeta.getField("calrangeid").setDataType(DataType.LongType);
        bizDataMeta.getField("costrecordentryid").setDataType(DataType.LongType);
        bizDataMeta.getField("bizentityobject").setDataType(DataType.StringType);
        bizDataMeta.getField("incostadjustentryid").setDataType(DataType.LongType);
        bizDataMeta.getField("accounttype").setDataType(DataType.StringType);
        bizDataMeta.getField("invbillnum").setDataType(DataType.StringType);
        bizDataMeta.getField("costpricesourcetype").setDataType(DataType.StringType);
        //是否可参与计算
        bizDataMeta.getField("enablejoincalute").setDataType(DataType.BooleanType);
    }

    /**
     * Returns the shared instance itself, the same object that later OrmInputs and padding inputs
     * of this class are typed with.
     */
    public RowMeta getBizDataMeta()
    {
        return bizDataMeta;
    }

    //直接调拨单成本记录的行元数据，带成本域
    private void buildBizRowMetaForTransDir(){
        // Uses the cost-record select string with entry.costdomainkey appended. That is exactly
        // the string createCostRecordFromTranDirBizDataInput queries, so the two must change
        // together.
        bizDataMetaForTranDir = ORM.create().
                createRowMeta("cal_costrecord_subentity",getCostRecordBizField() + ",entry.costdomainkey as costdomainid");
        bizDataMetaForTranDir.getField("rowtype").setDataType(DataType.StringType);
        bizDataMetaForTranDir.getField("createtype").setDataType(DataType.StringType);
        bizDataMetaForTranDir.getField("costaccounttype").setDataType(DataType.LongType);
        bizDataMetaForTranDir.getField("priceprecision").setDataType(DataType.IntegerType);
        bizDataMetaForTranDir.getField("ordercol").setDataType(DataType.StringType);
        bizDataMetaForTranDir.getField("calrangeid").setDataType(DataType.LongType);
        bizDataMetaForTranDir.getField("costrecordentryid").setDataType(DataType.LongType);
        bizDataMetaForTranDir.getField("bizentityobject").setDataType(DataType.StringType);
        bizDataMetaForTranDir.getField("incostadjustentryid").setDataType(DataType.LongType);
        bizDataMetaForTranDir.getField("accounttype").setDataType(DataType.StringType);
        bizDataMetaForTranDir.getField("invbillnum").setDataType(DataType.StringType);
        bizDataMetaForTranDir.getField("costpricesourcetype").setDataType(DataType.StringType);
        //是否可参与计算
        bizDataMetaForTranDir.getField("enablejoincalute").setDataType(DataType.BooleanType);
    }
    public RowMeta getBizDataMetaForTranDir()
    {
        return bizDataMetaForTranDir;
    }

    public String[] getCaldimensionAndDivideBasisFields() {
        // Delegates entirely to fieldHelper.
        return fieldHelper.getCaldimensionAndDivideBasisFields();
    }

    /**
     * Builds one cal_sortresult input per calculation range, carrying the in-group entry sequence
     * plus the divide-basis and calculation-dimension strings of each sort entry. The filter is
     * reset to null after each pass, so each range gets a fresh filter on its own cost account and
     * calculation range. A range that is not all-material has its material sets merged into one IN
     * list. With no ranges, putEmptyInput supplies an empty data set typed from the same select
     * string.
     */
    public Input[] createInMaterialSeqInput() {
        QFilter filter = null;
        ArrayList<Input> inputList = new ArrayList<Input>(16);
        StringBuilder sb = new StringBuilder();
        sb.append("sortlistid,groupno,groupseq,material,headcalorg as calorg,costaccount,calrange,period as periodid");
        sb.append(",entryentity.seq as ingroupseq");
        sb.append(",entryentity.dividebasis as divideBasisStr,entryentity.dividebasisvalue as divideBasisValue");
        sb.append(",entryentity.caldimension as calDimensionStr,entryentity.caldimensionvalue as calDimensionValue");
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            if (filter != null) {
                filter = filter.and("costaccount.id", "=", range.getCostAccountId());
            } else {
                filter = new QFilter("costaccount.id", "=", range.getCostAccountId());
            }
            filter.and(new QFilter("calrange.id", "=", range.getCalRangeId()));
            if (range.isAllMaterial() == false) {
                Set<Object> matIds = new HashSet<Object>(128);
                for (Set<Object> materialIds : range.getMaterialSetList()) {
                    matIds.addAll(materialIds);
                }
                filter.and("material", "in", matIds);
            }
            inputList.add(new OrmInput(ALGOKEY, "cal_sortresult", sb.toString(), filter != null ? filter.toArray() : null));
            filter = null;
        }
        RowMeta sortDataMeta = ORM.create().createRowMeta("cal_sortresult", sb.toString());
        putEmptyInput(inputList, sortDataMeta);
        return inputList.toArray(new Input[inputList.size()]);
    }

    /**
     * Same range-by-range construction as createInMaterialSeqInput. It selects only material,
     * organization, cost account, range, period, group number and group sequence, without the
     * entry-level sort details.
     */
    public Input[] createOutSortInput() {
        QFilter filter = null;
        ArrayList<Input> inputList = new ArrayList<Input>(16);
        StringBuilder sb = new StringBuilder();
        sb.append("material,headcalorg as calorg,costaccount,calrange,period as periodid,");
        sb.append("groupno,groupseq");
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            if (filter != null) {
                filter = filter.and("costaccount.id", "=", range.getCostAccountId());
            } else {
                filter = new QFilter("costaccount.id", "=", range.getCostAccountId());
            }
            filter.and(new QFilter("calrange.id", "=", range.getCalRangeId()));
            if (range.isAllMaterial() == false) {
                Set<Object> matIds = new HashSet<Object>(128);
                for (Set<Object> materialIds : range.getMaterialSetList()) {
                    matIds.addAll(materialIds);
                }
                filter.and("material", "in", matIds);
            }
            inputList.add(new OrmInput(ALGOKEY, "cal_sortresult", sb.toString(), filter != null ? filter.toArray() : null));
            filter = null;
        }
        RowMeta sortDataMeta = ORM.create().createRowMeta("cal_sortresult", sb.toString());
        putEmptyInput(inputList, sortDataMeta);
        return inputList.toArray(new Input[inputList.size()]);
    }


    /**
     * Returns group-record columns under fixed aliases from either source, so downstream steps see
     * one layout: groupid, costfields, costcolumn, iscompleted, grouptype, groupentryid,
     * groupweight, groupoccupiedqty and groupgroupno.
     */
    public Input[] createBillGroupInput() {
        if(isBizGroup){
            DataSet groupDataSet = getBizGroupDS();
            // Business-group branch: the helper's columns are renamed to the same aliases the
            // cal_account_grouprecord branch produces.
            groupDataSet = groupDataSet.select("groupid,costfields,costcolumn,iscompleted,type as grouptype," +
                    "costrecordentryid as groupentryid,weight as groupweight,occupiedqty as groupoccupiedqty," +
                    "groupno as groupgroupno");
            return new Input[]{new DataSetInput(groupDataSet)};
        } else {
            List<Input> inputList = new ArrayList<>();
            // The first call loads the group record ids. Later calls reuse the cached set, as do
            // createBillGroupDataSet and createAllGroupData.
            if (groupRecordIdSet == null) {
                groupRecordIdSet = new HashSet<Long>(16);
                DataSet groupIdDataSet = getGroupRecordDataSet();
                // A null result means there were no ranges to query. The id set is left empty and
                // this method returns null instead of an array, so callers must handle null.
                if (groupIdDataSet == null)
                    return null;
                while (groupIdDataSet.hasNext()) {
                    groupRecordIdSet.add(groupIdDataSet.next().getLong("id"));
                }
            }
            Set<Long> tempIdSet = new HashSet<>();
            // id is converted with TO_CHAR and the field is retyped to String, so groupid carries
            // String type in this layout.
            RowMeta rowMeta = ORM.create().createRowMeta("cal_account_grouprecord", "TO_CHAR(id) as groupid,costfields,costcolumn,iscompleted,entryentity.type as grouptype," +
                    "entryentity.costrecordentryid as groupentryid,entryentity.weight as groupweight," +
                    "entryentity.occupiedqty as groupoccupiedqty,entryentity.groupno as groupgroupno ");
            rowMeta.getField("groupid").setDataType(DataType.StringType);
            // Ids are batched with the size check before the add: a batch is emitted once it holds
            // SPLIT_SIZE ids, and the current id starts the next batch.
            for (Long groupid : groupRecordIdSet) {
                if (tempIdSet.size() >= SPLIT_SIZE) {
                    inputList.add(new OrmInput(ALGOKEY, "cal_account_grouprecord", "TO_CHAR(id) as groupid,costfields,costcolumn,iscompleted,entryentity.type as grouptype,entryentity.costrecordentryid as groupentryid,entryentity.weight as groupweight,entryentity.occupiedqty as groupoccupiedqty,entryentity.groupno as groupgroupno", new QFilter("id", "in", tempIdSet).toArray(), rowMeta));
                    tempIdSet = new HashSet<>();
                }
                tempIdSet.add(groupid);
            }
            // The last partial batch is always added, so even an empty id set yields one input
            // with an empty IN list.
            inputList.add(new OrmInput(ALGOKEY, "cal_account_grouprecord", "TO_CHAR(id) as groupid,costfields,costcolumn,iscompleted,entryentity.type as grouptype,entryentity.costrecordentryid as groupentryid,entryentity.weight as groupweight,entryentity.occupiedqty as groupoccupiedqty,entryentity.groupno as groupgroupno", new QFilter("id", "in", tempIdSet).toArray(), rowMeta));
            return inputList.toArray(new Input[inputList.size()]);
        }
    }

    /**
     * Lazily creates the business group helper with a fixed select list that covers both the group
     * columns and the dates and ids createAllGroupData needs. Each call asks the helper for the
     * data set again. The REPLACE_GROUP_SRC parameter is read on every call, and source bills are
     * replaced only when isMatrix is also true.
     */
    protected DataSet getBizGroupDS(){
        if(bizGroupRecordHelper == null){
            String selectFields = "groupid,costfields,costcolumn,iscompleted,type,costrecordentryid," +"weight,occupiedqty,groupno,periodenddate,costaccount,bookdate,period,bizbillid,isbeforeperiod";
            bizGroupRecordHelper = new BizGroupRecordHelper(holder, selectFields);
        }
        DataSet groupBillRecordDS = bizGroupRecordHelper.getGroupBillRecordDS();
        Boolean replaceGroupSrc = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.REPLACE_GROUP_SRC);
        if(replaceGroupSrc && isMatrix){
            BizGroupReplaceSrcBillHelper groupReplaceHelper = new BizGroupReplaceSrcBillHelper();
            groupBillRecordDS = groupReplaceHelper.replace(groupBillRecordDS);
        }
        return groupBillRecordDS;
    }

    public DataSet createBillGroupDataSet() {
        // Default columns for group data: the group setting's cost fields and column, the
        // completion flag, the entry type and the linked cost-record entry id.
        String selectFields = "id as groupid,groupsetting.costfields as costfields," +
                "groupsetting.costcolumn as costcolumn," +
                "iscompleted,entryentity.type as grouptype,entryentity.costrecordentryid as groupentryid";
        return createBillGroupDataSet(selectFields);
    }

    /**
     * Eagerly queries cal_account_grouprecord in batches of SPLIT_SIZE ids and unions the batches
     * into one data set. It shares the cached groupRecordIdSet with createBillGroupInput and
     * returns null only when no range produced a group id query.
     */
    public DataSet createBillGroupDataSet(String selectFields) {
        DataSet finalDataSet = null;
        if (groupRecordIdSet == null) {
            groupRecordIdSet = new HashSet<Long>(16);
		    DataSet groupIdDataSet = getGroupRecordDataSet();
            if (groupIdDataSet == null)
                return null;
            while (groupIdDataSet.hasNext()) {
                groupRecordIdSet.add(groupIdDataSet.next().getLong("id"));
            }
        }

        Set<Long> tempIdSet = new HashSet<Long>(16);
        for (Long groupid : groupRecordIdSet) {
            if (tempIdSet.size() >= SPLIT_SIZE) {
                DataSet dataSet = QueryServiceHelper.queryDataSet(
                        ALGOKEY,
                        "cal_account_grouprecord", selectFields,
                        new QFilter("id", "in", tempIdSet).toArray(), null);
                if (finalDataSet == null) {
                    finalDataSet = dataSet;
                } else {
                    finalDataSet = finalDataSet.union(dataSet);
                }
                tempIdSet = new HashSet<Long>();
            }
            tempIdSet.add(groupid);
        }
        // The remaining batch is always queried, so an empty id set still runs one query.
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY,
                "cal_account_grouprecord", selectFields,
                new QFilter("id", "in", tempIdSet).toArray(), null);
        if (finalDataSet == null) {
            finalDataSet = dataSet;
        } else {
            finalDataSet = finalDataSet.union(dataSet);
        }
        return finalDataSet;
    }

    /**
     * Queries group record ids per merged range, which covers cost account and period without the
     * calculation range. Later-calculation mode widens the period to this and later periods. An
     * all-material range uses the base filter; otherwise a copy gets the merged material ids,
     * leaving the base filter untouched. The first data set is kept and the rest are unioned onto
     * it. Returns null when there are no ranges.
     */
    private DataSet getGroupRecordDataSet() {
        DataSet groupIdDataSet = null;
        List<DataSet> groupIdDataSets = new ArrayList<DataSet>(16);
        for (CalOutDataRangeHolder.CalOutRange range : holder.getMergeRangeListNoRangeId()) {
            QFilter filter = new QFilter("entryentity.costaccount", "=", range.getCostAccountId());
            if (holder.isNeedCalculatedLater()) {
                filter.and("entryentity.period", ">=", range.getPeriodId());
            } else {
                filter.and("entryentity.period", "=", range.getPeriodId());
            }
            if(getOnlyCurPeriodTgtBill()){
                //只加载本期目标单
                filter.and("entryentity.type","=","1");
            }

            if (range.isAllMaterial()) {
                DataSet col = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_account_grouprecord",
                        "id", filter.toArray(), null);
                if (groupIdDataSet == null) {
                    groupIdDataSet = col;
                } else {
                    groupIdDataSets.add(col);
                }
            } else {
                Set<Object> matIds = new HashSet<Object>(128);
                for (Set<Object> materialIds : range.getMaterialSetList()) {
                    matIds.addAll(materialIds);
                }
                QFilter mfilter = filter.copy();
                mfilter = mfilter.and("entryentity.material.id", "in", matIds);
                DataSet col = QueryServiceHelper.
                        queryDataSet(ALGOKEY, "cal_account_grouprecord",
                                "id", mfilter.toArray(), null);
                if (groupIdDataSet == null) {
                    groupIdDataSet = col;
                } else {
                    groupIdDataSets.add(col);
                }
            }

        }
        if (groupIdDataSet != null && groupIdDataSets.isEmpty() == false) {
            groupIdDataSet = groupIdDataSet.union(groupIdDataSets.toArray(new DataSet[0]));
        }
        return groupIdDataSet;
    }

    /**
     * Reads material-to-group long numbers from bd_materialgroupdetail. When no cost account has a
     * material dimension, a single input filtered on material id -1 is returned. Otherwise the
     * materials of all merged ranges are gathered. Once any range covers all materials, the loop
     * stops and only the group standard filter is used; for example, ranges [set A, all-material]
     * give one input without a material condition.
     */
    public Input[] createMaterialGroupNoInput() {
        ArrayList<Input> inputList = new ArrayList<Input>();
        boolean hasMatDimOrMat = AccountingSysHelper.isHasMatDimOrMat(holder.getCostAccountSet());
        if (hasMatDimOrMat == false) {
            QFilter matGroupFilter = new QFilter("material", "=", -1L);
            inputList.add(new OrmInput(ALGOKEY, "bd_materialgroupdetail",
                    "material,group.longnumber as materialGroupNo", new QFilter[]{matGroupFilter}));
            return inputList.toArray(new Input[0]);
        }
        QFilter matCatgorFilter = new QFilter("standard.number", "=", MATERIALGROUPSTANDARD);
        boolean isAllMatrial = false;
        Set<Object> matIds = new HashSet<Object>(128);
        for (CalOutDataRangeHolder.CalOutRange range : holder.getMergeRangeListNoRangeId()) {
            isAllMatrial = isAllMatrial || range.isAllMaterial();
            if (isAllMatrial)
                break;
            for (Set<Object> materialIds : range.getMaterialSetList()) {
                matIds.addAll(materialIds);
            }
        }
        QFilter filter = new QFilter("material.id", "in", matIds);
        if (isAllMatrial) {
            inputList.add(new OrmInput(ALGOKEY, "bd_materialgroupdetail",
                    "material,group.longnumber as materialGroupNo", new QFilter[]{matCatgorFilter}));
        } else {
            inputList.add(new OrmInput(ALGOKEY, "bd_materialgroupdetail",
                    "material,group.longnumber as materialGroupNo", new QFilter[]{matCatgorFilter, filter}));
        }
        if (inputList.isEmpty()) {
            Algo algo = Algo.create(ALGOKEY);
            RowMeta matGroupMeta = ORM.create().createRowMeta("bd_materialgroupdetail", "material,group.longnumber as materialGroupNo" );
            DataSet emptySet = algo.createDataSet(new ArrayList<Row>(), matGroupMeta);
            inputList.add(new DataSetInput(emptySet, matGroupMeta));
        }
        return inputList.toArray(new Input[inputList.size()]);
    }

    /**
     * Loads opening balances for each merged range. It keeps balance rows that start before the
     * range's period and stay valid through it, belong to the cost account, lie within forwarding
     * inventory types, and have a nonzero quantity or cost. For example, for period 5 a row with
     * period 3 and endperiod 9 is read, while one with endperiod 4 is not.
     */
    public Input[] createBalanceBizDataInput() {
        ArrayList<Input> inputList = new ArrayList<Input>();
        // The meta is built once with zero period values. Only the literal periodid differs from
        // the per-range select strings, and that field is retyped to Long, so one meta serves
        // every range.
        RowMeta bizDataMeta = getBizBalDataRowMeta(0L, 0);
        for (CalOutDataRangeHolder.CalOutRange range : holder.getMergeRangeListNoRangeId()) {
            Integer period = range.getPeriod();
            Long costAccountId = range.getCostAccountId();
            //过滤出上期结存数据
            QFilter filter = new QFilter("period", "<", period);
            filter.and("endperiod", ">=", period);
            filter.and("costaccount.id", "=", costAccountId);
            filter.and("invtype", "in", calInvTypeIds);

            //兼容新期初表结构
            String qtyFiledName = "periodendqty";
            String costFiledName = "entryentity.sub_periodendactualcost";
            // The new balance model stores quantity and cost in different fields. The nonzero
            // check therefore switches names using the same isNewBalance flag that
            // getBalanceBizField uses.
            if (CalBalanceModelHelper.isNewBalance()) {
                qtyFiledName = "baseqty_bal";
                costFiledName = "actualcost_bal";
            }
            // The filter combines as base AND (quantity != 0 OR cost != 0), so a row with zero
            // quantity but leftover cost, such as quantity 0 and cost 12.50, is still loaded.
            QFilter qtyFilter = new QFilter(qtyFiledName, "!=", BigDecimal.ZERO);
            qtyFilter.or(costFiledName, "!=", BigDecimal.ZERO);
            filter = filter.and(qtyFilter);

            if (range.isAllMaterial()) {
                inputList.add(new OrmInput(ALGOKEY, CalBalanceModelHelper.getBalanceEntityName(true), getBalanceBizField(range.getPeriodId(), period), filter.toArray(), bizDataMeta));
            } else {
                // Unlike most methods here, each material set becomes its own input instead of
                // being merged into one IN list.
                for (Set<Object> materialIds : range.getMaterialSetList()) {
                    Set<Object> matIds = new HashSet<Object>(128);
                    matIds.addAll(materialIds);
                    QFilter mfilter = filter.copy();
                    mfilter.and("material.id", "in", matIds);
                    inputList.add(new OrmInput(ALGOKEY, CalBalanceModelHelper.getBalanceEntityName(true), getBalanceBizField(range.getPeriodId(), period), mfilter.toArray(), bizDataMeta));
                }
            }
        }
        putEmptyInput(inputList, bizDataMeta);
        return inputList.toArray(new Input[inputList.size()]);
    }

    /**
     * File-based variant of createBalanceBizDataInput. At most one ParquetFileInput is added, from
     * the balance paths in param, and the loop stops after the first range once the remote path is
     * set. When the path is missing or there are no ranges, an empty data set with the balance
     * layout is returned instead.
     */
    public Input[] createBalanceBizDataInputByDataFile() {
        ArrayList<Input> inputList = new ArrayList<Input>();
        for (CalOutDataRangeHolder.CalOutRange range : holder.getMergeRangeListNoRangeId()) {
            RowMeta balDataMeta = getBizBalDataRowMeta(0L, 0);
            if(param.getBalRepath() == null || param.getBalRepath().isEmpty()){
                continue;
            }
            inputList.add(new ParquetFileInput(param.getBalRepath(), param.getBalLocpath(), balDataMeta));
            break;
        }
        if(inputList.isEmpty()) {
            RowMeta balDataMeta = getBizBalDataRowMeta(0L, 0);
            Algo algo = Algo.create(ALGOKEY);
            DataSet emptySet = algo.createDataSet(new ArrayList<Row>(), balDataMeta);
            inputList.add(new DataSetInput(emptySet, balDataMeta));
        }

        return inputList.toArray(new Input[inputList.size()]);
    }

    /**
     * Loads FIFO closing layers with a nonzero quantity or cost. Only the first merged range of
     * each cost account is used; later ranges for the same account are skipped, including their
     * material sets. Queries run immediately and are wrapped as DataSetInputs typed with the
     * shared cost-record meta.
     */
    public Input[] createFIFOBalDataInput() {
        ArrayList<Input> inputList = new ArrayList<Input>();
        QFilter q1 = new QFilter("endqty", "<>", 0);
        q1.or("endcost", "<>", 0);
        Set<Long> accountSet = new HashSet<Long>(16);
        for (CalOutDataRangeHolder.CalOutRange range : holder.getMergeRangeListNoRangeId()) {
            Integer period = range.getPeriod();
            Long costAccountId = range.getCostAccountId();
            if (accountSet.contains(costAccountId))
                continue;
            accountSet.add(costAccountId);
            QFilter filter1 = new QFilter("costaccount.id", "=", costAccountId);
            filter1.and(q1);
            if (range.isAllMaterial()) {
                DataSet data = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_balance_fifo", getFIFOBalField(range.getPeriodId(), period), filter1.toArray(), null);
                inputList.add(new DataSetInput(data, bizDataMeta));
            } else {
                Set<Object> matIds = new HashSet<Object>(128);
                for (Set<Object> materialIds : range.getMaterialSetList()) {
                    matIds.addAll(materialIds);
                }
                QFilter mfilter = filter1.copy();
                mfilter.and("material.id", "in", matIds);
                DataSet data = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_balance_fifo", getFIFOBalField(range.getPeriodId(), period), mfilter.toArray(), null);
                inputList.add(new DataSetInput(data, bizDataMeta));
            }
        }
        putEmptyInput(inputList, bizDataMeta);
        return inputList.toArray(new Input[inputList.size()]);
    }

    /**
     * Like createFIFOBalDataInput, but reads the opening layers of cal_balance_fifo_period for the
     * range's period id. It again makes one query per cost account, and the rows are tagged
     * rowtype '4'.
     */
    public Input[] createFIFOPeriodBalDataInput() {
        ArrayList<Input> inputList = new ArrayList<Input>();
        QFilter q1 = new QFilter("beginqty", "<>", 0);
        q1.or("begincost", "<>", 0);
        Set<Long> accountSet = new HashSet<Long>(16);
        for (CalOutDataRangeHolder.CalOutRange range : holder.getMergeRangeListNoRangeId()) {
            Long periodId = range.getPeriodId();
            Long costAccountId = range.getCostAccountId();
            if (accountSet.contains(costAccountId))
                continue;
            accountSet.add(costAccountId);
            QFilter filter1 = new QFilter("costaccount.id", "=", costAccountId);
            filter1.and("period.id", "=", periodId);
            filter1.and(q1);
            if (range.isAllMaterial()) {
                DataSet data = QueryServiceHelper
                        .queryDataSet(ALGOKEY, "cal_balance_fifo_period", getFIFOPeriodBalField(), filter1.toArray(), null);
                inputList.add(new DataSetInput(data, bizDataMeta));
            } else {
                Set<Object> matIds = new HashSet<Object>(128);
                for (Set<Object> materialIds : range.getMaterialSetList()) {
                    matIds.addAll(materialIds);
                }
                QFilter mfilter = filter1.copy();
                mfilter.and("material.id", "in", matIds);
                DataSet data = QueryServiceHelper.
                        queryDataSet(ALGOKEY, "cal_balance_fifo_period", getFIFOPeriodBalField(), mfilter.toArray(), null);
                inputList.add(new DataSetInput(data, bizDataMeta));
            }
        }
        putEmptyInput(inputList, bizDataMeta);
        return inputList.toArray(new Input[inputList.size()]);
    }

    /**
     * Builds cost adjustment inputs per calculation range. It keeps entries of the account and
     * range in the period (or later, in later-calculation mode) that are outside the
     * ADJUSTBILL_CREATETYPE codes, have difference type B and are flagged to update cost. Each
     * filter is used twice: once queried immediately to collect linked cost-record entry ids into
     * costAdjustRecordIdSet, and once as an OrmInput. This must run before
     * createCostRecordChildDataInput.
     */
    public Input[] createCostAdjustBizDataInput() {
        ArrayList<Input> inputList = new ArrayList<Input>();
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            Long periodId = range.getPeriodId();
            Long costAccountId = range.getCostAccountId();
            QFilter filter = null;
            if (holder.isNeedCalculatedLater()) {
                filter = new QFilter("period.id", ">=", periodId);
            } else {
                filter = new QFilter("period.id", "=", periodId);
            }
            filter.and("costaccount.id", "=", costAccountId);
            filter.and("entryentity.calrange", "=", range.getCalRangeId());
            filter.and("createtype", "not in", ADJUSTBILL_CREATETYPE);
            filter.and("difftype", "=", "B");//差异类型为B
            //是否更新金额
            filter.and("isupdatecost", "=", Boolean.TRUE);
            if (range.isAllMaterial()) {
                DataSet data = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costadjust_subentity",
                        getCostAdjustBizField(), filter.toArray(), null);
                for (Row row : data) {
                    //调整单关联成本记录
                    long costRecordEntryId = row.getLong("costrecordentryid");
                    // An entry id of 0 marks an adjustment without a linked cost record, so it is
                    // not collected.
                    if (costRecordEntryId != 0) {
                        costAdjustRecordIdSet.add(costRecordEntryId);
                    }
                }
                inputList.add(new OrmInput(ALGOKEY, "cal_costadjust_subentity", getCostAdjustBizField(), filter.toArray(), bizDataMeta));
            } else {
                Set<Object> matIds = new HashSet<Object>(128);
                for (Set<Object> materialIds : range.getMaterialSetList()) {
                    matIds.addAll(materialIds);
                }
                QFilter mFilter = filter.copy();
                mFilter.and("entryentity.material.id", "in", matIds);
                DataSet data = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costadjust_subentity",
                        getCostAdjustBizField(), mFilter.toArray(), null);
                for (Row row : data) {
                    //调整单关联成本记录
                    long costRecordEntryId = row.getLong("costrecordentryid");
                    if (costRecordEntryId != 0) {
                        costAdjustRecordIdSet.add(costRecordEntryId);
                    }
                }
                inputList.add(new OrmInput(ALGOKEY, "cal_costadjust_subentity", getCostAdjustBizField(), mFilter.toArray(), bizDataMeta));
            }
        }
        putEmptyInput(inputList, bizDataMeta);
        return inputList.toArray(new Input[inputList.size()]);
    }

    /**
     * 获取所有标准成本调整单（按不同的单据状态）
     * @return Map<status,Set<id>>
     */
    public Map<String, Set<Long>> getStdCostAdjust() {
        // Groups the ids of standard cost adjustment bills with status A, B or C by status across
        // the calculation ranges. Ids of 0 are skipped, and a bill found through several ranges is
        // stored once because the values are sets. For example, bills 11 (A) and 12 (C) give
        // {A:[11], C:[12]}.
        Map<String, Set<Long>> statusBill = new HashMap<>();
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            Long periodId = range.getPeriodId();
            Long costAccountId = range.getCostAccountId();
            QFilter filter = new QFilter("period.id", "=", periodId);
            filter.and("costaccount.id", "=", costAccountId);
            filter.and("entryentity.calrange", "=", range.getCalRangeId());
            filter.and("createtype", "=", "WW-A5" /*标准成本调整单*/);
            filter.and("billstatus", "in", new String[]{"A", "B", "C"});
            DataSet data = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_stdcostdiffbill",
                    "id,billstatus", filter.toArray(), null);
            for (Row row : data) {
                long id = row.getLong("id");
                String billStatus = row.getString("billstatus");
                if (id != 0) {
                    statusBill.putIfAbsent(billStatus, new HashSet<>());
                    Set<Long> stdIds = statusBill.get(billStatus);
                    stdIds.add(id);
                }
            }
        }
        return statusBill;
    }

    /**
     * Eager counterpart of createCostAdjustBizDataInput with the same filters, except that the
     * calculation range is not constrained. Materials are merged into one IN list and the results
     * are unioned into one data set. It does not touch costAdjustRecordIdSet and returns null when
     * there are no ranges.
     */
    public DataSet createCostAdjustBizDataSet() {
        DataSet finalDataSet = null;
        List<DataSet> finalDataSets = new ArrayList<DataSet>(16);
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            Long periodId = range.getPeriodId();
            Long costAccountId = range.getCostAccountId();
            QFilter filter = null;
            if (holder.isNeedCalculatedLater()) {
                filter = new QFilter("period.id", ">=", periodId);
            } else {
                filter = new QFilter("period.id", "=", periodId);
            }
            filter.and("costaccount.id", "=", costAccountId);
            filter.and("createtype", "not in", ADJUSTBILL_CREATETYPE);
            filter.and("difftype", "=", "B");//差异类型为B
            //是否更新金额
            filter.and("isupdatecost", "=", Boolean.TRUE);
            if (range.isAllMaterial()) {
                DataSet data = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costadjust_subentity", getCostAdjustBizField(), filter.toArray(), null);
                if (finalDataSet == null) {
                    finalDataSet = data;
                } else {
                    finalDataSets.add(data);
                }
            } else {
                Set<Object> matIds = new HashSet<Object>(128);
                for (Set<Object> materialIds : range.getMaterialSetList()) {
                    matIds.addAll(materialIds);
                }
                QFilter mFilter = filter.copy();
                mFilter.and("entryentity.material.id", "in", matIds);
                DataSet data = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costadjust_subentity", getCostAdjustBizField(), mFilter.toArray(), null);
                if (finalDataSet == null) {
                    finalDataSet = data;
                } else {
                    finalDataSets.add(data);
                }
            }
        }
        if (finalDataSet != null && finalDataSets.isEmpty() == false) {
            finalDataSet = finalDataSet.union(finalDataSets.toArray(new DataSet[0]));

        }
        return finalDataSet;
    }

    /**
     * Builds cost-record inputs per calculation range. The date window runs from the range's start
     * to end date, or is open-ended from the start date in later-calculation mode. Only audited,
     * non-opening, non-split records with forwarding inventory schemes and types are kept. When
     * billNoFilterStr is given, it is parsed with QFilter.of and limited to weighted-average and
     * specified-price account types, and the rows carry only the entry id plus a constant
     * uncaluteentryname column.
     */
    public Input[] createCostRecordBizDataInput(String billNoFilterStr) {
        // Evaluated once for all ranges; it is true only when the parameter is on for every
        // range's organization.
        Boolean ignoreSameCostDomain = shouldIgnoreSameCostDomain();
        ArrayList<Input> inputList = new ArrayList<Input>();
        Algo algo = Algo.create(ALGOKEY);
        Set<String> accounttypeSet = new HashSet<String>(16);
        accounttypeSet.add(AccountTypeEnum.WEIGHTAVG.getValue());
        accounttypeSet.add(AccountTypeEnum.SPPRICE.getValue());
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            QFilter filter = null;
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
            filter.and("isinitbill", "=", false);//非期初成本记录
            filter.and("issplitcreate", "=", Boolean.FALSE);//过滤拆分单
            filter.and("invscheme", "in", calInvSchemeIds);
            filter.and("entry.invtype", "in", calInvTypeIds);
            //忽略同成本域时排除直接调拨单
            if(ignoreSameCostDomain){
                // The two conditions are ANDed separately, so a row is kept only when its entity
                // is not im_transdirbill and its transtype is not A.
                // createCostRecordFromTranDirBizDataInput loads the rows that meet both
                // conditions.
                filter.and("bizentityobject", "!=", "im_transdirbill");
                filter.and("transtype","!=","A");
            }
            //排除不更新期初的业务类型
            if(notUpdateBalBizTypeIds != null && !notUpdateBalBizTypeIds.isEmpty())
            {
                filter.and("biztype", "not in", notUpdateBalBizTypeIds);
            }
            //筛选单据状态:已审核
            QFilter billStatusf = new QFilter("billstatus", "=", "C");
            filter.and(billStatusf);

            //按单据筛选条件过滤，只取指定计价方式的分录
            if (StringUtils.isNotEmpty(billNoFilterStr)) {
                QFilter billNoFilter = QFilter.of(billNoFilterStr);
                accounttypeSet.add(AccountTypeEnum.WEIGHTAVG.getValue());
                accounttypeSet.add(AccountTypeEnum.SPPRICE.getValue());
                billNoFilter.and("entry.accounttype", "in", accounttypeSet);
                filter.and(billNoFilter);
            }
            if (range.isAllMaterial()) {
                if (StringUtils.isNotEmpty(billNoFilterStr)) {
                    RowMeta unCalubizDataMeta = ORM.create().createRowMeta("cal_costrecord_subentity", getUnCaluCostRecordBizField());
                    unCalubizDataMeta.getField("uncaluteentryname").setDataType(DataType.StringType);

                    inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity", getUnCaluCostRecordBizField(), filter.toArray(), unCalubizDataMeta));
                }else{
                    inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity", getCostRecordBizField(), filter.toArray(), bizDataMeta));

                }
            } else {
                for (Set<Object> materialIds : range.getMaterialSetList()) {
                    Set<Object> matIds = new HashSet<Object>(128);
                    matIds.addAll(materialIds);
                    QFilter mFilter = filter.copy();
                    mFilter.and("entry.material.id", "in", matIds);
                    if (StringUtils.isNotEmpty(billNoFilterStr)) {
                        RowMeta unCalubizDataMeta = ORM.create().createRowMeta("cal_costrecord_subentity", getUnCaluCostRecordBizField());
                        unCalubizDataMeta.getField("uncaluteentryname").setDataType(DataType.StringType);
                        inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity", getUnCaluCostRecordBizField(), mFilter.toArray(), unCalubizDataMeta));
                    } else {
                        inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity", getCostRecordBizField(), mFilter.toArray(), bizDataMeta));
                    }
                }
            }
        }
        // An empty data set typed by bizDataMeta is always appended, even when other inputs exist,
        // so the array is never empty.
        DataSet emptySet = algo.createDataSet(new ArrayList<Row>(), bizDataMeta);
        inputList.add(new DataSetInput(emptySet, bizDataMeta));
        return inputList.toArray(new Input[inputList.size()]);
    }

    /**
     * Reads cost records from a parquet file, typed with bizDataMeta, when param has a remote
     * path. Otherwise it returns one empty data set of that layout.
     */
    public Input[] createCostRecordBizDataInputByFile(){
        ArrayList<Input> inputList = new ArrayList<Input>();
        if(param.getCostRcrdRepath() != null && !param.getCostRcrdRepath().isEmpty()){
            inputList.add(new ParquetFileInput(param.getCostRcrdRepath(), param.getCostRcrdLocpath(), bizDataMeta));
        }
        if(inputList.isEmpty()){
            Algo algo = Algo.create(ALGOKEY);
            DataSet emptySet = algo.createDataSet(new ArrayList<Row>(), bizDataMeta);
            inputList.add(new DataSetInput(emptySet, bizDataMeta));
        }
        return inputList.toArray(new Input[inputList.size()]);
    }

    /**
     * 加载直接调拨单的成本记录，带成本域信息
     * @param billNoFilterStr 单据筛选条件
     * @return 返回带成本域信息的直接调拨单成本记录
     */
    public Input[] createCostRecordFromTranDirBizDataInput(String billNoFilterStr){
        // Mirrors createCostRecordBizDataInput but keeps only direct transfer records (entity
        // im_transdirbill with transtype A). It adds the cost domain key as costdomainid, typed by
        // bizDataMetaForTranDir. With a bill filter it still returns the narrow entry-id layout.
        // An empty input with the transfer layout is always appended.
        ArrayList<Input> inputList = new ArrayList<Input>();
        Algo algo = Algo.create(ALGOKEY);
        Set<String> accounttypeSet = new HashSet<String>(16);
        accounttypeSet.add(AccountTypeEnum.WEIGHTAVG.getValue());
        accounttypeSet.add(AccountTypeEnum.SPPRICE.getValue());
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            QFilter filter = null;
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
            filter.and("isinitbill", "=", false);//非期初成本记录
            filter.and("issplitcreate", "=", Boolean.FALSE);//过滤拆分单
            filter.and("invscheme", "in", calInvSchemeIds);
            filter.and("entry.invtype", "in", calInvTypeIds);
            //只取直接调拨单
            filter.and("bizentityobject", "=", "im_transdirbill");
            filter.and("transtype","=","A");
            //排除不更新期初的业务类型
            if(notUpdateBalBizTypeIds != null && !notUpdateBalBizTypeIds.isEmpty())
            {
                filter.and("biztype", "not in", notUpdateBalBizTypeIds);
            }
            //筛选单据状态:已审核
            QFilter billStatusf = new QFilter("billstatus", "=", "C");
            filter.and(billStatusf);

            //按单据筛选条件过滤，只取指定计价方式的分录
            if (StringUtils.isNotEmpty(billNoFilterStr)) {
                QFilter billNoFilter = QFilter.of(billNoFilterStr);
                accounttypeSet.add(AccountTypeEnum.WEIGHTAVG.getValue());
                accounttypeSet.add(AccountTypeEnum.SPPRICE.getValue());
                billNoFilter.and("entry.accounttype", "in", accounttypeSet);
                filter.and(billNoFilter);
            }
            if (range.isAllMaterial()) {
                if (StringUtils.isNotEmpty(billNoFilterStr)) {
                    RowMeta unCalubizDataMeta = ORM.create().createRowMeta("cal_costrecord_subentity", getUnCaluCostRecordBizField());
                    unCalubizDataMeta.getField("uncaluteentryname").setDataType(DataType.StringType);

                    inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity", getUnCaluCostRecordBizField(), filter.toArray(), unCalubizDataMeta));
                }else{
                    inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity", getCostRecordBizField()+",entry.costdomainkey as costdomainid", filter.toArray(), bizDataMetaForTranDir));
                }
            } else {
                for (Set<Object> materialIds : range.getMaterialSetList()) {
                    Set<Object> matIds = new HashSet<Object>(128);
                    matIds.addAll(materialIds);
                    QFilter mFilter = filter.copy();
                    mFilter.and("entry.material.id", "in", matIds);
                    if (StringUtils.isNotEmpty(billNoFilterStr)) {
                        RowMeta unCalubizDataMeta = ORM.create().createRowMeta("cal_costrecord_subentity", getUnCaluCostRecordBizField());
                        unCalubizDataMeta.getField("uncaluteentryname").setDataType(DataType.StringType);
                        inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity", getUnCaluCostRecordBizField(), mFilter.toArray(), unCalubizDataMeta));
                    } else {
                        inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity", getCostRecordBizField()+",entry.costdomainkey as costdomainid", mFilter.toArray(), bizDataMetaForTranDir));
                    }
                }
            }
        }
        DataSet emptySet = algo.createDataSet(new ArrayList<Row>(), bizDataMetaForTranDir);
        inputList.add(new DataSetInput(emptySet, bizDataMetaForTranDir));
        return inputList.toArray(new Input[inputList.size()]);
    }

    /**
     * @param billNoFilterStr 单据筛选Json
     */
    public Input[] createTradirData(String billNoFilterStr) {
        // Reads per-element quantities and cost domains of audited direct transfer records without
        // vouchers in the range's date window, with no calculation-range or inventory filter. The
        // expression id%8 places each record head in one of eight buckets (for example, head id 17
        // gives mod 1), and that column is retyped to Long. The trailing empty input uses the same
        // meta.
        ArrayList<Input> inputList = new ArrayList<Input>();
        Algo algo = Algo.create(ALGOKEY);
        Set<String> accounttypeSet = new HashSet<String>(16);
        accounttypeSet.add(AccountTypeEnum.WEIGHTAVG.getValue());
        accounttypeSet.add(AccountTypeEnum.SPPRICE.getValue());
        String selectFileds = "id as headid,id%8 as mod,entry.id as entryid,entry.baseqty as baseqty," +
                "entry.subentrycostelement.costsubelement as elementid,entry.costdomainkey as costdomainid";
        RowMeta tradirDatabizDataMeta = ORM.create().
                createRowMeta("cal_costrecord_subentity",selectFileds);
        tradirDatabizDataMeta.getField("mod").setDataType(DataType.LongType);
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            QFilter filter = null;
            if (holder.isNeedCalculatedLater()) {
                filter = new QFilter("period.id", ">=", range.getPeriodId());
                filter.and("bookdate", ">=", range.getStartDate());
            } else {
                filter = new QFilter("period.id", "=", range.getPeriodId());
                filter.and("bookdate", ">=", range.getStartDate());
                filter.and("bookdate", "<=", range.getEndDate());
            }
            filter.and("costaccount.id", "=", range.getCostAccountId());
            //只取直接调拨单
            filter.and("bizentityobject", "=", "im_transdirbill");
            filter.and("transtype","=","A");
            //未生成凭证
            filter.and("isvoucher","=",false);
            //筛选单据状态:已审核
            QFilter billStatusf = new QFilter("billstatus", "=", "C");
            filter.and(billStatusf);
            if (StringUtils.isNotEmpty(billNoFilterStr)) {
                QFilter billNoFilter = QFilter.of(billNoFilterStr);
                accounttypeSet.add(AccountTypeEnum.WEIGHTAVG.getValue());
                accounttypeSet.add(AccountTypeEnum.SPPRICE.getValue());
                billNoFilter.and("entry.accounttype", "in", accounttypeSet);
                filter.and(billNoFilter);
            }
            if (range.isAllMaterial()) {
                inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity",
                        selectFileds, filter.toArray(), tradirDatabizDataMeta));
            } else {
                for (Set<Object> materialIds : range.getMaterialSetList()) {
                    Set<Object> matIds = new HashSet<Object>(128);
                    matIds.addAll(materialIds);
                    QFilter mFilter = filter.copy();
                    mFilter.and("entry.material.id", "in", matIds);
                    inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity",
                            selectFileds, mFilter.toArray(), tradirDatabizDataMeta));
                }
            }
        }
        DataSet emptySet = algo.createDataSet(new ArrayList<Row>(), tradirDatabizDataMeta);
        inputList.add(new DataSetInput(emptySet, tradirDatabizDataMeta));
        return inputList.toArray(new Input[inputList.size()]);
    }

    /**
     * Eager, unioned counterpart of createCostRecordBizDataInput without the bill status, bill
     * filter or same-cost-domain conditions. The materials of a range are merged into one IN list.
     * Returns null when there are no ranges.
     */
    public DataSet createCostRecordBizDataSet() {
        DataSet finalDataSet = null;
        List<DataSet> finalDataSets = new ArrayList<DataSet>(16);
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            QFilter filter = null;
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
            filter.and("isinitbill", "=", false);//非期初成本记录
            filter.and("issplitcreate", "=", Boolean.FALSE);//过滤拆分单
            filter.and("invscheme", "in", calInvSchemeIds);
            filter.and("entry.invtype", "in", calInvTypeIds);
            //排除不更新期初的业务类型
            if(notUpdateBalBizTypeIds != null && !notUpdateBalBizTypeIds.isEmpty())
            {
                filter.and("biztype", "not in", notUpdateBalBizTypeIds);
            }
            if (range.isAllMaterial()) {
                DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costrecord_subentity", getCostRecordBizField(), filter.toArray(), null);
                if (finalDataSet == null) {
                    finalDataSet = dataSet;
                } else {
                    finalDataSets.add(dataSet);
                }
            } else {
                Set<Object> matIds = new HashSet<Object>(128);
                for (Set<Object> materialIds : range.getMaterialSetList()) {
                    matIds.addAll(materialIds);
                }
                QFilter mFilter = filter.copy();
                mFilter.and("entry.material.id", "in", matIds);
                DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costrecord_subentity", getCostRecordBizField(), mFilter.toArray(), null);
                if (finalDataSet == null) {
                    finalDataSet = dataSet;
                } else {
                    finalDataSets.add(dataSet);
                }
            }
        }
        if (finalDataSet != null && finalDataSets.isEmpty() == false) {
            finalDataSet = finalDataSet.union(finalDataSets.toArray(new DataSet[0]));

        }
        return finalDataSet;
    }

    /**
     * Loads split-generated cost records per merged range within the date window, limited to
     * write-off status A or B and audited bills. Only bookdate bounds the rows; there is no period
     * filter. The range filter is extended in place because each range yields exactly one input.
     */
    public Input[] createAllSplitData() {
        ArrayList<Input> inputList = new ArrayList<Input>();
        RowMeta bizDataMeta = getSplitCostRecordDataRowMeta();
        for (CalOutDataRangeHolder.CalOutRange range : holder.getMergeRangeListNoRangeId()) {
            QFilter filter = new QFilter("costaccount.id", "=", range.getCostAccountId());
            if (holder.isNeedCalculatedLater()) {
                filter.and("bookdate", ">=", range.getStartDate());
            } else {
                filter.and("bookdate", ">=", range.getStartDate());
                filter.and("bookdate", "<=", range.getEndDate());
            }
            filter.and("isinitbill", "=", Boolean.FALSE);//非期初成本记录
            filter.and("issplitcreate", "=", Boolean.TRUE);//只取拆分生成的单据
            filter.and("writeoffstatus", "in", new String[]{"A", "B"});
            //筛选单据状态:已审核
            QFilter billStatusf = new QFilter("billstatus", "=", "C");
            filter.and(billStatusf);

            if (range.isAllMaterial()) {
                inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity", getSplitCostRecordField(), filter.toArray(), bizDataMeta));
            } else {
                Set<Object> matIds = new HashSet<Object>(128);
                for (Set<Object> materialIds : range.getMaterialSetList()) {
                    matIds.addAll(materialIds);
                }
                filter.and("entry.material.id", "in", matIds);
                inputList.add(new OrmInput(ALGOKEY, "cal_costrecord_subentity", getSplitCostRecordField(), filter.toArray(), bizDataMeta));
            }
        }
        putEmptyInput(inputList, bizDataMeta);
        return inputList.toArray(new Input[inputList.size()]);
    }

    /**
     * Parquet counterpart of createAllSplitData using the split record paths in param. It falls
     * back to an empty data set of the split layout.
     */
    public Input[] createAllSplitDataInputByDataFile() {
        ArrayList<Input> inputList = new ArrayList<Input>();
        RowMeta bizDataMeta = getSplitCostRecordDataRowMeta();
        if(param.getCostSubRcrdRepath() != null && !param.getCostSubRcrdRepath().isEmpty()){
            inputList.add(new ParquetFileInput(param.getCostSubRcrdRepath(), param.getCostSubRcrdLocpath(), bizDataMeta));
        }
        if(inputList.isEmpty()){
            Algo algo = Algo.create(ALGOKEY);
            DataSet emptySet = algo.createDataSet(new ArrayList<Row>(), bizDataMeta);
            inputList.add(new DataSetInput(emptySet, bizDataMeta));
        }
        return inputList.toArray(new Input[inputList.size()]);
    }

    /**
     * 获取分组记录关联的成本记录
     */
    public Input[] createAllGroupData() {
        // Collects cost-record entry ids from the group data and loads those cost records in
        // batches. Each batch filter combines the entry ids, their cost accounts, and bookdate up
        // to the latest period end date among the batch's group rows. Under the new group model,
        // bookdate must also be on or after the earliest group bookdate. The non-business branch
        // depends on groupRecordIdSet having been loaded earlier.
        Date maxDate = null;
        Date minDate = null;
        Set<Long> costAccountIds = new HashSet<Long>(16);
        List<Input> costRecordList = new ArrayList<Input>(16);
        Set<Long> tempGIds = new HashSet<Long>(16);
        DataSet entryIdSet = null;
        if(isBizGroup){
            // Renames the business group columns to the entryentity paths the
            // cal_account_grouprecord branch returns, so the row loop below reads one set of
            // names.
            String selectField = "costrecordentryid as entryentity.costrecordentryid," +
                    "costaccount as entryentity.costaccount," +
                    "bookdate as entryentity.bookdate," +
                    "period as entryentity.period," +
                    "periodenddate as entryentity.period.enddate";
             entryIdSet =  getBizGroupDS();
            entryIdSet = entryIdSet.select(selectField);
        } else {
            List<Input> accountGroupRecordList = new ArrayList<>(16);
            //按分组记录ID分批查询分组分录
            for (Long gId : groupRecordIdSet) {
                // Adding before checking gives batches of exactly SPLIT_ID_SIZE ids, plus a final
                // remainder batch added after the loop.
                tempGIds.add(gId);
                if (tempGIds.size() >= SPLIT_ID_SIZE) {
                    Input tempInput = new OrmInput(ALGOKEY, "cal_account_grouprecord",
                            "entryentity.costrecordentryid,entryentity.costaccount,entryentity.bookdate,entryentity.period,entryentity.period.enddate", new QFilter("id", "in", tempGIds).toArray());
                    accountGroupRecordList.add(tempInput);
                    tempGIds = new HashSet<Long>(SPLIT_ID_SIZE);
                }

            }
            Input tempInput = new OrmInput(ALGOKEY, "cal_account_grouprecord",
                    "entryentity.costrecordentryid,entryentity.costaccount,entryentity.bookdate,entryentity.period,entryentity.period.enddate", new QFilter("id", "in", tempGIds).toArray());
            accountGroupRecordList.add(tempInput);

            // The group entry queries are combined into one algo data set that the loop below
            // drains row by row.
            entryIdSet = Algo.create(this.getClass().getName()).createDataSet(accountGroupRecordList.toArray(new OrmInput[0]));
        }
        //获取所有的成本记录
        String sels = getSplitCostRecordField();
        String addPriceField = getAddPriceField();
        // The optional price column carries its own trailing comma, for example "f as
        // addpricefield," + "costaccount,...". The select list therefore stays valid whether or
        // not the column is configured.
        sels = addPriceField + sels;
        RowMeta allGroupMeta = getAllGroupDataRowMeta(sels);
        // The set is reset so it can collect cost-record entry ids instead of group ids.
        tempGIds = new HashSet<Long>(16);

        while (entryIdSet.hasNext()) {
            Row row = entryIdSet.next();
            Long costrecordentryid = row.getLong("entryentity.costrecordentryid");
            Date endDate = row.getDate("entryentity.period.enddate");
            Date bookDate = row.getDate("entryentity.bookdate");

            Long  costaccountid = row.getLong("entryentity.costaccount");
            costAccountIds.add(costaccountid);
            tempGIds.add(costrecordentryid);
            // Dates are tracked per batch: maxDate becomes the latest period end date and minDate
            // the earliest bookdate, and null dates are ignored.
            if (endDate != null){
                if(maxDate == null || maxDate.compareTo(endDate) < 0) {
                    maxDate = endDate;
                }
            }
            if (bookDate != null){
                if (minDate == null||minDate.after(bookDate)){
                    minDate = bookDate;
                }
            }

            // Once a batch holds SPLIT_ID_SIZE entry ids, it is emitted and the ids, accounts and
            // both dates reset, so each batch's bounds come only from its own rows. For example,
            // end dates E1 and a later E2 with bookdates B1 and an earlier B0 give bookdate <= E2
            // and, under the new model, >= B0.
            if (tempGIds.size() >= SPLIT_ID_SIZE) {
                QFilter filter = new QFilter("entry.id", "in",  tempGIds);
                filter = filter.and("issplitcreate", "=", Boolean.FALSE);
                filter = filter.and("costaccount", "in", costAccountIds);
                //账期范围内
                filter = filter.and("bookdate", "<=", maxDate);
                if (isNewGroup) {
                    filter = filter.and("bookdate", ">=", minDate);
                }
                Input crInput = new OrmInput(ALGOKEY, "cal_costrecord_subentity", sels, filter.toArray(), allGroupMeta);
                costRecordList.add(crInput);
                tempGIds = new HashSet<Long>(SPLIT_ID_SIZE);
                costAccountIds = new HashSet<Long>(16);
                maxDate = null;
                minDate = null;
            }
        }
        // The remainder batch is always emitted. The issplitcreate false condition keeps only
        // records that were not produced by splitting.
        QFilter filter = new QFilter("entry.id", "in",  tempGIds);
        filter = filter.and("issplitcreate", "=", Boolean.FALSE);
        filter = filter.and("costaccount", "in", costAccountIds);
        //账期范围内
        filter = filter.and("bookdate", "<=", maxDate);
        if (isNewGroup) {
            filter = filter.and("bookdate", ">=", minDate);
        }
        Input crInput = new OrmInput(ALGOKEY, "cal_costrecord_subentity", sels, filter.toArray(), allGroupMeta);
        costRecordList.add(crInput);
        return costRecordList.toArray(new OrmInput[0]);
    }

    /**
     * 分组成本记录的行元数据
     * @param sels 查询字段
     */
    private RowMeta getAllGroupDataRowMeta(String sels) {
        // Types the literal and aliased columns of the split select list, including
        // issubbillinvoiceverify, for the group cost-record inputs. The added price column keeps
        // the type derived from its field.
        RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord_subentity", sels);
        rowMeta.getField("ordercol").setDataType(DataType.StringType);
        rowMeta.getField("calrangeid").setDataType(DataType.LongType);
        rowMeta.getField("costrecordentryid").setDataType(DataType.LongType);
        rowMeta.getField("bizentityobject").setDataType(DataType.StringType);
        rowMeta.getField("incostadjustentryid").setDataType(DataType.LongType);
        rowMeta.getField("issubbillinvoiceverify").setDataType(DataType.BooleanType);
        rowMeta.getField("costpricesourcetype").setDataType(DataType.StringType);
        return rowMeta;
    }

    /**
     * 拆分单成本记录的行元数据
     */
    private RowMeta getSplitCostRecordDataRowMeta() {
        // Used by both createAllSplitData and its parquet counterpart, so both produce the same
        // types. The amount and quantity columns are forced to BigDecimal.
        RowMeta bizDataMeta = ORM.create().createRowMeta("cal_costrecord_subentity",
                getSplitCostRecordField());
        bizDataMeta.getField("calrangeid").setDataType(DataType.LongType);
        bizDataMeta.getField("ordercol").setDataType(DataType.StringType);
        bizDataMeta.getField("costrecordentryid").setDataType(DataType.LongType);
        bizDataMeta.getField("bizentityobject").setDataType(DataType.StringType);
        bizDataMeta.getField("incostadjustentryid").setDataType(DataType.LongType);
        bizDataMeta.getField("issubbillinvoiceverify").setDataType(DataType.BooleanType);
        bizDataMeta.getField("costpricesourcetype").setDataType(DataType.StringType);
        bizDataMeta.getField("baseqty").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("actualcost").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("materialcost").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("fee").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("processcost").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("manufacturecost").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("resource").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("cost").setDataType(DataType.BigDecimalType);
        return bizDataMeta;
    }

    public Input createCostRecordChildDataInput() {
        // Maps adjusted cost-record entries to their ancestor entries. With an empty
        // costAdjustRecordIdSet the filter is the always-false 1 != 1, so no rows come back.
        // Otherwise entries in the set and in the holder's cost accounts are read. Only audited
        // records are kept in either case.
        QFilter q = new QFilter("1", "!=", 1);
        if (costAdjustRecordIdSet.isEmpty() == false) {
            //被调整的成本记录
            q = new QFilter("entry.id", "in", costAdjustRecordIdSet);
            q.and("costaccount", "in", holder.getCostAccountSet());
        }
        //筛选单据状态:已审核
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        q.and(billStatusf);
        DataSet recordDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costrecord", "entry.ancestorentryid as ancestorentryid,entry.id as entryid", q.toArray(), null);
        return new DataSetInput(recordDataSet);
    }

    public Input[] createRecentCostDataInput() {
        // Loads recent costs once per cost account, restricted to one fixed cost sub-element id,
        // and merges the range's materials when it is not all-material. An empty typed input is
        // always appended.
        ArrayList<Input> inputList = new ArrayList<Input>();
        Algo algo = Algo.create(ALGOKEY);
        String selectFields = "id as recentcostid,costaccount,material,calrange as calrangeid," +
                fieldHelper.getAllCalFields("cal_recentcost");
        RowMeta recentCostDataMeta = ORM.create().createRowMeta("cal_recentcost", selectFields);
        Set<Long> queryedCostAccountIds = new HashSet<Long>(16);
        for (CalOutDataRangeHolder.CalOutRange range : holder.getMergeRangeListNoRangeId()) {
            if (queryedCostAccountIds.contains(range.getCostAccountId())) {
                continue;
            }
            queryedCostAccountIds.add(range.getCostAccountId());
            QFilter filter = new QFilter("costaccount.id", "=", range.getCostAccountId());
            filter.and("costsubelement.id", "=", Long.valueOf(773175233367685120L));
            if (range.isAllMaterial()) {
                inputList.add(new OrmInput(ALGOKEY, "cal_recentcost", selectFields, filter.toArray(), recentCostDataMeta));
            } else {
                Set<Object> matIds = new HashSet<>();
                for (Set<Object> materialIds : range.getMaterialSetList()) {
                    matIds.addAll(materialIds);
                }
                filter.and("material.id", "in", matIds);
                inputList.add(new OrmInput(ALGOKEY, "cal_recentcost", selectFields, filter.toArray(), recentCostDataMeta));
            }
        }
        DataSet emptySet = algo.createDataSet(new ArrayList<Row>(), recentCostDataMeta);
        inputList.add(new DataSetInput(emptySet, recentCostDataMeta));
        return inputList.toArray(new Input[inputList.size()]);
    }

    private void putEmptyInput(ArrayList<Input> inputList, RowMeta bizDataMeta) {
        // Adds an empty data set with the given layout only when nothing else was added, so the
        // returned array always holds at least one input that carries a schema.
        if (inputList.isEmpty()) {
            Algo algo = Algo.create(ALGOKEY);
            DataSet emptySet = algo.createDataSet(new ArrayList<Row>(), bizDataMeta);
            inputList.add(new DataSetInput(emptySet, bizDataMeta));
        }
    }

    /**
     * 期初余额数据的行元数据
     */
    private RowMeta getBizBalDataRowMeta(Long periodId, Integer period) {
        // Builds the opening balance layout from the same select string getBalanceBizField
        // returns. It then fixes the types of literal columns such as '0' as invzerocost, 0L as
        // bizbillid and '1' as iscalculated, so balance rows match cost-record rows.
        RowMeta bizDataMeta = ORM.create().
                createRowMeta(CalBalanceModelHelper.getBalanceEntityName(true), getBalanceBizField(periodId, period));
        bizDataMeta.getField("billno").setDataType(DataType.StringType);
        bizDataMeta.getField("invzerocost").setDataType(DataType.BooleanType);
        bizDataMeta.getField("rowtype").setDataType(DataType.StringType);
        bizDataMeta.getField("createtype").setDataType(DataType.StringType);
        bizDataMeta.getField("costaccounttype").setDataType(DataType.LongType);
        bizDataMeta.getField("priceprecision").setDataType(DataType.IntegerType);
        bizDataMeta.getField("ordercol").setDataType(DataType.StringType);
        bizDataMeta.getField("calrangeid").setDataType(DataType.LongType);
        bizDataMeta.getField("costrecordentryid").setDataType(DataType.LongType);
        bizDataMeta.getField("bizbillid").setDataType(DataType.LongType);
        bizDataMeta.getField("biztypeid").setDataType(DataType.LongType);
        bizDataMeta.getField("bizbillentryid").setDataType(DataType.LongType);
        bizDataMeta.getField("calentryid").setDataType(DataType.LongType);
        bizDataMeta.getField("queuetype").setDataType(DataType.StringType);
        bizDataMeta.getField("iscalculated").setDataType(DataType.BooleanType);
        bizDataMeta.getField("isvoucher").setDataType(DataType.BooleanType);
        bizDataMeta.getField("isfivoucher").setDataType(DataType.BooleanType);
        bizDataMeta.getField("isrework").setDataType(DataType.BooleanType);
        bizDataMeta.getField("calparamstr").setDataType(DataType.StringType);
        bizDataMeta.getField("intersettleprice").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("localsettleamount").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("ispresent").setDataType(DataType.BooleanType);
        bizDataMeta.getField("billstatus").setDataType(DataType.StringType);
        bizDataMeta.getField("periodid").setDataType(DataType.LongType);
        bizDataMeta.getField("materialcost").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("fee").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("processcost").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("manufacturecost").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("resource").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("calbilltype").setDataType(DataType.StringType);
        bizDataMeta.getField("billnumber").setDataType(DataType.StringType);
        bizDataMeta.getField("billtypenum").setDataType(DataType.StringType);
        bizDataMeta.getField("billtypename").setDataType(DataType.StringType);
        bizDataMeta.getField("signnum").setDataType(DataType.IntegerType);
        bizDataMeta.getField("baseqty").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("actualcost").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("entryseq").setDataType(DataType.IntegerType);
        bizDataMeta.getField("entrystatus").setDataType(DataType.StringType);
        //成本金额
        bizDataMeta.getField("cost").setDataType(DataType.BigDecimalType);
        bizDataMeta.getField("designatedcost").setDataType(DataType.BooleanType);
        bizDataMeta.getField("costpricesource").setDataType(DataType.StringType);
        bizDataMeta.getField("invbillnum").setDataType(DataType.StringType);
        bizDataMeta.getField("bizentityobject").setDataType(DataType.StringType);
        bizDataMeta.getField("incostadjustentryid").setDataType(DataType.LongType);
        bizDataMeta.getField("issubbillinvoiceverify").setDataType(DataType.BooleanType);
        bizDataMeta.getField("accounttype").setDataType(DataType.StringType);
        bizDataMeta.getField("invzerocost").setDataType(DataType.BooleanType);
        bizDataMeta.getField("costpricesourcetype").setDataType(DataType.StringType);

        //是否可参与计算
        bizDataMeta.getField("enablejoincalute").setDataType(DataType.BooleanType);

        return bizDataMeta;
    }

    /**
     * 期初余额的查询字段
     * @param periodId
     * @param period
     * @return
     */
    private String getBalanceBizField(Long periodId, Integer period) {
        // Select list that makes balance rows look like cost records: real quantity, cost, unit
        // and dimension columns plus literal fillers, rowtype '0', billstatus 'A' and the
        // localized bill type name. periodId is concatenated as a constant, so 42 gives "42 as
        // periodid". The new model takes dimensions from CalBalanceModelHelper and cost from
        // actualcost_bal. The old model reads material and calculation fields from cal_balance and
        // cost from the sub-entry.
        String billTypeName = ResManager.loadKDString("期初余额", "DataInputFactory_0", "fi-calx-algox",
                new Object[]{});
        String balanceFileds = "";

        if (CalBalanceModelHelper.isNewBalance()) {
            String dimFields = CalBalanceModelHelper.getDimFields(false);
            balanceFileds = " id as id,'0' as invzerocost,'' as billno,id as entryid,'0' as isrework,'' as calparamstr,0 as intersettleprice, 0 as localsettleamount,"
                    + dimFields
                    + ",costaccount.name as costaccountname,costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy,costaccount.costtype as costtype,costaccount.booktype as costaccounttype,'' as calbilltype,periodid.begindate as bizdate,periodid.begindate as auditdate,'' as billnumber,'' as billtypenum,'" + billTypeName + "' as billtypename,0L as bizbillid,0L as biztypeid,0L as bizbillentryid,0L as calentryid,calorg," +
                    "'0' as rowtype,0 as queuetype,0 as signnum,'1' as iscalculated,'0' as issubbillinvoiceverify,"
                    + periodId + " as periodid,"
                    + "baseqty_bal as baseqty,"
                    + "costaccount.calpolicy.currency as localcurrency,"
                    + "costaccount.calpolicy.currency.amtprecision as amtprecision,"
                    + "costaccount.calpolicy.currency.priceprecision as priceprecision,"
                    + "'0' as isvoucher,"
                    + "'0' as isfivoucher,"
                    + "'0' as ispresent,"
                    + "'A' as billstatus,"
                    + "' ' as createtype,"
                    + "actualcost_bal as actualcost,"
                    + "0 as materialcost,"
                    + "0 as fee,"
                    + "0 as processcost,"
                    + "0 as manufacturecost,"
                    + "0 as resource,"
                    + "0 as entryseq,"
                    + "0L as calrangeid,"
                    + "baseunit as baseunit,"
                    + "baseunit.precision as qtyprecision,"
                    + "'0' as ordercol,"
                    + "0L as costrecordentryid,"
                    + "'' as bizentityobject,"
                    + "0L as incostadjustentryid,"
                    + "'A' as accounttype,"
                    + "'0' as designatedcost,"
                    + "null as costpricesource,"
                    + "null as invbillnum,"
                    + "null as costpricesourcetype,"
                    + "'1' as enablejoincalute,"
                    + "'C' as entrystatus,"
                    + "costsubelement as elementid,"
                    + "actualcost_bal as cost";

        } else {
            //旧期初表结构
            balanceFileds = " id as id,'0' as invzerocost,'' as billno,id as entryid,'0' as isrework,'' as calparamstr,0 as intersettleprice, 0 as localsettleamount,costaccount,costaccount.name as costaccountname,costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy,costaccount.costtype as costtype,costaccount.booktype as costaccounttype,'' as calbilltype,periodid.begindate as bizdate,periodid.begindate as auditdate,'' as billnumber,'' as billtypenum,'" + billTypeName + "' as billtypename,0L as bizbillid,0L as biztypeid,0L as bizbillentryid,0L as calentryid," +
                    "material,"
                    + fieldHelper.getAllCalFields("cal_balance")
                    + ",'0' as rowtype,0 as queuetype,0 as signnum,'1' as iscalculated,'0' as issubbillinvoiceverify," +
                    periodId + " as periodid," +
                    "periodendqty as baseqty,costaccount.calpolicy.currency as localcurrency,costaccount.calpolicy.currency.amtprecision as amtprecision,costaccount.calpolicy.currency.priceprecision as priceprecision,'0' as isvoucher,'0' as isfivoucher,'0' as ispresent,'A' as billstatus,' ' as createtype," +
                    "periodendactualcost as actualcost,0 as materialcost,0 as fee,0 as processcost,0 as manufacturecost,0 as resource,0 as entryseq,0L as calrangeid,baseunit as baseunit,baseunit.precision as qtyprecision," +
                    "'0' as ordercol,0L as costrecordentryid,'' as bizentityobject,0L as incostadjustentryid,'A' as accounttype,'0' as designatedcost,null as costpricesource,null as invbillnum,null as costpricesourcetype,'1' as enablejoincalute," +
                    "'C' as entrystatus," +
                    "entryentity.costsubelement as elementid,entryentity.sub_periodendactualcost as cost";


        }
        return balanceFileds;
    }

    private String getFIFOBalField(Long periodId, Integer period) {
        // FIFO closing layers in the shared layout, tagged rowtype '3'. Closing quantity and cost
        // become baseqty and actualcost, the layer keeps its own bill number, dates, entry
        // sequence and calculation range, and periodId is concatenated as a constant.
        String billTypeName = ResManager.loadKDString("期初余额", "DataInputFactory_0", "fi-calx-algox",
                new Object[]{});
        String balanceFileds = " id as id,'0' as invzerocost,billno as billno,billentryid as entryid,'0' as isrework,'' as calparamstr,0 as intersettleprice, 0 as localsettleamount,costaccount,costaccount.name as costaccountname,costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy,costaccount.costtype as costtype,costaccount.booktype as costaccounttype,'' as calbilltype,bizdate as bizdate,auditdate as auditdate,billno as billnumber,'' as billtypenum,'" + billTypeName + "' as billtypename,0 as bizbillid,0L as biztypeid,0 as bizbillentryid,0 as calentryid," +
                "material," + fieldHelper.getAllCalFields("cal_balance_fifo")
                + ",'3' as rowtype,0 as queuetype,0 as signnum,'1' as iscalculated,'0' as issubbillinvoiceverify," +
                periodId + " as periodid," +
                "endqty as baseqty,currency as localcurrency,currency.amtprecision as amtprecision,currency.priceprecision as priceprecision,'0' as isvoucher,'0' as isfivoucher,'0' as ispresent,'A' as billstatus,' ' as createtype," +
                "endcost as actualcost,0 as materialcost,0 as fee,0 as processcost,0 as manufacturecost,0 as resource,entryseq as entryseq,calrange as calrangeid,baseunit as baseunit,baseunit.precision as qtyprecision," +
                "'0' as ordercol,0L as costrecordentryid,'' as bizentityobject,0L as incostadjustentryid,'A' as accounttype,'0' as designatedcost,null as costpricesource,null as invbillnum,null as costpricesourcetype,'1' as enablejoincalute," +
                "'C' as entrystatus," +
                "costsubelement as elementid,endcost as cost";
        return balanceFileds;
    }

    private String getFIFOPeriodBalField() {
        // Same as getFIFOBalField for period opening layers: rowtype '4', the period taken from
        // the row itself, and opening quantity and cost as baseqty and actualcost.
        String billTypeName = ResManager.loadKDString("期初余额", "DataInputFactory_0", "fi-calx-algox",
                new Object[]{});
        String balanceFileds = " id as id,'0' as invzerocost,billno as billno,billentryid as entryid,'0' as isrework,'' as calparamstr,0 as intersettleprice, 0 as localsettleamount,costaccount,costaccount.name as costaccountname,costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy,costaccount.costtype as costtype,costaccount.booktype as costaccounttype,'' as calbilltype,bizdate as bizdate,auditdate as auditdate,billno as billnumber,'' as billtypenum,'" + billTypeName + "' as billtypename,0 as bizbillid,0L as biztypeid,0 as bizbillentryid,0 as calentryid," +
                "material," + fieldHelper.getAllCalFields("cal_balance_fifo_period")
                + ",'4' as rowtype,0 as queuetype,0 as signnum,'1' as iscalculated,'0' as issubbillinvoiceverify," + "period as periodid," +
                "beginqty as baseqty,currency as localcurrency,currency.amtprecision as amtprecision,currency.priceprecision as priceprecision,'0' as isvoucher,'0' as isfivoucher,'0' as ispresent,'A' as billstatus,' ' as createtype," +
                "begincost as actualcost,0 as materialcost,0 as fee,0 as processcost,0 as manufacturecost,0 as resource,entryseq as entryseq,calrange as calrangeid,baseunit as baseunit,baseunit.precision as qtyprecision," +
                "'0' as ordercol,0L as costrecordentryid,'' as bizentityobject,0L as incostadjustentryid,'A' as accounttype,'0' as designatedcost,null as costpricesource,null as invbillnum,null as costpricesourcetype,'1' as enablejoincalute," +
                "'C' as entrystatus," +
                "costsubelement as elementid,begincost as cost";
        return balanceFileds;
    }

    private String getCostRecordBizField() {
        // The main cost-record select list, with rowtype '1'. ordercol comes from queue type and
        // signed quantity: queuetype '0' gives '1' when baseqty*signnum > 0 and '2' when it is <
        // 0; queuetype '1' with a positive product gives '2'; everything else, including a zero
        // product, gives '1'. For example, queuetype '1', baseqty 5 and signnum -1 give -5 and so
        // '1'.
        String balanceFileds = "id,"
                + "invscheme.zerocost as invzerocost,"
                + "billno,"
                + "entry.id as entryid,"
                + "entry.isrework as isrework,"
                + "entry.calparamstr as calparamstr,"
                + "entry.intersettleprice as intersettleprice, "
                + "entry.localsettleamount as localsettleamount,"
                + "costaccount,"
                + "costaccount.name as costaccountname,"
                + "costaccount.calsystem as calsystem,"
                + "costaccount.calpolicy as calpolicy,"
                + "costaccount.costtype as costtype,"
                + "costaccount.booktype as costaccounttype,"
                + "calbilltype,bookdate as bizdate,auditdate,"
                + "billno as billnumber,billtype.number as billtypenum,"
                + "billtype.name as billtypename,"
                + "id as bizbillid,"
                + "biztype as biztypeid,"
                + "entry.bizbillentryid as bizbillentryid,"
                + "entry.calentryid as calentryid,"
                + "entry.material as material,"
                + fieldHelper.getAllCalFields("cal_costrecord")
                + ",'1' as rowtype,entry.queuetype as queuetype,entry.signnum as signnum,entry.iscalculated as iscalculated,issubbillinvoiceverify,"
                + "period as periodid,"
                + "entry.baseqty as baseqty,"
                + "localcurrency,"
                + "localcurrency.amtprecision as amtprecision,"
                + "localcurrency.priceprecision as priceprecision,"
                + "isvoucher,"
                + "isfivoucher,"
                + "entry.ispresent as ispresent,"
                + "billstatus,"
                + "' ' as createtype,"
                + "entry.actualcost as actualcost,"
                + "entry.materialcost as materialcost,"
                + "entry.fee as fee,"
                + "entry.processcost as processcost,"
                + "entry.manufacturecost as manufacturecost,"
                + "entry.resource as resource,"
                + "entry.seq as entryseq,"
                + "0L as calrangeid,"
                + "entry.baseunit as baseunit,"
                + "entry.baseunit.precision as qtyprecision,"
                + "case when entry.queuetype = '0' and entry.baseqty*entry.signnum > 0 then '1' " +
                "when entry.queuetype = '0' and entry.baseqty*entry.signnum < 0 then '2' " +
                "when entry.queuetype = '1' and entry.baseqty*entry.signnum > 0 then '2' " +
                "else '1' end as ordercol,"
                + "0L as costrecordentryid,"
                + "bizentityobject,"
                + "0L as incostadjustentryid,"
                + "entry.accounttype as accounttype,"
                + "entry.designatedcost as designatedcost,"
                + "entry.costpricesource as costpricesource,"
                + "null as invbillnum,"
                + "null as costpricesourcetype,"
                + "'1' as enablejoincalute,"
                + "entry.entrystatus as entrystatus,"
                + "entry.subentrycostelement.costsubelement as elementid,"
                + "entry.subentrycostelement.sub_actualcost as cost";
        return balanceFileds;
    }

    protected String getSplitCostRecordField() {
        // Split-record select list with the same ordercol rule as getCostRecordBizField. It adds
        // ancestry (ancestorentryid, and fatherentryid as parentid), split and write-off flags,
        // inventory direction and currency conversion settings. It has no rowtype column.
        String splitfields = "costaccount,costaccount.booktype as costaccounttype,id,"
                + "invscheme.zerocost as invzerocost,"
                + "entry.id as entryid,"
                + "entry.isrework as isrework,"
                + "entry.intersettleprice as intersettleprice, "
                + "entry.localsettleamount as localsettleamount,"
                + "entry.calparamstr as calparamstr,"
                + "entry.calentryid as calentryid,"
                + "entry.ancestorentryid as ancestorentryid,"
                + "entry.fatherentryid as parentid,"
                + "period as periodid,isvoucher,issplitcreate,issplit,isinitbill,ischargeoff,ischargeoffed,writeofftype,auditdate," +
                "entry.material as material, "
                + fieldHelper.getAllCalFields("cal_costrecord_subentity")
                + ",entry.baseqty as baseqty,"
                + "entry.queuetype as queuetype,"
                + "entry.signnum as signnum,"
                + "entry.accounttype as accounttype,"
                + "entry.iscalculated as iscalculated,"
                + "issubbillinvoiceverify,writeoffperiod,writeoffendperiod,writeoffstatus,"
                + "entry.writeoffid as writeoffid,"
                + "invscheme.bizdirection as invbizdirection,"
                + "localcurrency,"
                + "localcurrency.amtprecision as amtprecision,"
                + "localcurrency.priceprecision as priceprecision,"
                + "costaccount.calsystem as calsystem,"
                + "costaccount.calpolicy as calpolicy,"
                + "costaccount.calpolicy.exratetable as exratetable,"
                + "costaccount.calpolicy.convertmode as convertmode,"
                + "entry.actualcost as actualcost,"
                + "entry.materialcost as materialcost,"
                + "entry.fee as fee,"
                + "entry.processcost as processcost,"
                + "entry.manufacturecost as manufacturecost,"
                + "entry.resource as resource,"
                + "billno,"
                + "entry.costpricesource as costpricesource,"
                + "null as costpricesourcetype,"
                + "entry.designatedcost as designatedcost,"
                + "entry.seq as entryseq,"
                + "0L as calrangeid,"
                + "entry.baseunit as baseunit,"
                + "entry.baseunit.precision as qtyprecision,"
                + "case when entry.queuetype = '0' and entry.baseqty*entry.signnum > 0 then '1' " +
                "when entry.queuetype = '0' and entry.baseqty*entry.signnum < 0 then '2' " +
                "when entry.queuetype = '1' and entry.baseqty*entry.signnum > 0 then '2' " +
                "else '1' end as ordercol,"
                + "0L as costrecordentryid,"
                + "bizentityobject,"
                + "0L as incostadjustentryid,"
                + "entry.entrystatus as entrystatus,"
                + "entry.subentrycostelement.costsubelement as elementid,"
                + "entry.subentrycostelement.sub_actualcost as cost";
        return splitfields;
    }

    private String getCostAdjustBizField() {
        // Adjustment entries in the shared layout, tagged rowtype '2'. A biztype of 'A' maps to
        // calbilltype IN and ordercol '1', and any other value to OUT and '2'. Quantity is the
        // literal 0.0 and cost is the adjustment amount. invbillentryid becomes costrecordentryid,
        // the link that createCostAdjustBizDataInput collects.
        String billTypeName = ResManager.loadKDString("成本调整单", "DataInputFactory_1", "fi-calx-algox",
                new Object[]{});
        String balanceFileds = "id,'0' as invzerocost,billno,entryentity.id as entryid,'0' as isrework,'' as calparamstr,0 as intersettleprice, 0 as localsettleamount,costaccount,costaccount.name as costaccountname,costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy," +
                "costaccount.costtype as costtype,costaccount.booktype as costaccounttype," +
                " case when biztype = 'A' then 'IN' else 'OUT' end as calbilltype,entryentity.invbizdate as bizdate,entryentity.invauditdate as auditdate," +
                "billno as billnumber,'cal_costadjustbill' as billtypenum,'" + billTypeName + "' as billtypename,id as bizbillid,"
                + "0L as biztypeid," + "entryentity.id as bizbillentryid,0 as calentryid," +
                "entryentity.material as material,"
                + fieldHelper.getAllCalFields("cal_costadjustbill")
                + ",'2' as rowtype,entryentity.queuetype as queuetype,entryentity.signnum as signnum,'1' as iscalculated,'0' as issubbillinvoiceverify,"
                + "period as periodid,0.0 as baseqty,"
                + "currency as localcurrency,"
                + "currency.amtprecision as amtprecision,"
                + "currency.priceprecision as priceprecision,"
                + "isvoucher,"
                + "'0' as isfivoucher,"
                + "'0' as ispresent,"
                + "billstatus,"
                + "createtype,"
                + "entryentity.adjustamt as actualcost,"
                + "0 as materialcost,"
                + "0 as fee,"
                + "0 as processcost,"
                + "0 as manufacturecost,"
                + "0 as resource,"
                + "entryentity.seq as entryseq,"
                + "0L as calrangeid,"
                + "entryentity.baseunit as baseunit,"
                + "entryentity.baseunit.precision as qtyprecision,"
                + "case when biztype = 'A' then '1' else '2' end as ordercol,"
                + "entryentity.invbillentryid as costrecordentryid,"
                + "'cal_costadjustbill' as bizentityobject,"
                + "entryentity.srcbillentryid as incostadjustentryid,"
                + "entryentity.accounttype as accounttype,"
                + "'0' as designatedcost,"
                + "null as costpricesource,"
                + "entryentity.invbillnum as invbillnum,"
                + "null as costpricesourcetype,"
                + "'1' as enablejoincalute,"
                + "'C' as entrystatus,"
                + "entryentity.subentryentity.costsubelement as elementid,"
                + "entryentity.subentryentity.sub_adjustamt as cost";
        return balanceFileds;
    }

    private String getUnCaluCostRecordBizField() {
        // Narrow layout for the bill-filter path: the entry id plus a constant marker column.
        return "entry.id as entryid,'1' as uncaluteentryname";
    }

    public Boolean getNewGroup() {
        return isNewGroup;
    }

    public Set<Long> getGroupRecordIdSet() {
        // Null until a group load has run through createBillGroupInput or createBillGroupDataSet.
        return groupRecordIdSet;
    }

    public void setOnlyCurPeriodTgtBill(boolean onlyCurPeriodTgtBill){
        this.onlyCurPeriodTgtBill = onlyCurPeriodTgtBill;
    }
    /**
     * 按参数 costrec_add_price 从成本记录追加价格字段
     *
     * @return 追加的查询字段，未配置时为空串
     */
    private String getAddPriceField() {
        // When the parameter names a cost-record field, the path that CommonUtils resolves is
        // returned as "<path> as addpricefield,", ready to be prepended to the select list.
        String addPriceField = "";
        String costRecAddPriceField = CalDbParamServiceHelper.getString("costrec_add_price", null);
        if (StringUtils.isNotEmpty(costRecAddPriceField)) {
            String fieldPath = CommonUtils.getFieldPath("cal_costrecord", costRecAddPriceField);
            addPriceField = fieldPath + " as addpricefield,";
        }
        return addPriceField;
    }

    public boolean getOnlyCurPeriodTgtBill(){
        return this.onlyCurPeriodTgtBill;
    }

    //所有核算组织都设置了忽略同成本域时才返回 true
    private Boolean shouldIgnoreSameCostDomain() {
        // Returns FALSE at the first range whose organization has the parameter unset or off. With
        // no ranges the loop is skipped and TRUE is returned.
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            Long calOrgId = range.getCalOrgId();
            Boolean isIgnoreSameCostDomain = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.IGNORE_SAMECOSTDOMAIN,
                    String.valueOf(calOrgId));
            if (isIgnoreSameCostDomain == null || isIgnoreSameCostDomain == false) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
}
