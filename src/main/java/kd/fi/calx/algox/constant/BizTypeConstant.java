/*
 * Holds ten fixed Long IDs for preset business types: shape conversion, assembly, disassembly, and
 * outsourced purchase or normal outsourcing with their returns and adjustments.
 */
package kd.fi.calx.algox.constant;

/**
 * 预置业务类型（bd_biztype）的ID。
 * <p>
 * 出库核算按物料聚合时，分录业务类型属于这些“物料变化类”业务类型的物料，按成本账簿和期间一起计算；
 * 这些ID以逗号连接后作为 IN 条件使用。
 */
public class BizTypeConstant {

    /** 形态转换-物料调整 */
    public static final Long IM_ADJUSTBILL_MATERIAL = 1000000000000000101L;
    /** 形态转换-其他调整 */
    public static final Long IM_ADJUSTBILL_OTHER = 1000000000000000102L;
    /** 组装 */
    public static final Long IM_ASSEMBBILL_TYPE = 1000000000000000103L;
    /** 拆卸 */
    public static final Long IM_DISASSEMBLBILL_TYPE = 1000000000000000104L;
    /** 委外采购 */
    public static final Long OUTSOURCE_PURCHASE = 1000000000000000105L;
    /** 委外采购退货 */
    public static final Long OUTSOURCE_PURCHASE_RETURN = 1000000000000000106L;
    /** 委外采购调整 */
    public static final Long OUTSOURCE_PURCHASE_ADJUST = 1000000000000000107L;
    /** 普通委外 */
    public static final Long NORMAL_OUTSOURCE = 1000000000000000108L;
    /** 普通委外调整 */
    public static final Long NORMAL_OUTSOURCE_ADJUST = 1000000000000000109L;
    /** 普通委外退货 */
    public static final Long NORMAL_OUTSOURCE_RETURN = 1000000000000000110L;

    /**
     * The private constructor blocks instantiation; the fields are boxed Long, so compare them
     * with equals rather than ==, since equal values above the Long cache range are distinct
     * objects.
     */
    private BizTypeConstant() {
    }
}
