// Stand-in for the host API: the cost data app's service for the cost sub-elements of materials.
package kd.bos.standin.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Orm;
import kd.bos.standin.Table;

/**
 * The cost sub-element of each material in an organisation on a date, with its cost element, from
 * the assignments cad_matsubelement: an assignment of the organisation wins over one for every
 * organisation (org 0), a later effect date over an earlier one. Materials without an assignment
 * are left out.
 */
public class SubElementAndMatService {
    /** Sub-element type of material costs. */
    private static final String MATERIAL_TYPE = "001";

    /**
     * @param onlyMaterial only sub-elements of material type (001)
     * @return material id to {cost element id, cost sub-element id}
     */
    public Map<Long, Long[]> getSubElementByOrg(Long calOrgId, Collection<?> materialIds, Date date, Boolean onlyMaterial) {
        Map<Long, Long[]> result = new LinkedHashMap<>();
        if (materialIds == null || materialIds.isEmpty()) {
            return result;
        }
        Date on = date == null ? new Date() : date;
        Set<Long> orgs = new HashSet<>();
        orgs.add(0L);
        if (calOrgId != null) {
            orgs.add(calOrgId);
        }
        QFilter filter = new QFilter("material", "in", materialIds).and("org", "in", orgs);
        filter.and(new QFilter("effectdate", "<=", on).or(new QFilter("effectdate", "is null", null)));
        filter.and(new QFilter("expdate", ">", on).or(new QFilter("expdate", "is null", null)));
        if (Boolean.TRUE.equals(onlyMaterial)) {
            filter.and("subelement.type", "=", MATERIAL_TYPE);
        }
        Table t = Orm.query("cad_matsubelement", "material,org,subelement,effectdate", filter.toArray(), null, -1);
        Map<Long, Object[]> chosen = new HashMap<>();
        for (Object[] r : t.rows) {
            Object[] best = chosen.get((Long) r[0]);
            if (best == null || better(r, best)) {
                chosen.put((Long) r[0], r);
            }
        }
        Set<Long> subElements = new HashSet<>();
        chosen.values().forEach(r -> subElements.add((Long) r[2]));
        Map<Long, Long> elements = new HashMap<>();
        if (!subElements.isEmpty()) {
            for (Object[] r : Orm.query("cad_elementdetail", "subelement,element", new QFilter("subelement", "in", subElements).toArray(), null, -1).rows) {
                elements.putIfAbsent((Long) r[0], (Long) r[1]);
            }
        }
        for (Object id : materialIds) {
            Long materialId = Long.valueOf(id.toString());
            Object[] r = chosen.get(materialId);
            if (r != null) {
                result.put(materialId, new Long[]{elements.getOrDefault((Long) r[2], 0L), (Long) r[2]});
            }
        }
        return result;
    }

    private static boolean better(Object[] candidate, Object[] best) {
        boolean candidateOwn = ((Long) candidate[1]) != 0L;
        boolean bestOwn = ((Long) best[1]) != 0L;
        if (candidateOwn != bestOwn) {
            return candidateOwn;
        }
        Date c = (Date) candidate[3];
        Date b = (Date) best[3];
        return b == null ? c != null : c != null && c.after(b);
    }
}
