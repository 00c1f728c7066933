// Stand-in for the host API: an entity query condition: property, compare operator and value,
// combined with and / or. The ORM stand-in renders it as a parameterised WHERE.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Expr;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    /** A condition given as an expression text (QFilter.of). */
    private final String expression;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, String expression) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        this.expression = expression;
    }

    public static QFilter of(String expression) {
        return new QFilter(null, null, null, expression);
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value, expression);
        for (Object[] n : nests) {
            c.nests.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Renders this condition as SQL; {@code columns} maps a property path to its column and
     * {@code params} receives the values.
     */
    public String toSql(Function<String, String> columns, List<Object> params) {
        StringBuilder sb = new StringBuilder("(");
        if (expression != null) {
            sb.append(Expr.parse(expression).toSql(columns));
        } else {
            leafSql(sb, columns, params);
        }
        for (Object[] n : nests) {
            sb.append(' ').append(((String) n[0]).toUpperCase(Locale.ROOT)).append(' ')
                    .append(((QFilter) n[1]).toSql(columns, params));
        }
        return sb.append(')').toString();
    }

    private void leafSql(StringBuilder sb, Function<String, String> columns, List<Object> params) {
        String col = columns.apply(property);
        switch (cp) {
            case "is null":
                sb.append(col).append(" IS NULL");
                return;
            case "is not null":
                sb.append(col).append(" IS NOT NULL");
                return;
            case "in":
            case "not in": {
                Collection<?> items = items();
                if (items.isEmpty()) {
                    sb.append("in".equals(cp) ? "1=0" : "1=1");
                    return;
                }
                sb.append(col).append("in".equals(cp) ? " IN (" : " NOT IN (");
                boolean first = true;
                for (Object item : items) {
                    sb.append(first ? "?" : ",?");
                    params.add(plain(item));
                    first = false;
                }
                sb.append(')');
                return;
            }
            default:
                sb.append(col).append(' ').append("==".equals(cp) ? "=" : cp).append(" ?");
                params.add(plain(value));
        }
    }

    private Collection<?> items() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long v : (long[]) value) {
                l.add(v);
            }
            return l;
        }
        return java.util.Collections.singletonList(value);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    /** The condition as a DataSet expression, e.g. "costsubelement in (1,2)". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        if (expression != null) {
            sb.append(expression);
        } else if (cp.startsWith("is")) {
            sb.append(property).append(' ').append(cp);
        } else if (cp.endsWith("in")) {
            sb.append(property).append(' ').append(cp).append(" (");
            boolean first = true;
            for (Object item : items()) {
                sb.append(first ? "" : ",").append(literal(item));
                first = false;
            }
            sb.append(')');
        } else {
            sb.append(property).append(' ').append(cp).append(' ').append(literal(value));
        }
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return sb.append(')').toString();
    }

    private static String literal(Object v) {
        Object p = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        if (p == null) {
            return "null";
        }
        if (p instanceof Number || p instanceof Boolean) {
            return p.toString();
        }
        if (p instanceof Date) {
            return "to_date('" + new java.sql.Timestamp(((Date) p).getTime()) + "','yyyy-MM-dd HH:mm:ss')";
        }
        return "'" + p.toString().replace("'", "''") + "'";
    }
}
