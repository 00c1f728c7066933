/*
 * Lists the matrix row types with their one-letter stored codes and localized display names.
 * getByValue maps a stored code back to its constant by exact, case-sensitive comparison, and isIn
 * separates the inbound types from the rest.
 */
package kd.fi.calx.algox.matrix;

import kd.bos.dataentity.resource.ResManager;

/**
 * 矩阵计算中单据行的类型，值写入单据行的 matrixtype 字段与方程组明细的 fmatrixtype。
 * <p>
 * An empty matrixtype marks a row that takes no part in the matrix; such rows are left out of the
 * detail report.
 */
public enum MatrixTypeEnum {
    /** 固定入库：成本已确定的入库，计入入库数量与固定入库金额 */
    FIXEDIN("A"),
    /** 固定出库：成本已确定的出库，计入出库数量与固定出库金额 */
    FIXEDOUT("B"),
    /** 调入：成本取来源成本域单价 */
    TRANSIN("C"),
    /** 调出：目标单为出库，按来源成本域单价出库 */
    TRANSOUT("D"),
    /** 出库：按本成本域单价出库 */
    OUT("E"),
    /** 未参与计算的单据 */
    NOTCAL("F"),
    /** 期末差额调整单 */
    ENDADJ("G");

    /**
     * The code written to matrixtype and fmatrixtype. Codes must stay unique, since getByValue
     * returns the first constant whose code matches.
     */
    private final String value;

    MatrixTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 类型名称，用于报告明细的展示
     */
    public String getName() {
        switch (this) {
            case FIXEDIN:
                return ResManager.loadKDString("固定入库", "MatrixTypeEnum_1", "fi-calx-algox");
            case FIXEDOUT:
                return ResManager.loadKDString("固定出库", "MatrixTypeEnum_2", "fi-calx-algox");
            case TRANSIN:
                return ResManager.loadKDString("调入", "MatrixTypeEnum_3", "fi-calx-algox");
            case TRANSOUT:
                return ResManager.loadKDString("调出", "MatrixTypeEnum_4", "fi-calx-algox");
            case OUT:
                return ResManager.loadKDString("出库", "MatrixTypeEnum_5", "fi-calx-algox");
            case NOTCAL:
                return ResManager.loadKDString("未参与计算", "MatrixTypeEnum_6", "fi-calx-algox");
            // Only ENDADJ reaches the default branch; a constant added later without its own case
            // would also be named as an end adjustment.
            default:
                return ResManager.loadKDString("期末差额调整", "MatrixTypeEnum_7", "fi-calx-algox");
        }
    }

    /**
     * The type of a stored value; null or an unknown value gives null.
     */
    public static MatrixTypeEnum getByValue(String value) {
        if (value == null) {
            return null;
        }
        for (MatrixTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 是否入库方向（固定入库、调入）
     */
    public boolean isIn() {
        // FIXEDOUT, TRANSOUT, OUT, NOTCAL and ENDADJ all count as not inbound.
        return this == FIXEDIN || this == TRANSIN;
    }
}
