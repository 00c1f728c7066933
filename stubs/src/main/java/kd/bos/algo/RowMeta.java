// Stand-in for the host API: the ordered fields of a DataSet row. A name matches its field exactly,
// or else regardless of case.
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private transient Map<String, Integer> index;
    private transient Map<String, Integer> exact;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    private Map<String, Integer> index() {
        if (index == null) {
            Map<String, Integer> m = new HashMap<>(fields.length * 2);
            Map<String, Integer> e = new HashMap<>(fields.length * 2);
            for (int i = fields.length - 1; i >= 0; i--) {
                m.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
                e.put(fields[i].getName(), i);
            }
            exact = e;
            index = m;
        }
        return index;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    /** The field of that name, or null for an unknown name when {@code check} is false. */
    public Field getField(String name, boolean check) {
        int i = getFieldIndex(name, check);
        return i < 0 ? null : fields[i];
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType[] getDataTypes() {
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = fields[i].getDataType();
        }
        return types;
    }

    /** The position of a field; an unknown name throws. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The position of a field, or -1 for an unknown name when {@code check} is false. */
    public int getFieldIndex(String name, boolean check) {
        Integer i = index().get(name.toLowerCase(Locale.ROOT));
        Integer e = exact.get(name);
        i = e != null ? e : i;
        if (i == null) {
            if (check) {
                throw new AlgoException("field not found: " + name + " in " + this);
            }
            return -1;
        }
        return i;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("RowMeta[");
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(fields[i]);
        }
        return sb.append(']').toString();
    }
}
