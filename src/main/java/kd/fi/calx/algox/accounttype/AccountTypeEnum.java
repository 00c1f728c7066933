/*
 * Binds each of six valuation methods to a fixed one-letter code, A through F, which is held in a
 * final field and returned by getValue. Because stored records are matched by these letters,
 * changing a letter changes which data matches.
 */
package kd.fi.calx.algox.accounttype;

/**
 * 计价方法（核算类型）。
 *
 * The value is the code stored in the accounttype fields of cost records, adjustment bills and
 * calculation ranges, and it is the key of the running mode map of an out-bound calculation.
 */
public enum AccountTypeEnum {

    /**
     * 加权平均
     */
    WEIGHTAVG("A"),

    /**
     * 计划价（与加权平均同一算法核算）
     */
    SPPRICE("B"),

    /**
     * 实时移动平均
     */
    MOVEDAVG_INTIME("C"),

    /**
     * 标准成本
     */
    STANDARDCOST("D"),

    /**
     * 先进先出法（实时）
     */
    FIFO("E"),

    /**
     * 先进先出法（月末）
     */
    FIN_FOUT_PERIOD("F");

    private final String value;

    AccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
