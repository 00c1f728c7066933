// Stand-in for the host API: entity queries, loads, saves and deletes over the store, by metadata.
package kd.bos.standin;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Turns entity property paths ("billno", "entryentity.material.number", "costaccount.id") into
 * columns of joined tables, so what the ORM writes the plug-in's own SQL reads, and back.
 */
public final class Orm {
    private Orm() {
    }

    /** Resolves paths of one query to columns, adding LEFT JOINs as paths need them. */
    static final class Paths {
        final MainEntityType root;
        final Map<String, String> aliases = new LinkedHashMap<>();
        final List<String> joins = new ArrayList<>();
        final Map<String, DataType> types = new HashMap<>();

        Paths(MainEntityType root) {
            this.root = root;
        }

        String column(String path) {
            // A number stands for itself, as in the always-false condition "1 != 1".
            if (path.matches("\\d+")) {
                return path;
            }
            String[] seg = path.split("\\.");
            DynamicObjectType type = root;
            String alias = "T0";
            String prefix = "";
            for (int i = 0; i < seg.length; i++) {
                IDataEntityProperty p = type.getProperties().get(seg[i]);
                if (p == null && i == 0) {
                    String entryPath = entryHolding(root, seg[0], "");
                    if (entryPath != null) {
                        return column(entryPath + "." + path);
                    }
                }
                if (p == null && seg[i].equalsIgnoreCase("id") && Meta.storage(type) != null) {
                    types.put(path, DataType.LongType);
                    return alias + "." + Meta.storage(type).keyColumn;
                }
                if (p == null) {
                    throw new IllegalArgumentException("property " + path + " not in " + root.getName());
                }
                prefix = prefix.isEmpty() ? seg[i] : prefix + "." + seg[i];
                String kind = Meta.kind(p);
                if ("jsonsubentry".equals(kind)) {
                    throw new IllegalArgumentException(path + ": rows kept as JSON cannot be queried by path");
                }
                if (p instanceof ICollectionProperty) {
                    DynamicObjectType item = ((ICollectionProperty) p).getItemType();
                    Meta.Storage st = Meta.storage(item);
                    String parentKey = Meta.storage(type).keyColumn;
                    alias = join(prefix, st.table, st.parentColumn, alias + "." + parentKey);
                    type = item;
                    if (i == seg.length - 1) {
                        types.put(path, DataType.LongType);
                        return alias + "." + ("mulref".equals(kind) ? "fbasedataid" : st.keyColumn);
                    }
                } else if (p instanceof BasedataProp) {
                    String col = alias + "." + p.getAlias();
                    if (i == seg.length - 1 || i == seg.length - 2 && seg[i + 1].equalsIgnoreCase("id")) {
                        types.put(path, DataType.LongType);
                        return col;
                    }
                    MainEntityType ref = Meta.type(((BasedataProp) p).getBaseEntityId());
                    alias = join(prefix, Meta.storage(ref).table, Meta.storage(ref).keyColumn, col);
                    type = ref;
                } else {
                    if (i != seg.length - 1) {
                        throw new IllegalArgumentException("property " + seg[i] + " of " + path + " is no reference");
                    }
                    types.put(path, dataType(kind));
                    return alias + "." + p.getAlias();
                }
            }
            throw new IllegalArgumentException(path);
        }

        private String join(String key, String table, String column, String on) {
            String k = key.toLowerCase(Locale.ROOT);
            String alias = aliases.get(k);
            if (alias == null) {
                alias = "T" + (aliases.size() + 1);
                aliases.put(k, alias);
                joins.add(" LEFT JOIN " + table + " " + alias + " ON " + alias + "." + column + " = " + on);
            }
            return alias;
        }

        String from() {
            return Meta.storage(root).table + " T0" + String.join("", joins);
        }
    }

    /** The path of the entry (or sub-entry) that holds {@code name}, or null. */
    private static String entryHolding(DynamicObjectType type, String name, String prefix) {
        for (IDataEntityProperty p : type.getProperties()) {
            String kind = Meta.kind(p);
            if ("entry".equals(kind) || "subentry".equals(kind)) {
                DynamicObjectType item = ((ICollectionProperty) p).getItemType();
                String path = prefix.isEmpty() ? p.getName() : prefix + "." + p.getName();
                if (item.getProperties().get(name) != null && !"id".equalsIgnoreCase(name) && !"seq".equalsIgnoreCase(name)) {
                    return path;
                }
                String deeper = entryHolding(item, name, path);
                if (deeper != null) {
                    return deeper;
                }
            }
        }
        return null;
    }

    static DataType dataType(String kind) {
        switch (kind) {
            case "long":
            case "ref":
                return DataType.LongType;
            case "int":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "date":
                return DataType.TimestampType;
            case "boolean":
                return DataType.BooleanType;
            default:
                return DataType.StringType;
        }
    }

