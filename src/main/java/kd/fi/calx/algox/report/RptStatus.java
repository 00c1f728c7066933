/*
 * Each constant carries a one-letter code read through getValue; the enum adds no other behavior.
 */
package kd.fi.calx.algox.report;

/**
 * 出库核算报告的核算状态，值写入报告表头的 fcalstatus。
 * <p>
 * ERROR 在 CalOutRptHolder 中一经设置就不再被覆盖。
 */
public enum RptStatus {
    /** 成功 */
    SUCESS("A"),
    /** 警告 */
    WARNING("B"),
    /** 错误 */
    ERROR("C");

    private final String value;

    RptStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
