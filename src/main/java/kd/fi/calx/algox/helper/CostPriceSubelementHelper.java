/*
 * Builds a map from price scheme id to the sub-element ids that the scheme is limited to. It uses
 * one query over enabled cal_pricescheme records, in which the multi-select field yields one row
 * per scheme and sub-element.
 */
package kd.fi.calx.algox.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 取价方案（cal_pricescheme）与成本子要素的对应关系。
 * <p>
 * 取价方案可以限定只取某些成本子要素的数据（多选基础资料 subelement）；未限定的方案不出现在结果中，
 * 调用方据此取全部子要素。
 */
public class CostPriceSubelementHelper {

    private CostPriceSubelementHelper() {
    }

    /**
     * 按取价方案取其限定的成本子要素。
     *
     * @return 取价方案id → 成本子要素id集合，只含启用且限定了子要素的方案
     */
    public static Map<Long, Set<Long>> getSubelementMapByScheme() {
        Map<Long, Set<Long>> schemeSubElementMap = new HashMap<>(16);
        QFilter filter = new QFilter("enable", "=", "1");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostPriceSubelementHelper.class.getName(),
                "cal_pricescheme", "id,subelement.fbasedataid as subelement", filter.toArray(), null)) {
            for (Row row : dataSet) {
                Long subElementId = row.getLong("subelement");
                // A scheme without sub-elements comes back once with an empty sub-element.
                if (subElementId == null || subElementId == 0L) {
                    continue;
                }
                // Rows of one scheme add to one set, so rows (S1,E1) and (S1,E2) give S1 →
                // {E1,E2}, and repeated pairs collapse.
                schemeSubElementMap.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(16)).add(subElementId);
            }
        }
        return schemeSubElementMap;
    }
}
