package kd.fi.calx.algox.constant;

/**
 * 取价对象常量表
 *
 */
public class PriceObjectConstants {

    /**
     * 入库汇总核算
     */
    public static final String IN_CALCULATE = "A";

    /**
     * 异常成本价
     */
    public static final String IN_EXPBILLCOST = "B";

    /**
     * 同步业务单据
     */
    public static final String SYNC_BIZBILL = "C";

    /**
     * 存在循环的入库单
     */
    public static final String LOOP_IN_BILL = "D";

    /**
     * 零价
     */
    public static final String ZERO_PRICE = "E";

    /**
     * 返工处理
     */
    public static final String REWORK_BILL = "F";

    /**
     * 跨组织调拨取价
     */
    public static final String INTER_ORG_TRAN = "G";

    /**
     * 余额负成本取价
     */
    public static final String BALANCE_NEGATIVEPRICE = "H";

    /**
     * 无原始出库流水的价格取价
     */
    public static final String NOSRC_OUT_RETURN = "I";

    /**
     * 平均负成本取价
     */
    public static final String AVG_NEGATIVEPRICE = "L";

    /**
     * 余额负数量取价
     */
    public static final String BALANCE_NEGATIVEQTY = "M";

}
