// Stand-in for the host API: the cal app's data check service of the out-bound cost calculation.
package kd.bos.standin.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Orm;

/**
 * Runs the data check items on the calculation range and writes the result the calculation reads
 * back: one cal_datacheck_result per main task (checkplan) and check task (checktask), finished
 * (status B), with one entry per check item that found something, in the item's level (A warning:
 * the calculation goes on; B error: it stops). An item whose check cannot run gets an entry C.
 * <p>
 * A check item (cal_datacheckitem) names an entity and a condition: the rows of the entity that lie
 * in a range of the calculation and meet the condition are its findings. A row lies in a range by
 * the range's cost account (or calculation organisation), calculation range, materials and period
 * (the period itself, or the book dates of the range), as far as the entity has such properties.
 * An item that is not found, or has no entity or condition, has nothing to check and passes.
 */
public class CalOutDataCheckService {
    private static final Log LOG = LogFactory.getLog(CalOutDataCheckService.class);
    private static final String RESULT = "cal_datacheck_result";
    private static final String ITEM = "cal_datacheckitem";

    public void doCalOutDataCheck(Map<String, Map<Integer, Object>> calOutRangeMap, Map<?, ?> checkItems, String taskId, Long checkTaskId) {
        Long planId = Long.valueOf(taskId.trim());
        Orm.delete(RESULT, new QFilter("checkplan", "=", planId).and("checktask", "=", checkTaskId).toArray());
        DynamicObject result = new DynamicObject(Meta.type(RESULT));
        result.set("checkplan", planId);
        result.set("checktask", checkTaskId);
        if (checkItems != null) {
            for (Object itemId : checkItems.keySet()) {
                String status = check(itemId, calOutRangeMap);
                if (status != null) {
                    result.getDynamicObjectCollection("entryentity").addNew().set("entrystatus", status);
                }
            }
        }
        result.set("status", "B");
        Orm.save(new DynamicObject[]{result});
    }

    /** The entry status of one item's findings, or null when it passes. */
    private String check(Object itemId, Map<String, Map<Integer, Object>> ranges) {
        DynamicObject item = Orm.loadSingle(itemId, ITEM);
        if (item == null) {
            return null;
        }
        String entity = trim(item.getString("entity"));
        String condition = trim(item.getString("condition"));
        if (entity.isEmpty() || condition.isEmpty()) {
            return null;
        }
        String level = trim(item.getString("level"));
        try {
            Map<Integer, Object> accounts = ranges == null ? null : ranges.get("costAccountIdMap");
            if (accounts == null || accounts.isEmpty()) {
                return null;
            }
            for (Integer index : accounts.keySet()) {
                QFilter filter = rangeFilter(Meta.type(entity), ranges, index);
                filter.and(QFilter.of(condition));
                if (!Orm.ids(entity, filter.toArray()).isEmpty()) {
                    return level.isEmpty() ? "B" : level;
                }
            }
            return null;
        } catch (RuntimeException e) {
            LOG.error("check item " + item.getString("number") + " could not run", e);
            return "C";
        }
    }

    private static QFilter rangeFilter(DynamicObjectType type, Map<String, Map<Integer, Object>> ranges, Integer index) {
        QFilter filter = new QFilter("id", ">", 0L);
        Object costAccount = value(ranges, "costAccountIdMap", index);
        if (find(type, "costaccount") != null) {
            filter.and("costaccount", "=", costAccount);
        } else if (find(type, "calorg") != null) {
            filter.and("calorg", "=", value(ranges, "calOrgIdMap", index));
        }
        Object calRange = value(ranges, "calRangeIdMap", index);
        if (calRange != null && ((Number) calRange).longValue() != 0L && find(type, "calrange") != null) {
            filter.and("calrange", "=", calRange);
        }
        boolean later = Boolean.TRUE.equals(value(ranges, "isNeedCalculatedLaterMap", index));
        IDataEntityProperty period = find(type, "period");
        Date start = (Date) value(ranges, "startDateMap", index);
        Date end = (Date) value(ranges, "endDateMap", index);
        if (period != null && !later) {
            filter.and("period", "=", "ref".equals(Meta.kind(period)) ? value(ranges, "periodIdMap", index) : value(ranges, "periodMap", index));
        } else if (find(type, "bookdate") != null && start != null) {
            filter.and("bookdate", ">=", start);
            if (!later && end != null) {
                filter.and("bookdate", "<=", end);
            }
        }
        if (!Boolean.TRUE.equals(value(ranges, "isAllMaterialMap", index)) && find(type, "material") != null) {
            Set<Object> materials = new HashSet<>();
            Object sets = value(ranges, "materialSetListMap", index);
            if (sets instanceof Collection) {
                for (Object set : (Collection<?>) sets) {
                    if (set instanceof Collection) {
                        materials.addAll((Collection<?>) set);
                    }
                }
            }
            filter.and("material", "in", materials);
        }
        return filter;
    }

    private static Object value(Map<String, Map<Integer, Object>> ranges, String key, Integer index) {
        Map<Integer, Object> values = ranges.get(key);
        return values == null ? null : values.get(index);
    }

    /** The property of that name on the entity or one of its entries, as entity paths resolve it. */
    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty c : type.getProperties()) {
            String kind = Meta.kind(c);
            if (c instanceof ICollectionProperty && ("entry".equals(kind) || "subentry".equals(kind))) {
                IDataEntityProperty found = find(((ICollectionProperty) c).getItemType(), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
