// Stand-in for the host API: asks whether a balance update has finished. The stand-in's balance updates run within their
// operation, so an update whose operation has returned is complete.
package kd.bos.bal.util;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DBRoute;

public class BalQuery {
    private BalQuery() {
    }

    public static Boolean isUpdateComplete(BalanceTB table, DBRoute route, Integer opFlag) {
        return Boolean.TRUE;
    }
}
