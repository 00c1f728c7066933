// Stand-in for the host API: exchange rates from the bd_exrate rows: the newest rate of the table and currency pair that is
// in effect on the date; one currency to itself is 1; no rate is null.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.standin.Store;

public class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long destCurrencyId, String convertMode, Date date) {
        if (srcCurrencyId != null && srcCurrencyId.equals(destCurrencyId)) {
            return BigDecimal.ONE;
        }
        return Store.query("SELECT fexcval FROM t_bd_exrate WHERE fexratetableid = ? AND forgcurid = ? AND fcurid = ?"
                        + " AND feffectdate <= ? ORDER BY feffectdate DESC LIMIT 1",
                new Object[]{exRateTableId, srcCurrencyId, destCurrencyId, date}, rs -> rs.next() ? rs.getBigDecimal(1) : null);
    }
}
