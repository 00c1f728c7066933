/*
 * Lists the price-sign types of a domain with their stored codes. getDesc supplies the report log
 * text and getByValue maps a stored code back by exact comparison.
 */
package kd.fi.calx.algox.matrix;

import kd.bos.dataentity.resource.ResManager;

/**
 * 矩阵计算报告中成本域的单价类型，按各成本要素汇总单价的符号区分，值写入 rpterrortype 字段。
 */
public enum RptErrorTypeEnum {
    /** 加权单价为0 */
    AVG_ZERO_PRICE("A"),
    /** 加权单价为负 */
    AVG_NEG_PRICE("B"),
    /** 加权单价为正 */
    AVG_POS_PRICE("C");

    /**
     * Codes must stay unique, as getByValue returns the first match.
     */
    private final String value;

    RptErrorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 报告中的提示信息；单价为正时没有提示
     */
    public String getDesc() {
        switch (this) {
            case AVG_ZERO_PRICE:
                return ResManager.loadKDString("成本域加权单价为0。", "RptErrorTypeEnum_1", "fi-calx-algox");
            case AVG_NEG_PRICE:
                return ResManager.loadKDString("成本域加权单价为负数。", "RptErrorTypeEnum_2", "fi-calx-algox");
            // AVG_POS_PRICE returns empty text, which MatrixRptManager takes as no log line.
            default:
                return "";
        }
    }

    /**
     * The type of a stored value; null or an unknown value gives null.
     */
    public static RptErrorTypeEnum getByValue(String value) {
        if (value == null) {
            return null;
        }
        for (RptErrorTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
