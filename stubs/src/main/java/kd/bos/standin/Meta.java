// Stand-in for the host API: entity metadata, read from "host-entities.meta" (the host's entities,
// in stubs/) and "entities.meta" and "forms.meta" (the plug-in's entities and forms, in the main
// resources).
package kd.bos.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * The metadata file is indented text, one line a type or property:
 * <pre>
 * entity cal_task t_cal_task          (or: basedata bd_material t_bd_material; "@fkey" after the
 *                                     table names a key column other than fid)
 *   calnumber text                    name, type [referenced entity] [@column]
 *   costaccount ref cal_bd_costaccount
 *   isupdatecost boolean =1           "=value": the column's default where the host's table has one
 *   entryentity entry t_cal_taskentry entries (and "subentry") nest one level deeper
 *     qty decimal
 *   mulorg mulref bos_org t_cal_task_mulorg
 * </pre>
 * A form of the plug-in is declared the same way: "form name [entity]". A form bound to an entity
 * (a bill form) takes that entity's data; otherwise its own fields are declared under it (they are
 * not stored). Lines "key control kind" (button, label, progressbar, toolbar, text) name the
 * form's controls that are not fields; on a list, kind "filter" names a common filter column.
 * A "jsonsubentry COLUMN" keeps its rows as JSON in that column of its parent entry:
 * {"data":[[values in property order]...],"index":[property names]}.
 * Types: text, long, int, decimal, date, boolean, ref, entry, subentry, jsonsubentry, mulref. A column defaults
 * to "f" + name ("f" + name + "id" for ref). Implicit keys: a main type has id (fid); an entry has
 * id (fentryid), seq (fseq) and its parent's fid; a sub-entry has id (fdetailid), seq and its
 * entry's fentryid; a mulref table has fpkid, fid (the owner) and fbasedataid.
 */
public final class Meta {
    private static Map<String, MainEntityType> entities;
    private static final Map<String, MainEntityType> FORMS = new LinkedHashMap<>();
    private static final Map<String, String> BOUND_FORMS = new LinkedHashMap<>();
    private static final Map<String, Map<String, String>> CONTROLS = new LinkedHashMap<>();

    private Meta() {
    }

    /** Where a type keeps its rows: table, key column and the column that points to the parent. */
    public static final class Storage {
        public final String table;
        public final String keyColumn;
        public final String parentColumn;

        Storage(String table, String keyColumn, String parentColumn) {
            this.table = table;
            this.keyColumn = keyColumn;
            this.parentColumn = parentColumn;
        }
    }

    private static final Map<DynamicObjectType, Storage> STORAGE = new java.util.IdentityHashMap<>();
    private static final Map<IDataEntityProperty, String> KINDS = new java.util.IdentityHashMap<>();
    private static final Map<IDataEntityProperty, String> REFS = new java.util.IdentityHashMap<>();

