/*
 * Lists tail-difference anomaly types, each with a code and a localized description, and parses a
 * comma-separated code string into the set of matching types. Codes match exactly after trimming,
 * and parsing never yields the type whose code is null.
 */
package kd.fi.calx.algox.constant;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public enum TailDiffAnomalyTypeEnum {

    /**
     * Its code is null, so fromCode cannot match it; only B, D and E can be parsed.
     */
    ZERO_QTY_NONZERO_AMT(null,get_zero_qty_nonzero_amt()),
    ZERO_QTY_ZERO_AMT_POS_NEG("B",get_zero_qty_zero_amt_pos_neg()),
    DETAIL_ZERO_QTY("D",get_detail_zero_qty()),
    NEGATIVE_UNIT_COST("E",get_negative_unit_cost());


    private final String code;


    private final String description;

    TailDiffAnomalyTypeEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    private static String get_zero_qty_nonzero_amt() {
        return ResManager.loadKDString("期末数量为0金额不为0", "TailDiffAnomalyTypeEnum_1", "fi-calx-algox");
    }

    private static String get_zero_qty_zero_amt_pos_neg() {
        return ResManager.loadKDString("期末数量和期末金额都为0余额明细期末金额一正一负", "TailDiffAnomalyTypeEnum_4", "fi-calx-algox");
    }

    private static String get_detail_zero_qty() {
        return ResManager.loadKDString("明细期末数量为0金额不为0", "TailDiffAnomalyTypeEnum_2", "fi-calx-algox");
    }

    private static String get_negative_unit_cost() {
        return ResManager.loadKDString("明细期末单位实际成本为负数", "TailDiffAnomalyTypeEnum_3", "fi-calx-algox");
    }


    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }



    /**
     * description: 根据编码获取枚举<br>
     *
     * @param codeStr 逗号分隔的编码
     * @return 匹配到的枚举集合
     */
    public static Set<TailDiffAnomalyTypeEnum> fromCode(String codeStr) {
        // Empty input returns the shared empty set from Collections, which rejects changes; any
        // other input returns a new modifiable EnumSet, even when no code matched.
        if (StringUtils.isEmpty(codeStr)) {
            return Collections.emptySet();
        }
        Set<TailDiffAnomalyTypeEnum> result  = EnumSet.noneOf(TailDiffAnomalyTypeEnum.class);
        String[] codes = codeStr.split(",");
        // Each piece is trimmed, blank pieces are skipped, unknown codes are ignored and repeats
        // collapse: " B, E,X,B" gives ZERO_QTY_ZERO_AMT_POS_NEG and NEGATIVE_UNIT_COST.
        for (String code : codes) {
            String trimmed = code.trim();
            if (StringUtils.isEmpty(trimmed)) {
                continue;
            }
            for (TailDiffAnomalyTypeEnum type : TailDiffAnomalyTypeEnum.values()) {
                if (trimmed.equals(type.getCode())) {
                    result.add(type);
                    break;
                }
            }
        }
        return result;
    }
}
