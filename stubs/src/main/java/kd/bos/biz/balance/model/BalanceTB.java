// Stand-in for the host API: the balance table of a balance entity.
package kd.bos.biz.balance.model;

public class BalanceTB {
    private final String entityNumber;

    private BalanceTB(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public static BalanceTB getBalanceTB(String entityNumber) {
        return new BalanceTB(entityNumber);
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
