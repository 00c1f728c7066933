/*
 * Serializable bundle of one cost account's period and batch limits: the date range, the cost
 * account and period ids, the numeric period and two batch sizes. Every field is set through its
 * setter; nothing here validates a field or derives one field from another.
 */
package kd.fi.file.gen;

import java.io.Serializable;
import java.util.Date;

/**
 * 文件数据生成上下文：核算账簿、期间、日期范围及分批大小，由GenDataDispatcher写入分区任务参数
 */
public class GenDataContext implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized contexts readable as long as the class's fields
     * stay compatible.
     */
    private static final long serialVersionUID = -3217806470719236578L;

    /**
     * 期间开始日期
     */
    private Date startDate;

    /**
     * 期间结束日期
     */
    private Date endDate;

    /**
     * 成本账簿
     */
    private Long costAccountId;

    /**
     * 财务期间
     */
    private Long periodId;

    /**
     * 期间，年*100+期间号，例如202307
     */
    private int period;

    /**
     * 每批材料最大数量
     */
    private int batchmatsize;

    /**
     * 每批分录行数
     */
    private int rowsize;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    /**
     * batchmatsize and rowsize are primitives, so a context whose setters were never called
     * reports 0, not null; the same holds for period.
     */
    public int getBatchmatsize() {
        return batchmatsize;
    }

    public void setBatchmatsize(int batchmatsize) {
        this.batchmatsize = batchmatsize;
    }

    public int getRowsize() {
        return rowsize;
    }

    public void setRowsize(int rowsize) {
        this.rowsize = rowsize;
    }
}
