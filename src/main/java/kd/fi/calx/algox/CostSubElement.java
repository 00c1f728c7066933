/*
 * Holds one cost sub-element as a value fixed at construction (its ID, owning element ID, name and
 * type code) and maps its type code to the cost item field its cost is gathered into.
 */
package kd.fi.calx.algox;

import java.io.Serializable;

/**
 * 成本子要素（cad_subelement）及其所属成本要素（cad_elementdetail.element）。
 * <p>
 * 子要素表以子要素ID为键在核算各环节传递，会随函数一起序列化。
 */
public class CostSubElement implements Serializable {

    private static final long serialVersionUID = -2967815624138459151L;

    /** 子要素ID */
    private Long id;
    /** 所属成本要素ID */
    private Long costElementId;
    /** 子要素名称 */
    private String name;
    /** 子要素类型，如 001 材料、005 加工费 */
    private String type;

    public CostSubElement(Long id, Long costElementId, String name, String type) {
        this.id = id;
        this.costElementId = costElementId;
        this.name = name;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public Long getCostElementId() {
        return costElementId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * 子要素归集到的成本项目字段（成本记录分录上的 materialcost、fee、processcost、manufacturecost、resource）。
     * <p>
     * 按子要素类型：001 材料归材料成本，005 加工费归加工费，003 制造费用归制造费用，006 资源归资源，
     * 其余类型归费用。
     */
    public String getEntryCostName() {
        // The guard is needed because a switch on a null String throws NullPointerException; a
        // missing type is treated like any unlisted code and goes to fee.
        if (type == null) {
            return "fee";
        }
        switch (type) {
            case "001":
                return "materialcost";
            case "005":
                return "processcost";
            case "003":
                return "manufacturecost";
            case "006":
                return "resource";
            default:
                return "fee";
        }
    }
}
