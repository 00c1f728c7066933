/*
 * Lists the two processes that can change a balance, each mapped to a fixed one-letter code.
 */
package kd.fi.calx.algox.balance;

/**
 * 余额更新来源。
 *
 * The value is written to the source field of the balance update records, so it tells which
 * process changed the balance.
 */
public enum BalanceSourceEnum {

    /**
     * 出库核算
     */
    CAL_OUTCOST("A"),

    /**
     * 差异分摊
     */
    DIFF_ALLOC("B");

    /**
     * The stored letter is kept apart from name() and ordinal(), so reordering or renaming
     * constants leaves stored codes unchanged.
     */
    private final String value;

    BalanceSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
