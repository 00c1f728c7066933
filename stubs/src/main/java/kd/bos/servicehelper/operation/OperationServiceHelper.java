// Stand-in for the host API: runs bill operations on stored objects. The bill status ("billstatus": A saved, B submitted,
// C audited) moves as the operation says; an object in the wrong status fails with a message and
// the others go on. Objects of entities without a bill status just succeed (delete removes them).
// "updatebal" posts cost records, cost adjustment and standard cost difference bills into the balance (cal_bal, and
// cal_standcost_bal), as audit and unaudit of the adjustment bills do: see kd.bos.standin.Balances.
package kd.bos.servicehelper.operation;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Balances;
import kd.bos.standin.Orm;

public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /** The operation on stored objects given as objects: runs on their ids. */
    public static OperationResult executeOperate(String operation, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        // Only the objects' ids are used, and the bills are loaded again from the store, so values
        // changed in memory are not saved, not even by save; the platform operates on the objects
        // as given.
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = dataEntities[i].getPkValue();
        }
        return executeOperate(operation, entityName, ids, option);
    }

    public static OperationResult executeOperate(String operation, String entityName, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("updatebal".equals(operation) && Balances.isPosting(operation, entityName)) {
            // the balance update posts the bills into the balance and leaves them as they are
            Balances.post(entityName, java.util.Arrays.asList(ids), option);
            result.getSuccessPkIds().addAll(java.util.Arrays.asList(ids));
            return result;
        }
        for (DynamicObject bill : Orm.load(entityName, ids)) {
            String status = bill.containsProperty("billstatus") ? bill.getString("billstatus") : null;
            String error = null;
            // Only the bill status moves here; the platform also runs the entity's operation
            // validators and plugins.
            switch (operation) {
                case "save":
                    break;
                case "submit":
                    error = move(bill, status, "A", "B");
                    break;
                case "unsubmit":
                    error = move(bill, status, "B", "A");
                    break;
                case "audit":
                    error = move(bill, status, "B", "C");
                    if (error == null) {
                        setIfPresent(bill, "auditor", RequestContext.get().getCurrUserId());
                        setIfPresent(bill, "auditdate", new Date());
                    }
                    break;
                case "unaudit":
                    error = move(bill, status, "C", "B");
                    if (error == null) {
                        setIfPresent(bill, "auditor", 0L);
                        setIfPresent(bill, "auditdate", null);
                    }
                    break;
                case "delete":
                    if (status != null && !"A".equals(status)) {
                        error = "bill " + bill.getPkValue() + " is in status " + status + " and cannot be deleted";
                    }
                    break;
                default:
                    error = "unknown operation " + operation;
            }
            if (error != null) {
                result.addError(error);
                continue;
            }
            if ("delete".equals(operation)) {
                Orm.delete(entityName, new Object[]{bill.getPkValue()});
            } else {
                Orm.save(new DynamicObject[]{bill});
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        if (Balances.isPosting(operation, entityName)) {
            // audit and unaudit of adjustment bills post them into (or take them out of) the balance
            Balances.post(entityName, result.getSuccessPkIds(), option);
        }
        return result;
    }

    private static String move(DynamicObject bill, String status, String from, String to) {
        if (status == null) {
            return null;
        }
        if (!from.equals(status)) {
            return "bill " + bill.getPkValue() + " is in status " + status + ", not " + from;
        }
        bill.set("billstatus", to);
        return null;
    }

    private static void setIfPresent(DynamicObject bill, String property, Object value) {
        if (bill.containsProperty(property)) {
            bill.set(property, value);
        }
    }
}
