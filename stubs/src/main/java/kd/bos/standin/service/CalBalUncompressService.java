// Stand-in for the host API: the cal app's service that hands out balance rows uncompressed.
package kd.bos.standin.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CachedDataSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.CalAppData;
import kd.bos.standin.Meta;
import kd.bos.standin.Orm;
import kd.bos.standin.RowsDataSet;
import kd.bos.standin.Table;

/**
 * The rows of a balance entity (cal_bal unless another is named) that match any of the filters,
 * with every property of the entity under its own name, kept as a cached DataSet whose id is
 * returned. With the cal app parameter cal_bal_data_compression on, the balance keeps a dimension
 * combination's quantity on one of its element rows; the rows handed out carry it on every element
 * row, as an uncompressed balance does, unless {@code keepCompressed}. With {@code summary} the
 * element rows of a combination and period are added up into one row (element fields 0).
 */
public class CalBalUncompressService {
    private static final String BALANCE = "cal_bal";
    private static final Set<String> QTY_FIELDS = new HashSet<>(Arrays.asList("baseqty_bal", "baseqty_in"));
    private static final Set<String> ELEMENT_FIELDS = new HashSet<>(Arrays.asList("id", "costelement", "costsubelement"));

    public String getBalancDataSetDetail(Boolean keepCompressed, Boolean summary, String balanceEntity, List<QFilter> filters) {
        String entity = balanceEntity == null || balanceEntity.trim().isEmpty() ? BALANCE : balanceEntity.trim();
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty p : Meta.type(entity).getProperties()) {
            if (!(p instanceof ICollectionProperty)) {
                fields.add(p.getName());
            }
        }
        Table rows = null;
        Set<Object> seen = new HashSet<>();
        List<QFilter> all = filters == null || filters.isEmpty() ? java.util.Collections.singletonList(null) : filters;
        for (QFilter f : all) {
            Table t = Orm.query(entity, String.join(",", fields), f == null ? null : f.toArray(), "id", -1);
            if (rows == null) {
                rows = new Table(t.meta, new ArrayList<>());
            }
            for (Object[] r : t.rows) {
                if (seen.add(r[0])) {
                    rows.rows.add(r);
                }
            }
        }
        boolean storedCompressed = CalAppData.isOn("cal_bal_data_compression");
        if (fields.containsAll(QTY_FIELDS) && fields.contains("costsubelement")) {
            if (storedCompressed && !Boolean.TRUE.equals(keepCompressed)) {
                spreadQuantity(rows, fields);
            } else if (!storedCompressed && Boolean.TRUE.equals(keepCompressed)) {
                keepQuantityOnOneRow(rows, fields);
            }
        }
        if (Boolean.TRUE.equals(summary) && fields.contains("costsubelement")) {
            rows = summarize(rows, fields, Boolean.TRUE.equals(keepCompressed));
        }
        return CachedDataSet.put(RowsDataSet.of(rows));
    }

    /** The combination of a row: every field but the element fields and the figures. */
    private static List<Object> combination(Object[] r, List<String> fields, Table t) {
        List<Object> key = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            String name = fields.get(i);
            if (!ELEMENT_FIELDS.contains(name) && t.meta.getField(i).getDataType() != kd.bos.algo.DataType.BigDecimalType) {
                key.add(r[i]);
            }
        }
        return key;
    }

    private static Map<List<Object>, List<Object[]>> byCombination(Table t, List<String> fields) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : t.rows) {
            groups.computeIfAbsent(combination(r, fields, t), k -> new ArrayList<>()).add(r);
        }
        return groups;
    }

    /** Each element row of a combination gets the combination's quantities, which a compressed balance keeps on one row. */
    private static void spreadQuantity(Table t, List<String> fields) {
        for (List<Object[]> group : byCombination(t, fields).values()) {
            for (String q : QTY_FIELDS) {
                int i = fields.indexOf(q);
                BigDecimal sum = total(group, i);
                for (Object[] r : group) {
                    r[i] = sum;
                }
            }
        }
    }

    /** Only one element row of a combination keeps the quantities: the default material sub-element's, else the first. */
    private static void keepQuantityOnOneRow(Table t, List<String> fields) {
        int sub = fields.indexOf("costsubelement");
        for (List<Object[]> group : byCombination(t, fields).values()) {
            Object[] holder = group.stream().filter(r -> r[sub] != null && ((Number) r[sub]).longValue() == CalAppData.DEFAULT_SUBELEMENT)
                    .findFirst().orElse(group.get(0));
            for (Object[] r : group) {
                if (r != holder) {
                    for (String q : QTY_FIELDS) {
                        r[fields.indexOf(q)] = BigDecimal.ZERO;
                    }
                }
            }
        }
    }

    /** One row per combination: amounts added up over the elements, quantities taken once (added up when kept on one row). */
    private static Table summarize(Table t, List<String> fields, boolean qtyOnOneRow) {
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : byCombination(t, fields).values()) {
            Object[] sum = group.get(0).clone();
            for (int i = 0; i < fields.size(); i++) {
                String name = fields.get(i);
                if ("costelement".equals(name) || "costsubelement".equals(name)) {
                    sum[i] = 0L;
                } else if (QTY_FIELDS.contains(name) ? qtyOnOneRow : t.meta.getField(i).getDataType() == kd.bos.algo.DataType.BigDecimalType) {
                    sum[i] = total(group, i);
                }
            }
            out.add(sum);
        }
        return new Table(t.meta, out);
    }

    /** The figures of a column added up over the rows. */
    private static BigDecimal total(List<Object[]> rows, int i) {
        BigDecimal total = BigDecimal.ZERO;
        for (Object[] r : rows) {
            total = total.add(CalAppData.decimal(r[i]));
        }
        return total;
    }
}