    public static synchronized Map<String, MainEntityType> entities() {
        if (entities == null) {
            Map<String, MainEntityType> map = new LinkedHashMap<>();
            try {
                for (String name : new String[]{"host-entities.meta", "entities.meta", "forms.meta"}) {
                    Enumeration<URL> urls = Meta.class.getClassLoader().getResources(name);
                    while (urls.hasMoreElements()) {
                        URL url = urls.nextElement();
                        try (BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                            parse(r, map, url.toString());
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            entities = map;
        }
        return entities;
    }

    public static MainEntityType type(String entity) {
        MainEntityType t = entities().get(entity.toLowerCase(Locale.ROOT));
        if (t == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        return t;
    }

    /** The data type of a form: its bound entity's, or its own fields'. */
    public static MainEntityType form(String formId) {
        entities();
        String key = formId.toLowerCase(Locale.ROOT);
        MainEntityType t = FORMS.get(key);
        return t != null ? t : type(BOUND_FORMS.getOrDefault(key, formId));
    }

    /** The controls of a form that are not fields: key to kind. */
    public static Map<String, String> controls(String formId) {
        entities();
        Map<String, String> c = CONTROLS.get(formId.toLowerCase(Locale.ROOT));
        return c == null ? new LinkedHashMap<>() : c;
    }

    public static boolean exists(String entity) {
        return entities().containsKey(entity.toLowerCase(Locale.ROOT));
    }

    public static Storage storage(DynamicObjectType type) {
        return STORAGE.get(type);
    }

    private static final Map<IDataEntityProperty, String> JSON_COLUMNS = new java.util.IdentityHashMap<>();
    /** The column default of a property declared with "=value", where the host's table has its own. */
    private static final Map<IDataEntityProperty, String> DEFAULTS = new java.util.IdentityHashMap<>();

    /** The default declared for a property ("=value"), which a new object also starts with; null when none. */
    public static String declaredDefault(IDataEntityProperty p) {
        return DEFAULTS.get(p);
    }

    /** The parent column that holds the rows of a jsonsubentry property. */
    public static String jsonColumn(IDataEntityProperty p) {
        return JSON_COLUMNS.get(p);
    }

    /** text, long, int, decimal, date, boolean, ref, entry, subentry, jsonsubentry or mulref. */
    public static String kind(IDataEntityProperty p) {
        return KINDS.get(p);
    }

    /** The entity a ref or mulref property points to. */
    public static String refEntity(IDataEntityProperty p) {
        return REFS.get(p);
    }

    private static String currentForm;

    private static void parse(BufferedReader r, Map<String, MainEntityType> map, String source) throws IOException {
        List<DynamicObjectType> stack = new ArrayList<>();
        List<Integer> indents = new ArrayList<>();
        String line;
        int no = 0;
        while ((line = r.readLine()) != null) {
            no++;
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            int indent = line.indexOf(trimmed.charAt(0));
            String[] w = trimmed.split("\\s+");
            if (indent == 0 && "form".equals(w[0])) {
                String form = w[1].toLowerCase(Locale.ROOT);
                MainEntityType t = w.length > 2 ? null : new MainEntityType(w[1], null);
                if (t != null) {
                    FORMS.put(form, t);
                } else {
                    BOUND_FORMS.put(form, w[2]);
                }
                CONTROLS.put(form, new LinkedHashMap<>());
                stack.clear();
                indents.clear();
                stack.add(t);
                indents.add(0);
                currentForm = form;
                continue;
            }
            if (indent == 0) {
                currentForm = null;
                MainEntityType t = "basedata".equals(w[0]) ? new BasedataEntityType(w[1], w[2]) : new MainEntityType(w[1], w[2]);
                String key = w.length > 3 && w[3].startsWith("@") ? w[3].substring(1) : "fid";
                STORAGE.put(t, new Storage(w[2], key, null));
                add(t, "id", "long", null, key);
                map.put(w[1].toLowerCase(Locale.ROOT), t);
                stack.clear();
                indents.clear();
                stack.add(t);
                indents.add(0);
                continue;
            }
            while (indents.get(indents.size() - 1) >= indent) {
                indents.remove(indents.size() - 1);
                stack.remove(stack.size() - 1);
            }
            if (stack.isEmpty()) {
                throw new IllegalStateException(source + ":" + no + ": property outside an entity");
            }
            DynamicObjectType owner = stack.get(stack.size() - 1);
            String name = w[0];
            String kind = w[1];
            if ("control".equals(kind)) {
                CONTROLS.get(currentForm).put(name.toLowerCase(Locale.ROOT), w[2]);
                continue;
            }
            String column = null;
            String ref = null;
            String defaultValue = null;
            for (int i = 2; i < w.length; i++) {
                if (w[i].startsWith("@")) {
                    column = w[i].substring(1);
                } else if (w[i].startsWith("=")) {
                    defaultValue = w[i].substring(1);
                } else if (ref == null) {
                    ref = w[i];
                }
            }
            switch (kind) {
                case "entry":
                case "subentry":
                case "jsonsubentry": {
                    // a jsonsubentry keeps its rows as JSON in its parent's column named by ref
                    boolean json = "jsonsubentry".equals(kind);
                    String key = "entry".equals(kind) ? "fentryid" : "fdetailid";
                    EntryType et = new EntryType(name, json ? null : ref);
                    STORAGE.put(et, json ? new Storage(null, key, null) : new Storage(ref, key, "entry".equals(kind) ? "fid" : "fentryid"));
                    add(et, "id", "long", null, key);
                    add(et, "seq", "int", null, "fseq");
                    DynamicCollectionProperty p = addCollection(owner, name, kind, et);
                    if (json) {
                        JSON_COLUMNS.put(p, ref);
                    }
                    stack.add(et);
                    indents.add(indent);
                    break;
                }
                case "mulref": {
                    String table = w.length > 3 ? w[3] : null;
                    DynamicObjectType item = new DynamicObjectType(name, table);
                    STORAGE.put(item, new Storage(table, "fpkid", "fid"));
                    add(item, "pkid", "long", null, "fpkid");
                    add(item, "fbasedataid", "ref", ref, "fbasedataid");
                    REFS.put(addCollection(owner, name, kind, item), ref);
                    break;
                }
                default:
                    add(owner, name, kind, ref, column != null ? column : "ref".equals(kind) ? "f" + name + "id" : "f" + name);
                    if (defaultValue != null) {
                        DEFAULTS.put(owner.findProperty(name), defaultValue);
                    }
            }
        }
    }

    /** Adds to {@code owner} the collection property of that name and kind whose rows are of type {@code item}. */
    private static DynamicCollectionProperty addCollection(DynamicObjectType owner, String name, String kind, DynamicObjectType item) {
        item.setParent(owner);
        DynamicCollectionProperty p = new DynamicCollectionProperty(name, item);
        p.setParent(owner);
        owner.addProperty(p);
        KINDS.put(p, kind);
        return p;
    }

    private static void add(DynamicObjectType owner, String name, String kind, String ref, String column) {
        DynamicProperty p;
        if ("ref".equals(kind)) {
            p = new BasedataProp(name, column, ref);
            REFS.put(p, ref);
        } else {
            p = new DynamicProperty(name, column, javaType(kind));
        }
        p.setParent(owner);
        owner.addProperty(p);
        KINDS.put(p, kind);
    }

    private static Class<?> javaType(String kind) {
        switch (kind) {
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "date":
                return Date.class;
            case "boolean":
                return Boolean.class;
            case "text":
                return String.class;
            default:
                throw new IllegalArgumentException("unknown property type " + kind);
        }
    }

    static String sqlType(String kind) {
        switch (kind) {
            case "long":
            case "ref":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(38,10) DEFAULT 0";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            default:
                return "VARCHAR DEFAULT ' '";
        }
    }

    /** Creates the tables of all types that are missing in the store. */
    static void createTables(Connection c) throws SQLException {
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        for (MainEntityType t : entities().values()) {
            collect(t, tables);
        }
        try (Statement st = c.createStatement()) {
            for (Map.Entry<String, Map<String, String>> e : tables.entrySet()) {
                StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(e.getKey()).append(" (");
                boolean first = true;
                for (Map.Entry<String, String> col : e.getValue().entrySet()) {
                    sb.append(first ? "" : ", ").append(col.getKey()).append(' ').append(col.getValue());
                    first = false;
                }
                st.execute(sb.append(')').toString());
                for (Map.Entry<String, String> col : e.getValue().entrySet()) {
                    st.execute("ALTER TABLE " + e.getKey() + " ADD COLUMN IF NOT EXISTS " + col.getKey() + ' ' + col.getValue());
                }
            }
        }
    }

    private static void collect(DynamicObjectType t, Map<String, Map<String, String>> tables) {
        Storage s = STORAGE.get(t);
        if (s == null || s.table == null) {
            return;
        }
        Map<String, String> cols = tables.computeIfAbsent(s.table.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
        cols.putIfAbsent(s.keyColumn, "BIGINT NOT NULL PRIMARY KEY");
        if (s.parentColumn != null) {
            cols.putIfAbsent(s.parentColumn, "BIGINT DEFAULT 0");
        }
        for (IDataEntityProperty p : t.getProperties()) {
            String kind = KINDS.get(p);
            if ("entry".equals(kind) || "subentry".equals(kind) || "mulref".equals(kind)) {
                collect(((DynamicCollectionProperty) p).getItemType(), tables);
            } else if ("jsonsubentry".equals(kind)) {
                cols.putIfAbsent(JSON_COLUMNS.get(p).toLowerCase(Locale.ROOT), "VARCHAR");
            } else {
                String sqlType = sqlType(kind);
                if (DEFAULTS.containsKey(p)) {
                    sqlType = sqlType.replaceAll("DEFAULT .*", "DEFAULT '" + DEFAULTS.get(p).replace("'", "''") + "'");
                }
                cols.putIfAbsent(p.getAlias().toLowerCase(Locale.ROOT), sqlType);
            }
        }
    }
}
