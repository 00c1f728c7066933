/*
 * Filters a set of cost account ids down to those whose accountcosttype is "B", using a single
 * query on cal_bd_costaccount.
 */
package kd.fi.calx.algox.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalGroupAccountHelper {

    /**
     * Returns the ids whose accountcosttype is "B", or an empty set when none match.
     */
    public Set<Long> getGroupAcctIds(Set<Long> costAccountSet){
        Set<Long> groupAcctIds = new HashSet<>(16);
        QFilter acctF =new QFilter("id", QCP.in, costAccountSet);
        acctF.and("accountcosttype", QCP.equals, "B");
        DataSet costAcctDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_bd_costaccount","id", acctF.toArray(),null);
        for (Row row:costAcctDs){
            Long acctId = row.getLong("id");
            groupAcctIds.add(acctId);
        }
        return groupAcctIds;
    }
}
