/*
 * Holds the value arrays for one bill while it is being built, before insertion: the header, its
 * multilingual header, and ordered maps of entries and details. The getters return the live maps,
 * so callers add entries and details by writing into those maps, and that is how getEntrySeq and
 * the detail counters change.
 */
package kd.fi.calx.algox.diff.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 成本调整单的插入数据：表头、表头多语言、分录及分录明细，均为按插入字段顺序排列的值数组。
 * Entries and details are keyed by the caller's entry and detail keys; detailSeqs counts the
 * details already added under each entry key. StdCostDiffBillModel holds the same data for a
 * standard cost difference bill.
 */
public class CostAdjustBillModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 表头值，尚未生成表头时为null
     */
    private Object[] headers;

    /**
     * 表头多语言值
     */
    private Object[] headers_l;

    /**
     * 分录值，key为分录key
     */
    private Map<String, Object[]> entrys = new LinkedHashMap<>(16);

    /**
     * 分录明细值，key为明细key
     */
    private Map<String, Object[]> details = new LinkedHashMap<>(16);

    /**
     * 每个分录key已使用的明细序号
     */
    private Map<String, Integer> detailSeqs = new HashMap<>(16);

    public CostAdjustBillModel() {
        super();
    }

    public Object[] getHeaders() {
        return headers;
    }

    public void setHeaders(Object[] headers) {
        this.headers = headers;
    }

    public Object[] getHeaders_l() {
        return headers_l;
    }

    public void setHeaders_l(Object[] headers_l) {
        this.headers_l = headers_l;
    }

    public Map<String, Object[]> getEntrys() {
        return entrys;
    }

    public Map<String, Object[]> getDetails() {
        return details;
    }

    /**
     * The map itself is returned, so callers read and raise a counter in place.
     */
    public Map<String, Integer> getDetailSeqs() {
        return detailSeqs;
    }

    /**
     * 分录序号：新分录先放入分录集合再取序号，因此为当前分录数，依次为1、2、3……
     */
    public int getEntrySeq() {
        return entrys.size();
    }
}
