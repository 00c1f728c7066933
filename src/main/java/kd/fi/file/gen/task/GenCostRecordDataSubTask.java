/*
 * Exports the inputs of one cost calculation partition to files, but only when the database
 * parameter for file-based calculation is on. It writes three files for the task's cost account,
 * date range and material set: original cost record rows, split cost record rows and opening
 * balance rows. Each set is written with SyncFileWriter, uploaded and registered. The three
 * generator methods share one calx_datafile object: the first creates it with the id of its own
 * file record, the next two add entries to it and use that id as their task key, and the last
 * saves it. The calls in execute must therefore keep their order. The balance query reuses many
 * aliases of the original cost record query, with constants in place of bill-only columns.
 */
package kd.fi.file.gen.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CBFieldsQueryHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CommonSettingHelper;
import kd.fi.file.DataFileExInfo;
import kd.fi.file.FileUtils;
import kd.fi.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.file.parquet.fileinfo.FileInfoManager;
import kd.fi.file.parquet.write.SyncFileWriter;
import kd.mpscmm.msbd.partitiontask.api.ISubTaskExecutor;

/**
 * Partition subtask. Every run reads calnumber, startdate and enddate, costaccountid, periodid,
 * period and materialids from the task map, and casts the dates and account id to Long and
 * materialids to ArrayList.
 */
public class GenCostRecordDataSubTask implements ISubTaskExecutor {

    /**
     * Named after the main task class, not this one.
     */
    private static final Log logger = LogFactory.getLog(GenCostRecordDataMainTask.class);

    @Override
    public void execute(Map<String, Object> map) throws Exception {
        // When file-based calculation is off, the method returns before any query, file or save.
        Boolean isCalcByFile = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DATA_FROM_FILE);
        if (!isCalcByFile) {
            return;
        }

