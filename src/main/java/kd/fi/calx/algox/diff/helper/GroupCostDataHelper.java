/*
 * Decides whether allocation may run for a list of cost accounts by comparing when group cost data
 * was first created with when the linked legal accounts were initialized. checkGroupDataStatus
 * first finds the legal accounts set up under the given accounts, the current period end date of
 * each given account, and the earliest group creation time per legal account. It then checks each
 * legal account's initialization settle records against every group account linked to it. Failing
 * group account numbers are appended to the caller's builder, and the method returns false.
 */
package kd.fi.calx.algox.diff.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GroupCostDataHelper {
    private final static Log logger = LogFactory.getLog(GroupCostDataHelper.class);

    /**
     * 检查成组生成数据的状态
     * @param costAccountIds 成本核算账簿id列表
     * @param errorNumberSb 记录存在异常的集团账簿编码，以逗号分隔
     * @return 成功标识
     */
    public static boolean checkGroupDataStatus(List<Long> costAccountIds, StringBuilder errorNumberSb) {
        // 是否可以进行分摊
        boolean doallocFlag = true;
        //1、法人账簿与集团账簿的对应关系（key为法人账簿id，value为集团账簿ids）
        Map<Long /*leg_costaccountid*/, Set<Long> /*grp_costAccount*/> legalGroupMap = new HashMap<>(16);
        //3、查询成组的最早时间（key为法人账簿，value为该账簿的成组数据的最早时间）
        Map<Long /*leg_costaccountid*/, Date /*first group time*/> legalCreatetimeMap = new HashMap<>(16);
        //4、集团账簿编码MAP（key为集团账簿id，value为集团账簿编码）
        Map<Long /*grp_costaccountid*/, String /*grp_costaccount number*/> groupAccountNumberMap = new HashMap<>(16);

        //4.1账簿当前期间的结束日期（key为账簿id）
        Map<Long, Date> costaccountEndDateMap = new HashMap<>(16);

        // 法人账簿id
        Set<Long> leafCostAccountSet = new HashSet<Long>(16);
        // An empty id list skips every query and leaves leafCostAccountSet empty, so the method
        // returns true and appends nothing.
        if (!costAccountIds.isEmpty()) {
            QFilter costaccountfilter = new QFilter("costaccount", "in", costAccountIds);
            DataSet grpCostDataSet = QueryServiceHelper.queryDataSet(GroupCostDataHelper.class.getName(),
                    "cad_grpcostsetting", "grpcostentry.corpcostaccount as corpcostaccount",
                    new QFilter[]{costaccountfilter}, null);
            for (Row row : grpCostDataSet) {
                Long corpcostaccount = row.getLong("corpcostaccount");
                leafCostAccountSet.add(corpcostaccount);
            }

            QFilter filter = new QFilter("entry.costaccount.id", "in", costAccountIds);
            DataSet sysCtrlDs = QueryServiceHelper.queryDataSet(GroupCostDataHelper.class.getName(), "cal_sysctrlentity",
                    "entry.costaccount.id,entry.currentperiod,entry.currentperiod.enddate", filter.toArray(), null);
            // Accounts whose current period is not set stay out of costaccountEndDateMap, so their
            // group accounts are later skipped by the null check.
            for (Row row : sysCtrlDs) {
                Long curPeriodId = row.getLong("entry.currentperiod");
                if (curPeriodId == null) //还没有开启
                {
                    continue;
                }
                Date endDate = row.getDate("entry.currentperiod.enddate");
                Long costaccountId = row.getLong("entry.costaccount.id");
                costaccountEndDateMap.put(costaccountId, endDate);
            }

        }

        if (!leafCostAccountSet.isEmpty()) {
            QFilter groupcostfilter = new QFilter("legalcostaccount", "in", leafCostAccountSet);
            groupcostfilter.and("groupcostacctount", "in", costAccountIds);
            DataSet groupcostDataSet = QueryServiceHelper.queryDataSet(GroupCostDataHelper.class.getName(),
                    "cal_groupcost_createtime",
                    "createtime,legalcostaccount,groupcostacctount,groupcostacctount.number as groupcostaccountnumber",
                    new QFilter[]{groupcostfilter}, null);
            String groupStr = "legalcostaccount,groupcostacctount,groupcostaccountnumber";
            // For each legal account, group account and number, only the earliest createtime is
            // kept.
            groupcostDataSet = groupcostDataSet.groupBy(groupStr.split(",")).min("createtime").finish();
            for (Row row : groupcostDataSet) {
                Long legalcostaccountId = row.getLong("legalcostaccount");
                Long groupcostacctountId = row.getLong("groupcostacctount");
                Set<Long> groupcostacctountIdSet = legalGroupMap.get(legalcostaccountId);
                if (groupcostacctountIdSet == null) {
                    groupcostacctountIdSet = new HashSet<Long>(16);
                }
                groupcostacctountIdSet.add(groupcostacctountId);
                legalGroupMap.put(legalcostaccountId, groupcostacctountIdSet);

                Date createtime = row.getDate("createtime");

                // Across a legal account's group accounts the earliest time wins: for times t2 and
                // t1, with t1 earlier, the map ends at t1. A null time is stored only when nothing
                // is stored yet, and the next non-null time replaces it.
                Date earliestTime = legalCreatetimeMap.get(legalcostaccountId);
                if (earliestTime == null || (createtime != null && createtime.before(earliestTime))) {
                    legalCreatetimeMap.put(legalcostaccountId, createtime);
                }
                String groupcostaccountnumber = row.getString("groupcostaccountnumber");
                groupAccountNumberMap.put(groupcostacctountId, groupcostaccountnumber);
            }
            // 查询法人账簿的初始化结账记录
            QFilter costaccountfilter = new QFilter("costaccount", "in", leafCostAccountSet);
            costaccountfilter.and("settletype", "=", "B");
            DataSet settleaccountDataSet = QueryServiceHelper.queryDataSet(GroupCostDataHelper.class.getName(),
                    "cal_settleaccountlog",
                    "operationtime,costaccount,costaccount.number as costaccountnumber,expectperiod.begindate as begindate",
                    new QFilter[]{costaccountfilter}, null);

            Set<String> numberSet = new HashSet<String>(16);
            // operationtime is when the settle ran and begindate is the start of its expected
            // period; both are compared against the group data below.
            for (Row row : settleaccountDataSet) {
                Long costaccount = row.getLong("costaccount");
                Date operationtime = row.getDate("operationtime");
                Date begindate = row.getDate("begindate");
                Set<Long> groupCostIds = legalGroupMap.get(costaccount);
                Date createtime = legalCreatetimeMap.get(costaccount);

                logger.info( "GroupCostDataHelper checkGroupDataStatus createtime:" + createtime);
                logger.info( "GroupCostDataHelper checkGroupDataStatus operationtime:" + operationtime);
                logger.info( "GroupCostDataHelper checkGroupDataStatus begindate:" + begindate);

                if (groupCostIds != null && groupCostIds.size() > 0) {
                    for (Long groupCostId : groupCostIds) {
                        Date endDate = costaccountEndDateMap.get(groupCostId);

                        logger.info( "GroupCostDataHelper checkGroupDataStatus endDate:" + endDate);
                        logger.info( "GroupCostDataHelper checkGroupDataStatus groupCostId:" + groupCostId);

                        // A missing date on either side skips this pair without failing the check.
                        if (!(createtime != null && operationtime != null && endDate != null && begindate != null)) {
                            continue;
                        }
                        // 初始化时间晚于最早成组时间，且初始化期间早于集团账簿当前期间结束日期
                        if (operationtime.compareTo(createtime) > 0 && begindate.compareTo(endDate) < 0) {
                            logger.info( "GroupCostDataHelper checkGroupDataStatus success");
                            // numberSet keeps each failing group account number once even when
                            // several settle rows flag it, and the flag never returns to true once
                            // cleared.
                            numberSet.add(groupAccountNumberMap.get(groupCostId));
                            doallocFlag = false;
                        }
                    }
                }
            }
            // Numbers are appended in no fixed order, each followed by a comma, so a non-empty
            // result ends with ",". Text already in errorNumberSb is kept.
            if (!numberSet.isEmpty()) {
                for (String number : numberSet) {
                    errorNumberSb.append(number);
                    errorNumberSb.append(",");
                }
            }


        }
        return doallocFlag;
    }

}
