/*
 * Answers yes/no questions about a set of cost account ids by running existence queries against
 * basedata entities whose records have status "C" and are enabled. Each method builds its filters,
 * runs its queries, and returns true when any query finds a match.
 */
package kd.fi.calx.algox.helper;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountingSysHelper {

    // 是否有存在dtype在 accounttypes
    public static boolean isHasAcctType(Set<Long> acctIds, Set<String> accTypes){
        boolean hasAcctType = false;

        QFilter rangeAcctIdF = new QFilter("costaccount", "in",  acctIds);
        rangeAcctIdF.and("accounttype", "in",  accTypes);
        rangeAcctIdF.and("status", "=", "C");
        rangeAcctIdF.and("enable", "=", true);
        boolean existCalRange = QueryServiceHelper.exists("cal_bd_calrange", rangeAcctIdF.toArray());
        if (existCalRange){
            hasAcctType = true;
        }

        QFilter matAcctAcctIdF = new QFilter("calrange.costaccount", "in",  acctIds);
        matAcctAcctIdF.and("entry.accounttype", "in",  accTypes);
        matAcctAcctIdF.and("status", "=", "C");
        matAcctAcctIdF.and("enable", "=", true);
        boolean existMatAcct = QueryServiceHelper.exists("cal_bd_accounttype", matAcctAcctIdF.toArray());
        if (existMatAcct){
            hasAcctType = true;
        }
        return hasAcctType;
    }

   // 是否含材料或材料维度
   public static boolean isHasMatDimOrMat(Set<Long> acctIds){
       boolean hasMatDimOrMat = false;

       QFilter calDimF = new QFilter("calrange.costaccount", "in",  acctIds);
       calDimF.and("status", "=", "C");
       calDimF.and("enable", "=", true);
       boolean existMatDim = QueryServiceHelper.exists("cal_bd_materialdimension", calDimF.toArray());
       if (existMatDim){
           hasMatDimOrMat = true;
       }

       QFilter matAcctAcctIdF = new QFilter("calrange.costaccount", "in",  acctIds);
       matAcctAcctIdF.and("status", "=", "C");
       matAcctAcctIdF.and("enable", "=", true);
       boolean existMatAcct = QueryServiceHelper.exists("cal_bd_accounttype", matAcctAcctIdF.toArray());
       if (existMatAcct){
           hasMatDimOrMat = true;
       }

       return hasMatDimOrMat;
   }
}