        // Both roots get the calculation number as a subfolder, for example root + "N1" + "/".
        // Only the local path is used to place files below.
        String serverFilePath = CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_SERVER_FILE_PATH, null) + map.get("calnumber") + "/";
        String localFilePath = CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_LOCAL_FILE_PATH, null) + map.get("calnumber") + "/";
        // 单据明细取单据表以及主材
        DynamicObject dataFileInfo = genCostRecordDataFile(map, serverFilePath, localFilePath);
        // 单据明细 关联
        genSubCostRecordDataFile(dataFileInfo, map, serverFilePath, localFilePath);
        // 期初
        genBalDataFile(dataFileInfo, map, serverFilePath, localFilePath);
    }

    /**
     * Writes the original (non-split) cost record rows and builds the calx_datafile object that
     * the later two steps extend. The object's id is the id of this file's record.
     */
    private DynamicObject genCostRecordDataFile(Map<String, Object> map, String serverFilePath, String localFilePath) throws Exception {
        // Both bounds are epoch milliseconds. The query below uses them inclusively on bookdate.
        Long endDateMilScd = (Long) map.get("enddate");
        Long startDateMilScd = (Long) map.get("startdate");
        Date startDate = new Date(startDateMilScd.longValue());
        Date endDate = new Date(endDateMilScd.longValue());

        Long costAccountId = (Long) map.get("costaccountid");

        // Going through toString accepts a periodid stored either as a number or as text.
        Long periodId = Long.valueOf(map.get("periodid").toString());

        // Turning the list into a set drops duplicate material ids before they are used in the
        // filter and stored in the extra file info.
        @SuppressWarnings("unchecked")
        Set<Object> matids = new HashSet<Object>((ArrayList<Object>) map.get("materialids"));

        DataFileExInfo exInfo = new DataFileExInfo();
        exInfo.setMaterialids(matids);

        // Only inventory schemes and inventory types flagged isforwardamount take part. If either
        // set is empty, the "in" filter below matches no rows.
        Set<Long> calInvTypeIds = new HashSet<Long>(16);
        Set<Long> calInvSchemeIds = new HashSet<Long>(16);
        try (DataSet invSchemeDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invscheme", "id", new QFilter("isforwardamount", "=", true).toArray(), null);) {
            for (Row row : invSchemeDS) {
                calInvSchemeIds.add(row.getLong("id"));
            }
        }
        try (DataSet invTypeDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_invtype", "id", new QFilter("isforwardamount", "=", true).toArray(), null);) {
            for (Row row : invTypeDS) {
                calInvTypeIds.add(row.getLong("id"));
            }
        }
        // 免更
        Set<Long> notUpdateBalBizTypeIds = CommonSettingHelper.getNotUpdBalBizType();
        // The rows kept are completed (status C), original, non-opening bills of this cost
        // account, booked within the range and carrying one of the task's materials.
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("bookdate", ">=", startDate);
        filter.and("bookdate", "<=", endDate);
        filter.and("entry.material", "in", matids);
        filter.and("isinitbill", "=", Boolean.FALSE);
        filter.and("issplitcreate", "=", Boolean.FALSE);// 只取原始单据

        filter.and("invscheme", "in", calInvSchemeIds);
        filter.and("entry.invtype", "in", calInvTypeIds);

        // Business types that do not update the balance are excluded only when the common setting
        // returns some. A null or empty result leaves the filter unchanged.
        if (notUpdateBalBizTypeIds != null && !notUpdateBalBizTypeIds.isEmpty()) {
            filter.and("biztype", "not in", notUpdateBalBizTypeIds);
        }
        filter.and("billstatus", "=", "C");

        String selectFileds = getCostRecordFileds();
        // The query runs on the sub-entity, so each row is one cost element line of a bill entry.
        // Its elementid and cost columns come from entry.subentrycostelement.
        DataSet costRecordData = QueryServiceHelper.queryDataSet("", "cal_costrecord_subentity", selectFileds, filter.toArray(), null);

        // Original rows go to <local root>/<calnumber>/in/costrecord/<costaccountid>/.
        String filePath = localFilePath + "in/" + "costrecord" + "/" + (Long) map.get("costaccountid") + "/";
        // A null key makes the file record its own task key. That id later becomes the
        // calx_datafile id.
        FileInfoDTO fileInfoDTO = builderFileInfo(null, map, costRecordData.getRowMeta(), filePath);
        SyncFileWriter writer = new SyncFileWriter();
        // The file record is already created inside builderFileInfo, so it exists even when this
        // write returns false.
        Boolean result = writer.write(costRecordData, fileInfoDTO);

        // The upload runs whatever the write returned. The returned server path is recorded only
        // in the success branch.
        String fileServerPath = FileUtils.uploadFile(fileInfoDTO.getFileName(), fileInfoDTO.getFilepath(), fileInfoDTO.getFilepath());

        // The object is built here but not saved. genBalDataFile saves it after all three entries
        // have been considered.
        DynamicObject fileInfo = BusinessDataServiceHelper.newDynamicObject("calx_datafile");
        fileInfo.set("id", fileInfoDTO.getId());
        fileInfo.set("costaccount", costAccountId);
        fileInfo.set("period", periodId);
        fileInfo.set("tasknumber", map.get("calnumber"));
        // Only a successful write adds an entry. Filetype A marks original cost record data.
        if (result) {
            DynamicObjectCollection entrys = fileInfo.getDynamicObjectCollection("entry");
            DynamicObject entryRow = entrys.addNew();
            entryRow.set("filetype", "A");
            // The stored local path puts /tmp in front of the written directory and file name.
            entryRow.set("localpath", "/tmp" + fileInfoDTO.getFilepath() + fileInfoDTO.getFileName());
            entryRow.set("remotepath", fileServerPath);
            entryRow.set("exfileinfo_tag", SerializationUtils.toJsonString(exInfo));
        }

        return fileInfo;
    }

    /**
     * Writes split cost record rows and, on success, adds a filetype C entry to the shared object.
     * It returns that same object without saving it.
     */
    private DynamicObject genSubCostRecordDataFile(DynamicObject fileInfo, Map<String, Object> map, String serverFilePath, String localFilePath)
        throws Exception {
        Long endDateMilScd = (Long) map.get("enddate");
        Long startDateMilScd = (Long) map.get("startdate");
        Date startDate = new Date(startDateMilScd.longValue());
        Date endDate = new Date(endDateMilScd.longValue());

        Long costAccountId = (Long) map.get("costaccountid");

        Long periodId = Long.valueOf(map.get("periodid").toString());

        @SuppressWarnings("unchecked")
        Set<Object> matids = new HashSet<Object>((ArrayList<Object>) map.get("materialids"));

        DataFileExInfo exInfo = new DataFileExInfo();
        exInfo.setMaterialids(matids);

        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("bookdate", ">=", startDate);
        filter.and("bookdate", "<=", endDate);
        filter.and("entry.material", "in", matids);
        filter.and("isinitbill", "=", Boolean.FALSE);
        // This is the reverse of the first query: only split-created rows, still within the same
        // account, dates and materials.
        filter.and("issplitcreate", "=", Boolean.TRUE);
        // Rows in write-off status A or B are kept. No inventory scheme or type filter applies
        // here.
        filter.and("writeoffstatus", "in", new String[] {"A", "B"});
        filter.and("billstatus", "=", "C");

        String selectFileds = getSplitCostRecordField();
        DataSet costRecordData = QueryServiceHelper.queryDataSet("", "cal_costrecord_subentity", selectFileds, filter.toArray(), null);

        // Split rows go to a separate sub folder: in/costrecord/sub/<costaccountid>/.
        String filePath = localFilePath + "in/" + "costrecord" + "/" + "sub" + "/" + (Long) map.get("costaccountid") + "/";
        // The shared object's id is passed as the key, so this file record gets the same task key
        // as the first file.
        FileInfoDTO fileInfoDTO = builderFileInfo(fileInfo.getString("id"), map, costRecordData.getRowMeta(), filePath);
        SyncFileWriter writer = new SyncFileWriter();
        Boolean result = writer.write(costRecordData, fileInfoDTO);

        String fileServerPath = FileUtils.uploadFile(fileInfoDTO.getFileName(), fileInfoDTO.getFilepath(), fileInfoDTO.getFilepath());

        // Filetype C marks the split data. The entry shares the exInfo material set with the other
        // two files.
        if (result) {
            DynamicObjectCollection entrys = fileInfo.getDynamicObjectCollection("entry");
            DynamicObject entryRow = entrys.addNew();
            entryRow.set("filetype", "C");
            entryRow.set("localpath", "/tmp" + fileInfoDTO.getFilepath() + fileInfoDTO.getFileName());
            entryRow.set("remotepath", fileServerPath);
            entryRow.set("exfileinfo_tag", SerializationUtils.toJsonString(exInfo));
        }

        return fileInfo;
    }

    /**
     * 生成期初余额数据文件，并保存数据文件信息
     */
    private void genBalDataFile(DynamicObject fileInfo, Map<String, Object> map, String serverFilePath, String localFilePath) throws Exception {

        Long costAccountId = (Long) map.get("costaccountid");

        Long periodId = Long.valueOf(map.get("periodid").toString());

        // The period value from the task map serves as a number in the period range comparison
        // below. It is separate from periodid, which is the period's record id.
        Integer period = Integer.valueOf(map.get("period").toString());

        @SuppressWarnings("unchecked")
        Set<Object> matIds = new HashSet<Object>((ArrayList<Object>) map.get("materialids"));

        DataFileExInfo exInfo = new DataFileExInfo();
        exInfo.setMaterialids(matIds);

        Set<Long> calInvTypeIds = new HashSet<Long>(16);
        try (DataSet invTypeDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_invtype", "id", new QFilter("isforwardamount", "=", true).toArray(), null);) {
            for (Row row : invTypeDS) {
                calInvTypeIds.add(row.getLong("id"));
            }
        }
        // The balance rows kept began before the target period and end at or after it. With period
        // 6, a row with period 5 and endperiod 8 qualifies, while one starting at 6 does not.
        QFilter filter = new QFilter("period", "<", period);
        filter.and("endperiod", ">=", period);
        filter.and("costaccount.id", "=", costAccountId);
        filter.and("invtype", "in", calInvTypeIds);
        // The old balance model keeps quantity and cost in period-end fields. The new model uses
        // baseqty_bal and actualcost_bal.
        String qtyFiledName = "periodendqty";
        String costFiledName = "periodendactualcost";
        if (CalBalanceModelHelper.isNewBalance()) {
            qtyFiledName = "baseqty_bal";
            costFiledName = "actualcost_bal";
        }
        // Balances with zero quantity and zero cost are dropped. A row with quantity 0 but cost
        // 12.5 is still exported.
        QFilter qtyFilter = new QFilter(qtyFiledName, "!=", BigDecimal.ZERO);
        qtyFilter.or(costFiledName, "!=", BigDecimal.ZERO);
        // The OR pair is combined as one group, so it cannot widen the period, account, type and
        // material conditions.
        filter = filter.and(qtyFilter);
        filter.and("material.id", "in", matIds);

        // periodId is written into the select list as a literal, so every balance row carries the
        // current period's id.
        String selectFileds = getBalanceBizField(periodId);
        // The entity name comes from the balance model helper, so the entity read follows the
        // active balance model, as the field names do.
        DataSet costRecordData = QueryServiceHelper.queryDataSet("", CalBalanceModelHelper.getBalanceEntityName(true), selectFileds, filter.toArray(), null);

        String filePath = localFilePath + "in/" + "bal" + "/" + (Long) map.get("costaccountid") + "/";
        FileInfoDTO fileInfoDTO = builderFileInfo(fileInfo.getString("id"), map, costRecordData.getRowMeta(), filePath);
        SyncFileWriter writer = new SyncFileWriter();
        Boolean result = writer.write(costRecordData, fileInfoDTO);

        String fileServerPath = FileUtils.uploadFile(fileInfoDTO.getFileName(), fileInfoDTO.getFilepath(), fileInfoDTO.getFilepath());

        // Filetype B marks the opening balance data.
        if (result) {
            DynamicObjectCollection entrys = fileInfo.getDynamicObjectCollection("entry");
            DynamicObject entryRow = entrys.addNew();
            entryRow.set("filetype", "B");
            entryRow.set("localpath", "/tmp" + fileInfoDTO.getFilepath() + fileInfoDTO.getFileName());
            entryRow.set("remotepath", fileServerPath);
            entryRow.set("exfileinfo_tag", SerializationUtils.toJsonString(exInfo));
        }
        // This is the only save in the flow. It happens if any of the three writes succeeded. When
        // none did, the calx_datafile record is not stored, though the file records were.
        DynamicObjectCollection totalEntrys = fileInfo.getDynamicObjectCollection("entry");
        if (totalEntrys != null && totalEntrys.size() > 0) {
            SaveServiceHelper.save(new DynamicObject[] {fileInfo});
        }

    }

    /**
     * 成本记录单据查询字段
     */
    private String getCostRecordFileds() {
        CBFieldsQueryHelper fieldHelper = new CBFieldsQueryHelper();
        // The ordercol case sets the queue order. With queuetype '0', a positive baseqty*signnum
        // gives '1' and a negative one gives '2'. For example, 5 * -1 = -5 gives '2'. With
        // queuetype '1', a positive product gives '2'. Every other case, including a zero product,
        // gives '1'.
        return "id,invscheme.zerocost as invzerocost,billno," + "entry.id as entryid,entry.isrework as isrework," + "entry.calparamstr as calparamstr,"
            + "entry.intersettleprice as intersettleprice, entry.localsettleamount as localsettleamount," + "costaccount," + "costaccount.name as costaccountname,"
            + "costaccount.calsystem as calsystem," + "costaccount.calpolicy as calpolicy,"
            + "costaccount.costtype as costtype,costaccount.booktype as costaccounttype," + "calbilltype," + "bookdate as bizdate," + "auditdate," + "billno as billnumber,"
            + "billtype.number as billtypenum," + "billtype.name as billtypename," + "id as bizbillid," + "biztype as biztypeid,"
            + "entry.bizbillentryid as bizbillentryid," + "entry.calentryid as calentryid," + "entry.material as material," + fieldHelper.getAllCalFields("cal_costrecord")
            + ",'1' as rowtype," + "entry.queuetype as queuetype," + "entry.signnum as signnum," + "entry.iscalculated as iscalculated," + "issubbillinvoiceverify,"
            + "period as periodid,entry.baseqty as baseqty," + "localcurrency," + "localcurrency.amtprecision as amtprecision,"
            + "localcurrency.priceprecision as priceprecision," + "isvoucher," + "isfivoucher," + "entry.ispresent as ispresent," + "billstatus," + "' ' as createtype,"
            + "entry.actualcost as actualcost," + "entry.materialcost as materialcost," + "entry.fee as fee," + "entry.processcost as processcost,"
            + "entry.manufacturecost as manufacturecost," + "entry.resource as resource," + "entry.seq as entryseq," + "0L as calrangeid," + "entry.baseunit as baseunit," + "entry.baseunit.precision as qtyprecision,"
            + "case when entry.queuetype = '0' and entry.baseqty*entry.signnum > 0 then '1' when entry.queuetype = '0' and entry.baseqty*entry.signnum < 0 then '2' when entry.queuetype = '1' and entry.baseqty*entry.signnum > 0 then '2' else '1' end as ordercol,"
            + "0L as costrecordentryid," + "bizentityobject," + "0L as incostadjustentryid," + "entry.accounttype as accounttype," + "entry.designatedcost as designatedcost,"
            + "entry.costpricesource as costpricesource," + "' ' as invbillnum," + "' ' as costpricesourcetype," + "'1' as enablejoincalute," + "entry.entrystatus as entrystatus,"
            + "entry.subentrycostelement.costsubelement as elementid," + "entry.subentrycostelement.sub_actualcost as cost";
    }

    /**
     * 成本记录明细查询字段
     */
    private String getSplitCostRecordField() {
        CBFieldsQueryHelper fieldHelper = new CBFieldsQueryHelper();
        // Includes split-specific columns such as ancestorentryid, fatherentryid as parentid and
        // the write-off fields. Null cost element and cost become 0L and 0.0 through case
        // expressions, which the original query does not do.
        return "costaccount,costaccount.booktype as costaccounttype,id," + "invscheme.zerocost as invzerocost," + "entry.id as entryid,entry.isrework as isrework,"
            + "entry.intersettleprice as intersettleprice, entry.localsettleamount as localsettleamount," + "entry.calparamstr as calparamstr,entry.calentryid as calentryid,"
            + "entry.ancestorentryid as ancestorentryid," + "entry.fatherentryid as parentid," + "period as periodid,"
            + "isvoucher,issplitcreate,issplit,isinitbill,ischargeoff,ischargeoffed,writeofftype,auditdate,entry.material as material, "
            + fieldHelper.getAllCalFields("cal_costrecord_subentity") + "," + "entry.baseqty as baseqty," + "entry.queuetype as queuetype," + "entry.signnum as signnum,"
            + "entry.accounttype as accounttype," + "entry.iscalculated as iscalculated," + "issubbillinvoiceverify," + "writeoffperiod," + "writeoffendperiod,"
            + "writeoffstatus," + "entry.writeoffid as writeoffid," + "invscheme.bizdirection as invbizdirection," + "localcurrency,"
            + "localcurrency.amtprecision as amtprecision," + "localcurrency.priceprecision as priceprecision," + "costaccount.calsystem as calsystem,"
            + "costaccount.calpolicy as calpolicy," + "costaccount.calpolicy.exratetable as exratetable," + "costaccount.calpolicy.convertmode as convertmode,"
            + "entry.actualcost as actualcost," + "entry.materialcost as materialcost," + "entry.fee as fee," + "entry.processcost as processcost,"
            + "entry.manufacturecost as manufacturecost," + "entry.resource as resource," + "billno," + "entry.costpricesource as costpricesource,"
            + "' ' as costpricesourcetype," + "entry.designatedcost as designatedcost," + "entry.seq as entryseq," + "0L as calrangeid,"
            + "entry.baseunit as baseunit," + "entry.baseunit.precision as qtyprecision,"
            + "case when entry.queuetype = '0' and entry.baseqty*entry.signnum > 0 then '1' when entry.queuetype = '0' and entry.baseqty*entry.signnum < 0 then '2' when entry.queuetype = '1' and entry.baseqty*entry.signnum > 0 then '2' else '1' end as ordercol,"
            + "0L as costrecordentryid," + "bizentityobject," + "0L as incostadjustentryid," + "entry.entrystatus as entrystatus,"
            + "case when entry.subentrycostelement.costsubelement is null then 0L else entry.subentrycostelement.costsubelement end as elementid, "
            + " case when entry.subentrycostelement.sub_actualcost is null then 0.0 else entry.subentrycostelement.sub_actualcost end as cost";

    }

    /**
     * Maps balance rows onto the cost record column aliases. Bill-only columns are filled with
     * constants, and bizdate and auditdate take the period's begin date.
     */
    private String getBalanceBizField(Long periodId) {
        CBFieldsQueryHelper fieldHelper = new CBFieldsQueryHelper();
        // A localized label placed into the billtypename column of every balance row.
        String s = ResManager.loadKDString("期初余额", "DataInputFactory_0", "fi-calx-algox");
        String balanceFileds = "";
        // The new model takes its dimension columns from the helper. The old model selects
        // costaccount, material and the cal_balance calculation fields explicitly.
        if (CalBalanceModelHelper.isNewBalance()) {
            String dimFields = CalBalanceModelHelper.getDimFields(false);
            // 初期物料
            // 借用balanceId
            balanceFileds = " id as id,'0' as invzerocost,'' as billno," + "id as entryid,'0' as isrework," + "'' as calparamstr,0 as intersettleprice, 0 as localsettleamount,"
                + dimFields + "," + "costaccount.name as costaccountname,"
                + "costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy,costaccount.costtype as costtype,costaccount.booktype as costaccounttype,'' as calbilltype,"
                + "periodid.begindate as bizdate," + "periodid.begindate as auditdate," + "'' as billnumber," + "'' as billtypenum," + "'" + s + "' as billtypename,"
                + "0L as bizbillid," + "0L as biztypeid,0L as bizbillentryid,0L as calentryid,calorg,'0' as rowtype," + "0 as queuetype,0 as signnum," + "'1' as iscalculated,"
                + "'0' as issubbillinvoiceverify," + periodId + " as periodid,baseqty_bal as baseqty,costaccount.calpolicy.currency as localcurrency,"
                + "costaccount.calpolicy.currency.amtprecision as amtprecision," + "costaccount.calpolicy.currency.priceprecision as priceprecision,"
                + "'0' as isvoucher,'0' as isfivoucher,'0' as ispresent,'A' as billstatus," + "' ' as createtype,actualcost_bal as actualcost," + "0 as materialcost,0 as fee,"
                + "0 as processcost," + "0 as manufacturecost," + "0 as resource,0 as entryseq," + "0L as calrangeid,baseunit as baseunit," + "baseunit.precision as qtyprecision,"
                + "'0' as ordercol,0L as costrecordentryid," + "'' as bizentityobject,0L as incostadjustentryid," + "'A' as accounttype," + "'0' as designatedcost,"
                + "' ' as costpricesource," + "' ' as invbillnum," + "' ' as costpricesourcetype," + "'1' as enablejoincalute," + "'C' as entrystatus,"
                + "costsubelement as elementid," + "actualcost_bal as cost";
        } else {
            // 初期物料
            balanceFileds = " id as id,'0' as invzerocost,'' as billno," + "id as entryid,'0' as isrework," + "'' as calparamstr,0 as intersettleprice, 0 as localsettleamount,"
                + "costaccount," + "costaccount.name as costaccountname,"
                + "costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy,costaccount.costtype as costtype,costaccount.booktype as costaccounttype,'' as calbilltype,"
                + "periodid.begindate as bizdate," + "periodid.begindate as auditdate," + "'' as billnumber," + "'' as billtypenum," + "'" + s + "' as billtypename,"
                + "0L as bizbillid," + "0L as biztypeid,0L as bizbillentryid,0L as calentryid,material," + fieldHelper.getAllCalFields("cal_balance") + ",'0' as rowtype,"
                + "0 as queuetype,0 as signnum," + "'1' as iscalculated," + "'0' as issubbillinvoiceverify," + periodId + " as periodid,periodendqty as baseqty," + "costaccount.calpolicy.currency as localcurrency,"
                + "costaccount.calpolicy.currency.amtprecision as amtprecision," + "costaccount.calpolicy.currency.priceprecision as priceprecision,"
                + "'0' as isvoucher,'0' as isfivoucher,'0' as ispresent,'A' as billstatus,"
                + "' ' as createtype," + "periodendactualcost as actualcost," + "0 as materialcost,0 as fee," + "0 as processcost," + "0 as manufacturecost," + "0 as resource,0 as entryseq,"
                + "0L as calrangeid," + "baseunit as baseunit," + "baseunit.precision as qtyprecision," + "'0' as ordercol,0L as costrecordentryid,"
                + "'' as bizentityobject,0L as incostadjustentryid," + "'A' as accounttype," + "'0' as designatedcost," + "' ' as costpricesource," + "' ' as invbillnum,"
                + "' ' as costpricesourcetype," + "'1' as enablejoincalute," + "'C' as entrystatus," + "entryentity.costsubelement as elementid,"
                + "entryentity.sub_periodendactualcost as cost";
        }
        return balanceFileds;
    }

    /**
     * Creates and registers the file record before any data is written. It returns the DTO that
     * gives the write its name and directory.
     */
    private FileInfoDTO builderFileInfo(String bizkey, Map<String, Object> map, RowMeta rowMeta, String filePath) {
        // A single global id serves as the record id, the file name stem (id + ".txt") and the
        // business key.
        Long fileInfoId = DBServiceHelper.genGlobalLongId();
        String fileName = fileInfoId + ".txt";
        Long startDateMilScd = (Long) map.get("startdate");
        Date startDate = new Date(startDateMilScd.longValue());
        FileInfoDTO fileInfoDTO = new FileInfoDTO();
        fileInfoDTO.setId(fileInfoId);
        fileInfoDTO.setBizkey(fileInfoId.toString());
        // Date.getYear() counts from 1900 and getMonth() from 0. A March start in year Y gives
        // Y*100+3, so Y=2000 gives 200003.
        fileInfoDTO.setBizmonth((startDate.getYear() + 1900) * 100 + startDate.getMonth() + 1);
        fileInfoDTO.setCreatetime(new Date());
        fileInfoDTO.setFileName(fileName);
        fileInfoDTO.setFilepath(filePath);
        fileInfoDTO.setFiletype("0");
        fileInfoDTO.setDescr("calculate_out_recordData");
        fileInfoDTO.setFilemeta(rowMeta.toString());
        fileInfoDTO.setStoragetype("1");
        // Without a key, the record's own id becomes the task key. The later files pass the first
        // file's id, so all three records share one task key.
        fileInfoDTO.setTaskkey(bizkey == null ? fileInfoId.toString() : bizkey);
        fileInfoDTO.setIsdelete("0");

        // The record is persisted here, ahead of the write and upload in the caller.
        FileInfoManager manager = new FileInfoManager();
        manager.createFileInfo(fileInfoDTO);
        return fileInfoDTO;
    }
}