    static String where(Paths paths, QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(f.toSql(paths::column, params));
                }
            }
        }
        return sb.toString();
    }

    /** An entity query as a table; {@code top} below 0 means all rows. */
    public static Table query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Paths paths = new Paths(Meta.type(entity));
        List<String> items = Table.splitList(selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields);
        StringBuilder select = new StringBuilder();
        List<Field> fields = new ArrayList<>();
        for (String item : items) {
            String[] ea = Table.exprAndAlias(item);
            Expr e = Expr.parse(ea[0]);
            String sql = e.toSql(paths::column);
            List<String> names = new ArrayList<>();
            e.names(names);
            Field[] nameFields = new Field[names.size()];
            for (int i = 0; i < nameFields.length; i++) {
                nameFields[i] = new Field(names.get(i), paths.types.get(names.get(i)));
            }
            e.bind(new RowMeta(nameFields));
            DataType t = e.type() == null || e.type() == DataType.NullType ? DataType.StringType : e.type();
            fields.add(new Field(ea[1], t));
            select.append(select.length() == 0 ? "" : ", ").append(sql);
        }
        List<Object> params = new ArrayList<>();
        String where = where(paths, filters, params);
        StringBuilder order = new StringBuilder();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : Table.splitList(orderBy)) {
                String[] w = o.trim().split("\\s+");
                order.append(order.length() == 0 ? " ORDER BY " : ", ").append(paths.column(w[0]));
                if (w.length > 1) {
                    order.append(' ').append(w[1]);
                }
            }
        }
        if ("sch_task".equalsIgnoreCase(entity) && where.contains("T0.fstatus") || "cal_datacheck_result".equalsIgnoreCase(entity)) {
            // Asking the schedule for task statuses, or for the result of a data check job, lets the pending tasks
            // run first, also inside a running job: one that polls the statuses or reads the result waits for the
            // jobs it dispatched.
            kd.bos.schedule.executor.JobClient.runPendingNow();
        }
        String sql = "SELECT " + select + " FROM " + paths.from() + where + order + (top >= 0 ? " LIMIT " + top : "");
        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        List<Object[]> rows = Store.query(sql, params.toArray(), rs -> {
            List<Object[]> out = new ArrayList<>();
            int n = meta.getFieldCount();
            while (rs.next()) {
                Object[] r = new Object[n];
                for (int i = 0; i < n; i++) {
                    r[i] = Expr.convert(rs.getObject(i + 1), meta.getField(i).getDataType());
                }
                out.add(r);
            }
            return out;
        });
        return new Table(meta, rows);
    }

    /** Query rows as DynamicObjects whose properties are the selected field names. */
    public static DynamicObjectCollection queryObjects(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Table t = query(entity, selectFields, filters, orderBy, top);
        DynamicObjectType type = new DynamicObjectType(entity, null);
        for (Field f : t.meta.getFields()) {
            type.addProperty(new DynamicProperty(f.getName(), f.getName(), javaClass(f.getDataType())));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] r : t.rows) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < r.length; i++) {
                o.set(i, r[i]);
            }
            result.add(o);
        }
        return result;
    }

    private static Class<?> javaClass(DataType t) {
        switch (t.getName()) {
            case "Long":
                return Long.class;
            case "Integer":
                return Integer.class;
            case "BigDecimal":
                return java.math.BigDecimal.class;
            case "Boolean":
                return Boolean.class;
            case "Date":
            case "Timestamp":
                return java.util.Date.class;
            case "Double":
                return Double.class;
            default:
                return String.class;
        }
    }

    /** The ids of the entity rows matching the filters, in id order. */
    public static List<Long> ids(String entity, QFilter[] filters) {
        Paths paths = new Paths(Meta.type(entity));
        List<Object> params = new ArrayList<>();
        String where = where(paths, filters, params);
        String key = "T0." + Meta.storage(paths.root).keyColumn;
        return Store.query("SELECT DISTINCT " + key + " FROM " + paths.from() + where + " ORDER BY " + key, params.toArray(), rs -> {
            List<Long> out = new ArrayList<>();
            while (rs.next()) {
                out.add(rs.getLong(1));
            }
            return out;
        });
    }

    // ------------------------------------------------------------ objects

    public static DynamicObject[] load(String entity, QFilter[] filters) {
        List<Long> ids = ids(entity, filters);
        return load(entity, ids.toArray());
    }

    public static DynamicObject[] load(String entity, Object[] pks) {
        MainEntityType type = Meta.type(entity);
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            List<DynamicObject> rows = readRows(type, Meta.storage(type).keyColumn, Expr.convert(pk, DataType.LongType), null);
            if (!rows.isEmpty()) {
                out.add(rows.get(0));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] objs = load(entity, new Object[]{pk});
        return objs.length == 0 ? null : objs[0];
    }

    private static List<DynamicObject> readRows(DynamicObjectType type, String keyColumn, Object key, DynamicObject parent) {
        Meta.Storage st = Meta.storage(type);
        String order = st.parentColumn == null ? "" : " ORDER BY " + (st.keyColumn.equals("fpkid") ? "fpkid" : "fseq, " + st.keyColumn);
        List<Map<String, Object>> rows = Store.query("SELECT * FROM " + st.table + " WHERE " + keyColumn + " = ?" + order, new Object[]{key}, Orm::maps);
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            DynamicObject o = new DynamicObject(type);
            for (IDataEntityProperty p : type.getProperties()) {
                String kind = Meta.kind(p);
                if ("jsonsubentry".equals(kind)) {
                    readJsonRows(o.getDynamicObjectCollection(p.getName()), (String) row.get(Meta.jsonColumn(p).toLowerCase(Locale.ROOT)));
                } else if (p instanceof ICollectionProperty) {
                    DynamicObjectCollection c = o.getDynamicObjectCollection(p.getName());
                    DynamicObjectType item = ((ICollectionProperty) p).getItemType();
                    c.addAll(readRows(item, Meta.storage(item).parentColumn, row.get(st.keyColumn), o));
                } else {
                    Object v = row.get(p.getAlias().toLowerCase(Locale.ROOT));
                    // An empty text is kept as " " (see insert) and reads back empty.
                    o.set(p.getName(), "ref".equals(kind) ? v : " ".equals(v) ? "" : Expr.convert(v, dataType(kind)));
                }
            }
            if (st.parentColumn == null) {
                o.setFromDatabase();
            }
            out.add(o);
        }
        return out;
    }

    /** Rows kept as {"data":[[...]],"index":[names]}: each value goes to the property its index names. */
    private static void readJsonRows(DynamicObjectCollection c, String json) {
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        com.alibaba.fastjson.JSONObject o = com.alibaba.fastjson.JSONObject.parseObject(json);
        com.alibaba.fastjson.JSONArray index = o.getJSONArray("index");
        com.alibaba.fastjson.JSONArray data = o.getJSONArray("data");
        DynamicObjectType item = c.getDynamicObjectType();
        for (int d = 0; data != null && d < data.size(); d++) {
            com.alibaba.fastjson.JSONArray values = data.getJSONArray(d);
            DynamicObject row = c.addNew();
            for (int i = 0; i < index.size() && i < values.size(); i++) {
                IDataEntityProperty p = item.getProperties().get(index.getString(i));
                if (p != null && !(p instanceof ICollectionProperty)) {
                    String kind = Meta.kind(p);
                    Object v = values.get(i);
                    row.set(p.getName(), "ref".equals(kind) ? v : Expr.convert(v, dataType(kind)));
                }
            }
        }
    }

    private static String jsonRows(DynamicObjectCollection c) {
        com.alibaba.fastjson.JSONArray index = new com.alibaba.fastjson.JSONArray();
        List<IDataEntityProperty> props = new ArrayList<>();
        for (IDataEntityProperty p : c.getDynamicObjectType().getProperties()) {
            if (!(p instanceof ICollectionProperty)) {
                index.add(p.getName());
                props.add(p);
            }
        }
        com.alibaba.fastjson.JSONArray data = new com.alibaba.fastjson.JSONArray();
        for (DynamicObject row : c) {
            com.alibaba.fastjson.JSONArray values = new com.alibaba.fastjson.JSONArray();
            for (IDataEntityProperty p : props) {
                Object v = row.get(p.getName());
                values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            data.add(values);
        }
        com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject();
        o.put("data", data);
        o.put("index", index);
        return o.toJSONString();
    }

    private static List<Map<String, Object>> maps(ResultSet rs) throws java.sql.SQLException {
        List<Map<String, Object>> out = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> m = new HashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                m.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
            }
            out.add(m);
        }
        return out;
    }

    /** Inserts new objects and replaces stored ones (entries included); new rows get ids. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            DynamicObjectType type = o.getDynamicObjectType();
            Meta.Storage st = Meta.storage(type);
            if (st == null) {
                throw new IllegalArgumentException("cannot save " + type.getName());
            }
            Object id = o.getPkValue();
            Map<String, Object> stored = null;
            if (id == null || Expr.toDecimal(id).signum() == 0) {
                o.set("id", Store.nextIds(1)[0]);
            } else {
                // As the host does, an object read from the store writes only what was set on it
                // since: what others stored meanwhile in its other fields stays.
                if (o.getChangedProperties() != null) {
                    List<Map<String, Object>> rows = Store.query("SELECT * FROM " + st.table + " WHERE " + st.keyColumn + " = ?", new Object[]{id}, Orm::maps);
                    stored = rows.isEmpty() ? null : rows.get(0);
                }
                delete(type, o.getPkValue());
            }
            insert(o, null, stored);
            o.setFromDatabase();
        }
    }

    /** {@code stored}: the stored row of an object read from the store, whose values its unchanged fields keep. */
    private static void insert(DynamicObject o, Object parentKey, Map<String, Object> stored) {
        DynamicObjectType type = o.getDynamicObjectType();
        Meta.Storage st = Meta.storage(type);
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (st.parentColumn != null) {
            cols.add(st.parentColumn);
            vals.add(parentKey);
        }
        List<DynamicObject> children = new ArrayList<>();
        Map<String, String> jsonColumns = new HashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if ("jsonsubentry".equals(Meta.kind(p))) {
                DynamicObjectCollection c = numberRows(o, (ICollectionProperty) p);
                if (!c.isEmpty()) {
                    jsonColumns.put(Meta.jsonColumn(p).toLowerCase(Locale.ROOT), jsonRows(c));
                }
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if ("jsonsubentry".equals(Meta.kind(p))) {
                continue;
            }
            if (jsonColumns.containsKey(p.getAlias() == null ? "" : p.getAlias().toLowerCase(Locale.ROOT))) {
                continue;
            }
            if (p instanceof ICollectionProperty) {
                children.addAll(numberRows(o, (ICollectionProperty) p));
                continue;
            }
            cols.add(p.getAlias());
            String column = p.getAlias().toLowerCase(Locale.ROOT);
            if (stored != null && stored.containsKey(column) && !o.getChangedProperties().contains(p.getName().toLowerCase(Locale.ROOT))) {
                vals.add(stored.get(column));
                continue;
            }
            Object v = o.get(p.getName());
            if (p instanceof BasedataProp) {
                v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? 0L : v;
            } else if (v instanceof String && ((String) v).isEmpty()) {
                v = " ";
            }
            vals.add(v);
        }
        for (Map.Entry<String, String> j : jsonColumns.entrySet()) {
            cols.add(j.getKey());
            vals.add(j.getValue());
        }
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            q.append(i == 0 ? "?" : ",?");
        }
        Store.execute("INSERT INTO " + st.table + " (" + String.join(",", cols) + ") VALUES (" + q + ")", vals.toArray());
        Object key = o.getPkValue();
        for (DynamicObject child : children) {
            insert(child, key, null);
        }
    }

    /** The rows of a collection of {@code o}, each new one given an id (its first property) and, when it has one, its seq. */
    private static DynamicObjectCollection numberRows(DynamicObject o, ICollectionProperty p) {
        DynamicObjectCollection c = o.getDynamicObjectCollection(p.getName());
        String idProperty = p.getItemType().getProperties().get(0).getName();
        int seq = 0;
        for (DynamicObject child : c) {
            seq++;
            Object cid = child.getPkValue();
            if (cid == null || Expr.toDecimal(cid).signum() == 0) {
                child.set(idProperty, Store.nextIds(1)[0]);
            }
            if (child.containsProperty("seq") && child.getInt("seq") == 0) {
                child.set("seq", seq);
            }
        }
        return c;
    }

    /** Deletes a stored object of {@code type} with its entries. */
    static void delete(DynamicObjectType type, Object key) {
        Meta.Storage st = Meta.storage(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty && !"jsonsubentry".equals(Meta.kind(p))) {
                DynamicObjectType item = ((ICollectionProperty) p).getItemType();
                Meta.Storage is = Meta.storage(item);
                List<Object> childKeys = Store.query("SELECT " + is.keyColumn + " FROM " + is.table + " WHERE " + is.parentColumn + " = ?",
                        new Object[]{key}, rs -> {
                            List<Object> l = new ArrayList<>();
                            while (rs.next()) {
                                l.add(rs.getObject(1));
                            }
                            return l;
                        });
                for (Object ck : childKeys) {
                    delete(item, ck);
                }
            }
        }
        Store.execute("DELETE FROM " + st.table + " WHERE " + st.keyColumn + " = ?", new Object[]{key});
    }

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = Meta.type(entity);
        List<Long> ids = ids(entity, filters);
        for (Long id : ids) {
            delete(type, id);
        }
        return ids.size();
    }

    public static void delete(String entity, Object[] pks) {
        MainEntityType type = Meta.type(entity);
        Set<Object> keys = new LinkedHashSet<>(Arrays.asList(pks));
        for (Object k : keys) {
            delete(type, Expr.convert(k, DataType.LongType));
        }
    }
}
