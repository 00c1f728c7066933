// Stand-in for the host API: an entity object holding values by property name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.standin.Expr;
import kd.bos.standin.Meta;
import kd.bos.standin.Orm;

/**
 * Values are kept by property name. A new object starts with the defaults of its property types
 * (0, "", false, empty entries), a boolean declared "=1" in the metadata with true. A basedata
 * property holds the referenced object (or, when set by id, the id, loaded on first
 * getDynamicObject); "name_id" reads and writes that id. A dotted name
 * that is no property of its own walks references and entries.
 */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;
    /** The properties set since the object was read from or saved to the store; null for a new object. */
    private transient Set<String> changed;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(key(p.getName()), defaultValue(p));
        }
    }

    private Object defaultValue(IDataEntityProperty p) {
        if (p instanceof ICollectionProperty) {
            return new DynamicObjectCollection(((ICollectionProperty) p).getItemType(), this);
        }
        Class<?> t = p.getPropertyType();
        if (t == Long.class) {
            return 0L;
        }
        if (t == Integer.class) {
            return 0;
        }
        if (t == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (t == Boolean.class) {
            return "1".equals(Meta.declaredDefault(p));
        }
        if (t == String.class) {
            return "";
        }
        return null;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get(type.getProperties().isEmpty() ? "id" : key(type.getProperties().get(0).getName()));
    }

    public boolean containsProperty(String name) {
        return type.getProperties().get(name) != null;
    }

    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        if (k.endsWith("_id") && type.getProperties().get(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            return refId(values.get(k.substring(0, k.length() - 3)));
        }
        int dot = name.indexOf('.');
        if (dot > 0 && values.containsKey(key(name.substring(0, dot)))) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object v = values.get(key(head));
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = (DynamicObjectCollection) v;
                return c.isEmpty() ? null : c.get(0).get(rest);
            }
            DynamicObject ref = getDynamicObject(head);
            if (ref == null) {
                return null;
            }
            return "id".equalsIgnoreCase(rest) ? ref.getPkValue() : ref.get(rest);
        }
        throw new IllegalArgumentException("property " + name + " not in " + type.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    private static Object refId(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** The object is as stored: a save writes the properties set from now on, and keeps the stored others. */
    public void setFromDatabase() {
        changed = new HashSet<>();
    }

    /** The properties set since the object was read or saved, by lower-case name; null for a new object. */
    public Set<String> getChangedProperties() {
        return changed;
    }

    public void set(String name, Object value) {
        String k = key(name);
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null && k.endsWith("_id") && type.getProperties().get(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            values.put(k.substring(0, k.length() - 3), value);
            if (changed != null) {
                changed.add(k.substring(0, k.length() - 3));
            }
            return;
        }
        if (changed != null) {
            changed.add(k);
        }
        if (p == null) {
            throw new IllegalArgumentException("property " + name + " not in " + type.getName());
        }
        if (p instanceof BasedataProp || p instanceof ICollectionProperty || value == null) {
            values.put(k, value);
            return;
        }
        Class<?> t = p.getPropertyType();
        Object v = value;
        if (t == Long.class) {
            v = Expr.convert(value, DataType.LongType);
        } else if (t == Integer.class) {
            v = Expr.convert(value, DataType.IntegerType);
        } else if (t == BigDecimal.class) {
            v = Expr.convert(value, DataType.BigDecimalType);
        } else if (t == Boolean.class) {
            v = Expr.convert(value, DataType.BooleanType);
        } else if (t == String.class && !(value instanceof String)) {
            v = value.toString();
        }
        values.put(k, v);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        Object v = refId(get(name));
        return v == null ? 0L : (Long) Expr.convert(v, DataType.LongType);
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : (Integer) Expr.convert(v, DataType.IntegerType);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : (BigDecimal) Expr.convert(v, DataType.BigDecimalType);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && Expr.truth(v);
    }

    public Date getDate(String name) {
        return (Date) Expr.convert(get(name), DataType.TimestampType);
    }

    /** The referenced object; one set by id is loaded now and kept. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        IDataEntityProperty p = type.getProperties().get(name);
        if (p instanceof BasedataProp) {
            long id = (Long) Expr.convert(v, DataType.LongType);
            if (id == 0L) {
                return null;
            }
            DynamicObject ref = Orm.loadSingle(id, ((BasedataProp) p).getBaseEntityId());
            values.put(key(name), ref);
            return ref;
        }
        throw new IllegalArgumentException("property " + name + " is no reference");
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
