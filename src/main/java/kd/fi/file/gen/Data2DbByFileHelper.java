/*
 * Applies cost results carried in Parquet data files back to the cost record tables on the cal
 * route. updateCostRecordData looks up the entries of one calx_datafile record and scopes a
 * sharding hint on t_cal_calcostrecord to each entry's cost account and period. It then routes
 * each entry by file type to an updater that downloads the file, reads it with a fixed column-type
 * list and runs a batched UPDATE. Each column-type list follows the order of its statement's
 * placeholders, so the file's column order, the type list and the SQL must change together. The
 * temporary files registered under the data file id are marked deleted last.
 */
package kd.fi.file.gen;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.file.Database4FileReader;
import kd.fi.file.FileUtils;
import kd.fi.file.parquet.fileinfo.FileInfoQuery;
import kd.fi.file.parquet.helper.FileHelper;

public class Data2DbByFileHelper {
    private static final Log log = LogFactory.getLog(Data2DbByFileHelper.class);

    public void updateCostRecordData(Long datafileid) throws Exception {
        DBRoute route = new DBRoute("cal");
        // Fetches at most 10000 rows; each row is one entry of the data file and carries its type
        // and both paths.
        DataSet fileInfoData = QueryServiceHelper.queryDataSet("", "calx_datafile",
                "costaccount.id as costaccountid,period.id as periodid,entry.filetype filetype,entry.remotepath reFilepath,entry.localpath localFilepath",
                new QFilter("id", "=", datafileid).toArray(), null, 10000);
        for(Row row:fileInfoData) {
            Long costaccountid = row.getLong("costaccountid");
            Long periodid = row.getLong("periodid");
            // The period's start and end dates bound fbookdate in the hint below, so only the
            // shards for this account and period are targeted.
            Date[] periodStartAndEndTime = PeriodHelper.getPeriodStartAndEndTime(periodid);
            //指定表名使用分表工具执行sql
            try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                    new ShardingHintContext.ShardingHintCondition[]{
                    new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, costaccountid),
                    new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, periodStartAndEndTime[0]),
                    new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, periodStartAndEndTime[1])})) {
                // The hint must be set before the updater runs, and it is cleared when the try
                // block closes the context, once per entry.
                ctx.set();
                // Type D updates only fiscalculated, E updates the full cost columns of the entry,
                // and F updates the detail table; any other type is skipped.
                if ("D".equals(row.getString("filetype"))) {
                    updateCostRecordByFile(row.getString("reFilepath"), row.getString("localFilepath"),route);
                } else if ("E".equals(row.getString("filetype"))) {
                    updateCostRecordEByFile(row.getString("reFilepath"), row.getString("localFilepath"),route);
                } else if ("F".equals(row.getString("filetype"))) {
                    updateCostRecordDByFile(row.getString("reFilepath"), row.getString("localFilepath"),route);
                }
            }
        }
        //删除临时数据文件
        FileInfoQuery queryFilter=FileInfoQuery.builder().taskkey(datafileid.toString()).build();
        // Runs only after every entry has succeeded; an exception from an updater leaves the
        // temporary files unmarked.
        FileHelper.setFileDelete(queryFilter);
    }

    private void updateCostRecordByFile(String serverFilePath, String localFileFullName,DBRoute route) throws Exception {
        //下载数据文件
        FileUtils.downLoadFile(serverFilePath, localFileFullName);
        //读取数据
        Database4FileReader.ColumnType[] columnTypes={Database4FileReader.ColumnType.STRING,Database4FileReader.ColumnType.LONG};
        // The types STRING and then LONG bind to fiscalculated and fentryid, in that order.
        List<Object[]> list =Database4FileReader.readParquetWithColumnTypes(localFileFullName, columnTypes);
        //写入数据库
        String UPDATE_COSTRCORD = "update t_cal_calcostrecordentry set fiscalculated = ? where fentryid = ?";
        Long time = updateToDb(UPDATE_COSTRCORD, list, route);
        log.info("#################CostRecordUpdateCalFlagFunction—>更新COSTRECORD："+list.size()+"条,耗时" + time + "秒");

    }
    private void updateCostRecordEByFile(String serverFilePath, String localFileFullName,DBRoute route) throws Exception {
        //下载数据文件
        FileUtils.downLoadFile(serverFilePath, localFileFullName);
        //读取数据
        Database4FileReader.ColumnType[] columnTypes={
                Database4FileReader.ColumnType.BIG_DECIMAL
                ,Database4FileReader.ColumnType.BIG_DECIMAL
                ,Database4FileReader.ColumnType.BIG_DECIMAL
                ,Database4FileReader.ColumnType.BIG_DECIMAL
                ,Database4FileReader.ColumnType.BIG_DECIMAL
                ,Database4FileReader.ColumnType.BIG_DECIMAL
                ,Database4FileReader.ColumnType.BIG_DECIMAL
                ,Database4FileReader.ColumnType.BIG_DECIMAL
                ,Database4FileReader.ColumnType.BIG_DECIMAL
                ,Database4FileReader.ColumnType.BIG_DECIMAL
                ,Database4FileReader.ColumnType.BIG_DECIMAL
                ,Database4FileReader.ColumnType.BIG_DECIMAL
                ,Database4FileReader.ColumnType.STRING
                ,Database4FileReader.ColumnType.STRING
                ,Database4FileReader.ColumnType.LONG
                ,Database4FileReader.ColumnType.BIG_DECIMAL
                ,Database4FileReader.ColumnType.BIG_DECIMAL
                ,Database4FileReader.ColumnType.LONG
        };
        // Eighteen types fill eighteen placeholders: twelve decimal cost columns, fiscalculated
        // and fcostpricesource as strings, fdesignatedcost as LONG, the two settlement amounts as
        // decimals, and fentryid last.
        List<Object[]> list =Database4FileReader.readParquetWithColumnTypes(localFileFullName, columnTypes);
        //写入数据库
        String UPDATE_COSTRECORD="update t_cal_calcostrecordentry set funitactualcost=? , factualcost = ?, funitmaterialcost = ?, fmaterialcost = ?, funitfee = ?, ffee = ?, funitprocesscost = ?, fprocesscost = ?, funitmanufacturecost = ?, fmanufacturecost = ?, funitresource = ?, fresource = ?, fiscalculated = ?, fcostpricesource = ?," +
                "fdesignatedcost = ?,fintersettleprice=?,flocalsettleamount=?  where fentryid = ?";
        Long time= updateToDb(UPDATE_COSTRECORD, list, route);
        log.info("#################CostRecordUpdateFunction—>更新COSTRECORDEntry分录："+list.size()+"条,耗时" + time + "秒");
    }
    private void updateCostRecordDByFile(String serverFilePath,String localFileFullName ,DBRoute route) throws Exception {
        //下载数据文件
        FileUtils.downLoadFile(serverFilePath, localFileFullName);
        //读取数据
        Database4FileReader.ColumnType[] columnTypes={Database4FileReader.ColumnType.BIG_DECIMAL
                ,Database4FileReader.ColumnType.BIG_DECIMAL
                ,Database4FileReader.ColumnType.LONG
                ,Database4FileReader.ColumnType.LONG
        };
        // The two decimals bind to funitactualcost and factualcost, and the two longs bind to
        // fentryid and fcostsubelementid.
        List<Object[]> list =Database4FileReader.readParquetWithColumnTypes(localFileFullName, columnTypes);
        //写入数据库
        String UPDATE_COSTRECORD_DETAIL="update t_cal_costrecord_detail set funitactualcost=? , factualcost = ? where fentryid = ? and fcostsubelementid = ?";
        Long time = updateToDb(UPDATE_COSTRECORD_DETAIL,list,route);
        log.info("#################CostRecordUpdateFunction—>更新COSTRECORDEntry_Detail分录："+list.size()+"条,耗时" + time + "秒");
    }

    /**
     * Rows are sent in batches of COSTRECORDUPDATE_BATCHSIZE; the returned value is elapsed whole
     * seconds, so 2500 ms gives 2.
     */
    private  Long updateToDb(String updateSql, List<Object[]> list, DBRoute route){
        Long startTime = System.currentTimeMillis();
        int BATCH_SIZE=CalDbParamServiceHelper.getInteger(CalDbParamConstant.COSTRECORDUPDATE_BATCHSIZE);
        // 500 is only the initial capacity; batches are sized by BATCH_SIZE.
        List<Object[]> paramList=new ArrayList<Object[]>(500);
        for(Object[] param:list){
            paramList.add(param);
            // A batch size of 1 or less flushes after every row, since the list holds at least one
            // row at this point.
            if(paramList.size()>=BATCH_SIZE){
                // Each full batch commits in its own new transaction, so batches already sent stay
                // applied if a later one fails.
                try (TXHandle handler = TX.requiresNew()) {
                    try {
                        DB.executeBatch(route,updateSql,paramList);
                    } catch (Throwable e) {
                        // Only the failing batch is rolled back, and the error is rethrown as
                        // KDBizException, which ends the whole update.
                        handler.markRollback();
                        log.error("CostRecordUpdateFunction->elementUpdate_list erro", e);
                        throw new KDBizException(e.getMessage());
                    }
                }
                paramList.clear();
            }
        }
        // The leftover partial batch runs in the caller's current transaction rather than a new
        // one; for example, 1007 rows with a batch size of 1000 leave 7 rows here.
        if(paramList.size()>0){
            DB.executeBatch(route,updateSql,paramList);
        }
        Long endTime = System.currentTimeMillis();

        return (endTime-startTime)/1000;
    }
}
