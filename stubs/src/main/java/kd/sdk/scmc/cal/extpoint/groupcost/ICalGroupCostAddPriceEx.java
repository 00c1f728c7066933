// Stand-in for the host API: the extension point that may rewrite allocated group costs.
package kd.sdk.scmc.cal.extpoint.groupcost;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

public interface ICalGroupCostAddPriceEx {
    void doCalGroupCostAddPriceEx(Map<String, BigDecimal> costs, Set<Long> bizBillIds);
}
