// Stand-in for the host API: the expression language of the host's DataSet and ORM select lists.
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/**
 * A small SQL-like expression language: literals (1, 0L, 0.00, 'text', true, null), field names
 * (dotted paths allowed), + - * / %, comparisons (= == <> != < <= > >=), and / or / not (also && || !), in,
 * like, is [not] null, between, case when, cast(x as type) and a few functions. An expression is
 * parsed once, bound to a RowMeta and evaluated per row; the ORM renders the same tree as SQL.
 */
public abstract class Expr {

    /** Evaluates against a row bound by {@link #bind}. */
    public abstract Object eval(Object[] row);

    /** The value type, known after binding. */
    public abstract DataType type();

    /** Appends this expression as SQL; {@code names} maps a field path to a column reference. */
    public abstract void sql(StringBuilder sb, Function<String, String> names);

    /** Resolves field names to positions of {@code meta}. */
    public abstract void bind(RowMeta meta);

    /** Collects the field paths used. */
    public abstract void names(List<String> out);

    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.expr();
        if (p.peek().kind != Tok.EOF) {
            throw new IllegalArgumentException("unexpected '" + p.peek().text + "' in expression: " + text);
        }
        return e;
    }

    public static Expr compile(String text, RowMeta meta) {
        return compile(text, meta, null);
    }

    private static final ThreadLocal<java.util.Map<String, Object>> VARS = new ThreadLocal<>();

    /** Binds to {@code meta}; a name that is no field is taken from {@code vars} when given. */
    public static Expr compile(String text, RowMeta meta, java.util.Map<String, Object> vars) {
        Expr e = parse(text);
        VARS.set(vars);
        try {
            e.bind(meta);
        } finally {
            VARS.remove();
        }
        return e;
    }

    /** The bare field path when the expression is only a field reference, else null. */
    public String fieldPath() {
        return this instanceof Ident ? ((Ident) this).path : null;
    }

    public String toSql(Function<String, String> names) {
        StringBuilder sb = new StringBuilder();
        sql(sb, names);
        return sb.toString();
    }

    public static boolean truth(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString());
    }

    // ---------------------------------------------------------------- values

    /** Compares two values of possibly different types; nulls sort first. */
    public static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Number && b instanceof String || a instanceof String && b instanceof Number) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof String) {
            return compare(a, toDate(b));
        }
        if (a instanceof String && b instanceof Date) {
            return compare(toDate(a), b);
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean same(Object a, Object b) {
        return a != null && b != null && compare(a, b) == 0;
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        String[] patterns = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            if (s.length() >= pattern.length() - 2) {
                try {
                    return new SimpleDateFormat(pattern).parse(s);
                } catch (java.text.ParseException ignored) {
                    // try the next pattern
                }
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** Converts a value to the Java class that a column of {@code type} holds. */
    public static Object convert(Object v, DataType type) {
        if (v == null || type == null) {
            return v;
        }
        switch (type.getName()) {
            case "String":
                return v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()).toString() : v.toString();
            case "Integer":
                return v instanceof Integer ? v : v instanceof Boolean ? ((Boolean) v ? 1 : 0) : toDecimal(v).intValue();
            case "Long":
                return v instanceof Long ? v : v instanceof Boolean ? ((Boolean) v ? 1L : 0L) : toDecimal(v).longValue();
            case "Double":
                return v instanceof Double ? v : toDecimal(v).doubleValue();
            case "BigDecimal":
                return toDecimal(v);
            case "Boolean":
                return v instanceof Boolean ? v : truth(v);
            case "Date":
            case "Timestamp":
                Date d = toDate(v);
                return d instanceof java.sql.Timestamp ? d : new java.sql.Timestamp(d.getTime());
            default:
                return v;
        }
    }

    /** The type of a Java value, for values whose column type is not declared. */
    public static DataType typeOf(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return DataType.IntegerType;
        }
        if (v instanceof Long) {
            return DataType.LongType;
        }
        if (v instanceof BigDecimal) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Double || v instanceof Float) {
            return DataType.DoubleType;
        }
        if (v instanceof Boolean) {
            return DataType.BooleanType;
        }
        if (v instanceof Date) {
            return DataType.TimestampType;
        }
        return DataType.StringType;
    }

    private static int rank(DataType t) {
        if (t == null) {
            return -1;
        }
        switch (t.getName()) {
            case "Integer":
                return 1;
            case "Long":
                return 2;
            case "BigDecimal":
                return 3;
            case "Double":
                return 4;
            default:
                return 0;
        }
    }

    /** The wider of two numeric types; a non-numeric side leaves the other. */
    public static DataType wider(DataType a, DataType b) {
        if (a == null || a == DataType.NullType) {
            return b;
        }
        if (b == null || b == DataType.NullType) {
            return a;
        }
        return rank(b) > rank(a) ? b : a;
    }

    /** The widest type of the expressions (see {@link #wider}), null for none. */
    static DataType widest(List<Expr> exprs) {
        DataType t = null;
        for (Expr e : exprs) {
            t = wider(t, e.type());
        }
        return t;
    }

    static Object arith(char op, Object a, Object b, DataType type) {
        if (a == null || b == null) {
            return null;
        }
        if (op == '+' && (a instanceof String || b instanceof String) && type == DataType.StringType) {
            return a.toString() + b.toString();
        }
        if (type == DataType.DoubleType) {
            double x = ((Number) convert(a, DataType.DoubleType)).doubleValue();
            double y = ((Number) convert(b, DataType.DoubleType)).doubleValue();
            switch (op) {
                case '+': return x + y;
                case '-': return x - y;
                case '*': return x * y;
                case '/': return y == 0 ? null : x / y;
                default: return x % y;
            }
        }
        if ((type == DataType.IntegerType || type == DataType.LongType) && op != '/') {
            long x = toDecimal(a).longValue();
            long y = toDecimal(b).longValue();
            long r;
            switch (op) {
                case '+': r = x + y; break;
                case '-': r = x - y; break;
                case '*': r = x * y; break;
                default:
                    if (y == 0) {
                        return null;
                    }
                    r = x % y;
            }
            return type == DataType.IntegerType ? (Object) (int) r : (Object) r;
        }
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            case '/':
                if (y.signum() == 0) {
                    return null;
                }
                BigDecimal q = x.divide(y, MathContext.DECIMAL128);
                return q.scale() > 10 ? q.setScale(10, RoundingMode.HALF_UP) : q;
            default:
                return y.signum() == 0 ? null : x.remainder(y);
        }
    }

    // ---------------------------------------------------------------- nodes

    static class Literal extends Expr {
        final Object value;
        final DataType type;

        Literal(Object value, DataType type) {
            this.value = value;
            this.type = type;
        }

        public Object eval(Object[] row) {
            return value;
        }

        public DataType type() {
            return type;
        }

        public void sql(StringBuilder sb, Function<String, String> names) {
            if (value == null) {
                sb.append("NULL");
            } else if (value instanceof String) {
                sb.append('\'').append(((String) value).replace("'", "''")).append('\'');
            } else if (value instanceof Boolean) {
                sb.append((Boolean) value ? "'1'" : "'0'");
            } else if (value instanceof BigDecimal) {
                sb.append(((BigDecimal) value).toPlainString());
            } else {
                sb.append(value);
            }
        }

        public void bind(RowMeta meta) {
        }

        public void names(List<String> out) {
        }
    }

    static final class Ident extends Expr {
        final String path;
        int index = -1;
        DataType type;
        Object constant;

        Ident(String path) {
            this.path = path;
        }

        public Object eval(Object[] row) {
            return index < 0 ? constant : row[index];
        }

        public DataType type() {
            return type;
        }

        public void sql(StringBuilder sb, Function<String, String> names) {
            sb.append(names.apply(path));
        }

        public void bind(RowMeta meta) {
            index = meta.getFieldIndex(path, false);
            java.util.Map<String, Object> vars = VARS.get();
            if (index < 0 && vars != null && vars.containsKey(path)) {
                constant = vars.get(path);
                type = typeOf(constant);
                return;
            }
            if (index < 0) {
                throw new IllegalArgumentException("field not found: " + path + " in " + meta);
            }
            type = meta.getField(index).getDataType();
        }

        public void names(List<String> out) {
            out.add(path);
        }
    }

    /** A '?' placeholder; only used when rendering SQL. */
    static final class Param extends Literal {
        Param() {
            super(null, DataType.NullType);
        }

        @Override
        public void sql(StringBuilder sb, Function<String, String> names) {
            sb.append('?');
        }
    }

    static final class Unary extends Expr {
        final String op;
        final Expr arg;

        Unary(String op, Expr arg) {
            this.op = op;
            this.arg = arg;
        }

        public Object eval(Object[] row) {
            Object v = arg.eval(row);
            if ("not".equals(op)) {
                return v == null ? null : !truth(v);
            }
            return v == null ? null : arith('-', 0, v, type());
        }

        public DataType type() {
            return "not".equals(op) ? DataType.BooleanType : wider(DataType.IntegerType, arg.type());
        }

        public void sql(StringBuilder sb, Function<String, String> names) {
            sb.append("not".equals(op) ? "NOT (" : "-(");
            arg.sql(sb, names);
            sb.append(')');
        }

        public void bind(RowMeta meta) {
            arg.bind(meta);
        }

        public void names(List<String> out) {
            arg.names(out);
        }
    }

    static final class Binary extends Expr {
        final String op;
        final Expr left;
        final Expr right;

        Binary(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        public Object eval(Object[] row) {
            switch (op) {
                case "and": {
                    Object a = left.eval(row);
                    if (a != null && !truth(a)) {
                        return false;
                    }
                    Object b = right.eval(row);
                    if (b != null && !truth(b)) {
                        return false;
                    }
                    return a == null || b == null ? null : true;
                }
                case "or": {
                    Object a = left.eval(row);
                    if (truth(a)) {
                        return true;
                    }
                    Object b = right.eval(row);
                    if (truth(b)) {
                        return true;
                    }
                    return a == null || b == null ? null : false;
                }
                default:
                    break;
            }
            Object a = left.eval(row);
            Object b = right.eval(row);
            switch (op) {
                case "=":
                    return a == null || b == null ? null : compare(a, b) == 0;
                case "<>":
                    return a == null || b == null ? null : compare(a, b) != 0;
                case "<":
                    return a == null || b == null ? null : compare(a, b) < 0;
                case "<=":
                    return a == null || b == null ? null : compare(a, b) <= 0;
                case ">":
                    return a == null || b == null ? null : compare(a, b) > 0;
                case ">=":
                    return a == null || b == null ? null : compare(a, b) >= 0;
                case "like":
                    return a == null || b == null ? null : likeMatch(a.toString(), b.toString());
                default:
                    return arith(op.charAt(0), a, b, type());
            }
        }

        static boolean likeMatch(String s, String pattern) {
            StringBuilder re = new StringBuilder();
            for (char c : pattern.toCharArray()) {
                if (c == '%') {
                    re.append(".*");
                } else if (c == '_') {
                    re.append('.');
                } else {
                    re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
                }
            }
            return s.matches(re.toString());
        }

        public DataType type() {
            switch (op) {
                case "+":
                    if (left.type() == DataType.StringType || right.type() == DataType.StringType) {
                        return DataType.StringType;
                    }
                    return wider(left.type(), right.type());
                case "-":
                case "*":
                case "%":
                    return wider(left.type(), right.type());
                case "/": {
                    DataType t = wider(left.type(), right.type());
                    return t == DataType.DoubleType ? t : DataType.BigDecimalType;
                }
                default:
                    return DataType.BooleanType;
            }
        }

        public void sql(StringBuilder sb, Function<String, String> names) {
            sb.append('(');
            left.sql(sb, names);
            sb.append(' ').append(op.toUpperCase(Locale.ROOT)).append(' ');
            right.sql(sb, names);
            sb.append(')');
        }

        public void bind(RowMeta meta) {
            left.bind(meta);
            right.bind(meta);
        }

        public void names(List<String> out) {
            left.names(out);
            right.names(out);
        }
    }

    static final class In extends Expr {
        final Expr arg;
        final List<Expr> items;
        final boolean not;

        In(Expr arg, List<Expr> items, boolean not) {
            this.arg = arg;
            this.items = items;
            this.not = not;
        }

        public Object eval(Object[] row) {
            Object v = arg.eval(row);
            if (v == null) {
                return null;
            }
            for (Expr item : items) {
                if (same(v, item.eval(row))) {
                    return !not;
                }
            }
            return not;
        }

        public DataType type() {
            return DataType.BooleanType;
        }

        public void sql(StringBuilder sb, Function<String, String> names) {
            sb.append('(');
            arg.sql(sb, names);
            sb.append(not ? " NOT IN (" : " IN (");
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                items.get(i).sql(sb, names);
            }
            sb.append("))");
        }

        public void bind(RowMeta meta) {
            arg.bind(meta);
            for (Expr item : items) {
                item.bind(meta);
            }
        }

        public void names(List<String> out) {
            arg.names(out);
            for (Expr item : items) {
                item.names(out);
            }
        }
    }

    static final class IsNull extends Expr {
        final Expr arg;
        final boolean not;

        IsNull(Expr arg, boolean not) {
            this.arg = arg;
            this.not = not;
        }

        public Object eval(Object[] row) {
            return (arg.eval(row) == null) != not;
        }

        public DataType type() {
            return DataType.BooleanType;
        }

        public void sql(StringBuilder sb, Function<String, String> names) {
            sb.append('(');
            arg.sql(sb, names);
            sb.append(not ? " IS NOT NULL)" : " IS NULL)");
        }

        public void bind(RowMeta meta) {
            arg.bind(meta);
        }

        public void names(List<String> out) {
            arg.names(out);
        }
    }

    static final class Case extends Expr {
        final Expr subject;
        final List<Expr> whens = new ArrayList<>();
        final List<Expr> thens = new ArrayList<>();
        Expr otherwise;

        Case(Expr subject) {
            this.subject = subject;
        }

        public Object eval(Object[] row) {
            Object s = subject == null ? null : subject.eval(row);
            for (int i = 0; i < whens.size(); i++) {
                Object w = whens.get(i).eval(row);
                if (subject == null ? truth(w) : same(s, w)) {
                    return convert(thens.get(i).eval(row), type());
                }
            }
            return otherwise == null ? null : convert(otherwise.eval(row), type());
        }

        public DataType type() {
            DataType t = widest(thens);
            if (otherwise != null) {
                t = wider(t, otherwise.type());
            }
            return t == null ? DataType.NullType : t;
        }

        public void sql(StringBuilder sb, Function<String, String> names) {
            sb.append("CASE");
            if (subject != null) {
                sb.append(' ');
                subject.sql(sb, names);
            }
            for (int i = 0; i < whens.size(); i++) {
                sb.append(" WHEN ");
                whens.get(i).sql(sb, names);
                sb.append(" THEN ");
                thens.get(i).sql(sb, names);
            }
            if (otherwise != null) {
                sb.append(" ELSE ");
                otherwise.sql(sb, names);
            }
            sb.append(" END");
        }

        public void bind(RowMeta meta) {
            if (subject != null) {
                subject.bind(meta);
            }
            for (Expr e : whens) {
                e.bind(meta);
            }
            for (Expr e : thens) {
                e.bind(meta);
            }
            if (otherwise != null) {
                otherwise.bind(meta);
            }
        }

        public void names(List<String> out) {
            if (subject != null) {
                subject.names(out);
            }
            for (int i = 0; i < whens.size(); i++) {
                whens.get(i).names(out);
                thens.get(i).names(out);
            }
            if (otherwise != null) {
                otherwise.names(out);
            }
        }
    }

    static final class Call extends Expr {
        final String name;
        final List<Expr> args;
        DataType castType;

        Call(String name, List<Expr> args) {
            this.name = name.toLowerCase(Locale.ROOT);
            this.args = args;
        }

        Object arg(Object[] row, int i) {
            return args.get(i).eval(row);
        }

        public Object eval(Object[] row) {
            switch (name) {
                case "cast":
                    return convert(arg(row, 0), castType);
                case "to_char":
                case "tostring": {
                    Object v = arg(row, 0);
                    if (v instanceof Date && args.size() > 1) {
                        return new SimpleDateFormat(javaPattern(String.valueOf(arg(row, 1)))).format((Date) v);
                    }
                    return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : convert(v, DataType.StringType);
                }
                case "to_date": {
                    Object v = arg(row, 0);
                    if (v == null) {
                        return null;
                    }
                    if (args.size() > 1) {
                        try {
                            Date d = new SimpleDateFormat(javaPattern(String.valueOf(arg(row, 1)))).parse(v.toString());
                            return new java.sql.Timestamp(d.getTime());
                        } catch (java.text.ParseException e) {
                            throw new IllegalArgumentException(e);
                        }
                    }
                    return convert(v, DataType.TimestampType);
                }
                case "year":
                case "month":
                case "day": {
                    Date d = toDate(arg(row, 0));
                    if (d == null) {
                        return null;
                    }
                    Calendar c = Calendar.getInstance();
                    c.setTime(d);
                    return "year".equals(name) ? c.get(Calendar.YEAR)
                            : "month".equals(name) ? c.get(Calendar.MONTH) + 1 : c.get(Calendar.DAY_OF_MONTH);
                }
                case "abs": {
                    Object v = arg(row, 0);
                    return v == null ? null : convert(toDecimal(v).abs(), type());
                }
                case "round": {
                    Object v = arg(row, 0);
                    int scale = args.size() > 1 ? toDecimal(arg(row, 1)).intValue() : 0;
                    return v == null ? null : convert(toDecimal(v).setScale(scale, RoundingMode.HALF_UP), type());
                }
                case "substring":
                case "substr": {
                    Object v = arg(row, 0);
                    if (v == null) {
                        return null;
                    }
                    String s = v.toString();
                    int start = Math.max(0, toDecimal(arg(row, 1)).intValue() - 1);
                    int end = args.size() > 2 ? Math.min(s.length(), start + toDecimal(arg(row, 2)).intValue()) : s.length();
                    return start >= s.length() ? "" : s.substring(start, Math.max(start, end));
                }
                case "len":
                case "length": {
                    Object v = arg(row, 0);
                    return v == null ? null : v.toString().length();
                }
                case "trim": {
                    Object v = arg(row, 0);
                    return v == null ? null : v.toString().trim();
                }
                case "upper":
                case "lower": {
                    Object v = arg(row, 0);
                    return v == null ? null : "upper".equals(name) ? v.toString().toUpperCase(Locale.ROOT) : v.toString().toLowerCase(Locale.ROOT);
                }
                case "concat": {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < args.size(); i++) {
                        Object v = arg(row, i);
                        if (v != null) {
                            sb.append(v);
                        }
                    }
                    return sb.toString();
                }
                case "isnull":
                case "ifnull":
                case "nvl":
                case "coalesce":
                    for (int i = 0; i < args.size(); i++) {
                        Object v = arg(row, i);
                        if (v != null) {
                            return convert(v, type());
                        }
                    }
                    return null;
                default:
                    throw new IllegalArgumentException("unknown function: " + name);
            }
        }

        static String javaPattern(String sqlPattern) {
            return sqlPattern.replace("hh24", "HH").replace("HH24", "HH").replace("mi", "mm").replace("MI", "mm")
                    .replace("YYYY", "yyyy").replace("DD", "dd").replace("SS", "ss");
        }

        public DataType type() {
            switch (name) {
                case "cast":
                    return castType;
                case "to_char":
                case "tostring":
                case "substring":
                case "substr":
                case "trim":
                case "upper":
                case "lower":
                case "concat":
                    return DataType.StringType;
                case "to_date":
                    return DataType.TimestampType;
                case "year":
                case "month":
                case "day":
                case "len":
                case "length":
                    return DataType.IntegerType;
                case "isnull":
                case "ifnull":
                case "nvl":
                case "coalesce":
                    return widest(args);
                default:
                    return args.get(0).type();
            }
        }

        public void sql(StringBuilder sb, Function<String, String> names) {
            if ("cast".equals(name)) {
                sb.append("CAST(");
                args.get(0).sql(sb, names);
                sb.append(" AS ").append(sqlType(castType)).append(')');
                return;
            }
            if ("to_char".equals(name) && args.size() == 1) {
                sb.append("CAST(");
                args.get(0).sql(sb, names);
                sb.append(" AS VARCHAR)");
                return;
            }
            sb.append(name.toUpperCase(Locale.ROOT)).append('(');
            for (int i = 0; i < args.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                args.get(i).sql(sb, names);
            }
            sb.append(')');
        }

        public void bind(RowMeta meta) {
            for (Expr e : args) {
                e.bind(meta);
            }
        }

        public void names(List<String> out) {
            for (Expr e : args) {
                e.names(out);
            }
        }
    }

    public static String sqlType(DataType t) {
        switch (t.getName()) {
            case "Integer":
                return "INT";
            case "Long":
                return "BIGINT";
            case "BigDecimal":
                return "DECIMAL(38,10)";
            case "Double":
                return "DOUBLE";
            case "Boolean":
                return "BOOLEAN";
            case "Date":
            case "Timestamp":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    static DataType typeByName(String name) {
        switch (name.toLowerCase(Locale.ROOT)) {
            case "int":
            case "integer":
                return DataType.IntegerType;
            case "long":
            case "bigint":
                return DataType.LongType;
            case "decimal":
            case "bigdecimal":
            case "numeric":
                return DataType.BigDecimalType;
            case "double":
            case "float":
                return DataType.DoubleType;
            case "boolean":
                return DataType.BooleanType;
            case "date":
                return DataType.DateType;
            case "timestamp":
            case "datetime":
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    // ---------------------------------------------------------------- parsing

    enum Tok { NUM, STR, ID, OP, EOF }

    static final class Token {
        final Tok kind;
        final String text;

        Token(Tok kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        boolean is(String s) {
            return (kind == Tok.ID || kind == Tok.OP) && text.equalsIgnoreCase(s);
        }
    }

    static final class Parser {
        final List<Token> tokens = new ArrayList<>();
        int pos;

        Parser(String s) {
            int i = 0;
            int n = s.length();
            while (i < n) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
                    int j = i;
                    while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    if (j < n && (s.charAt(j) == 'L' || s.charAt(j) == 'l' || s.charAt(j) == 'D' || s.charAt(j) == 'd')
                            && (j + 1 == n || !Character.isLetterOrDigit(s.charAt(j + 1)))) {
                        j++;
                    }
                    tokens.add(new Token(Tok.NUM, s.substring(i, j)));
                    i = j;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    int j = i + 1;
                    while (j < n) {
                        if (s.charAt(j) == '\'') {
                            if (j + 1 < n && s.charAt(j + 1) == '\'') {
                                sb.append('\'');
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(s.charAt(j++));
                    }
                    tokens.add(new Token(Tok.STR, sb.toString()));
                    i = j + 1;
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int j = i;
                    while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '$'
                            || s.charAt(j) == '.' && j + 1 < n && (Character.isLetter(s.charAt(j + 1)) || s.charAt(j + 1) == '_'))) {
                        j++;
                    }
                    tokens.add(new Token(Tok.ID, s.substring(i, j)));
                    i = j;
                } else if (c == '"' || c == '`' || c == '[') {
                    char close = c == '[' ? ']' : c;
                    int j = s.indexOf(close, i + 1);
                    tokens.add(new Token(Tok.ID, s.substring(i + 1, j)));
                    i = j + 1;
                } else {
                    String two = i + 1 < n ? s.substring(i, i + 2) : "";
                    if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("==")
                            || two.equals("||") || two.equals("&&")) {
                        tokens.add(new Token(Tok.OP, two));
                        i += 2;
                    } else {
                        tokens.add(new Token(Tok.OP, String.valueOf(c)));
                        i++;
                    }
                }
            }
            tokens.add(new Token(Tok.EOF, ""));
        }

        Token peek() {
            return tokens.get(pos);
        }

        Token next() {
            return tokens.get(pos++);
        }

        boolean accept(String s) {
            if (peek().is(s)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String s) {
            if (!accept(s)) {
                throw new IllegalArgumentException("expected '" + s + "' but found '" + peek().text + "'");
            }
        }

        Expr expr() {
            Expr e = and();
            while (accept("or") || accept("||")) {
                e = new Binary("or", e, and());
            }
            return e;
        }

        Expr and() {
            Expr e = not();
            while (accept("and") || accept("&&")) {
                e = new Binary("and", e, not());
            }
            return e;
        }

        Expr not() {
            if (accept("not") || accept("!")) {
                return new Unary("not", not());
            }
            return predicate();
        }

        Expr predicate() {
            Expr e = additive();
            while (true) {
                Token t = peek();
                if (t.kind == Tok.OP && (t.text.equals("=") || t.text.equals("==") || t.text.equals("<>") || t.text.equals("!=")
                        || t.text.equals("<") || t.text.equals("<=") || t.text.equals(">") || t.text.equals(">="))) {
                    pos++;
                    String op = t.text.equals("==") ? "=" : t.text.equals("!=") ? "<>" : t.text;
                    e = new Binary(op, e, additive());
                } else if (t.is("is")) {
                    pos++;
                    boolean not = accept("not");
                    expect("null");
                    e = new IsNull(e, not);
                } else if (t.is("in") || t.is("not") && (tokens.get(pos + 1).is("in") || tokens.get(pos + 1).is("like")
                        || tokens.get(pos + 1).is("between"))) {
                    boolean not = accept("not");
                    if (accept("like")) {
                        Expr like = new Binary("like", e, additive());
                        e = not ? new Unary("not", like) : like;
                    } else if (accept("between")) {
                        e = between(e, not);
                    } else {
                        expect("in");
                        expect("(");
                        List<Expr> items = new ArrayList<>();
                        if (!peek().is(")")) {
                            do {
                                items.add(additive());
                            } while (accept(","));
                        }
                        expect(")");
                        e = new In(e, items, not);
                    }
                } else if (t.is("like")) {
                    pos++;
                    e = new Binary("like", e, additive());
                } else if (t.is("between")) {
                    pos++;
                    e = between(e, false);
                } else {
                    return e;
                }
            }
        }

        Expr between(Expr e, boolean not) {
            Expr low = additive();
            expect("and");
            Expr high = additive();
            Expr r = new Binary("and", new Binary(">=", e, low), new Binary("<=", e, high));
            return not ? new Unary("not", r) : r;
        }

        Expr additive() {
            Expr e = multiplicative();
            while (true) {
                if (accept("+")) {
                    e = new Binary("+", e, multiplicative());
                } else if (accept("-")) {
                    e = new Binary("-", e, multiplicative());
                } else {
                    return e;
                }
            }
        }

        Expr multiplicative() {
            Expr e = unary();
            while (true) {
                if (accept("*")) {
                    e = new Binary("*", e, unary());
                } else if (accept("/")) {
                    e = new Binary("/", e, unary());
                } else if (accept("%")) {
                    e = new Binary("%", e, unary());
                } else {
                    return e;
                }
            }
        }

        Expr unary() {
            if (accept("-")) {
                Expr arg = unary();
                if (arg instanceof Literal && ((Literal) arg).value instanceof Number) {
                    Object v = ((Literal) arg).value;
                    Object neg = v instanceof Integer ? (Object) (-(Integer) v) : v instanceof Long ? (Object) (-(Long) v)
                            : v instanceof Double ? (Object) (-(Double) v) : ((BigDecimal) v).negate();
                    return new Literal(neg, ((Literal) arg).type);
                }
                return new Unary("-", arg);
            }
            accept("+");
            return primary();
        }

        Expr primary() {
            Token t = next();
            switch (t.kind) {
                case NUM:
                    return number(t.text);
                case STR:
                    return new Literal(t.text, DataType.StringType);
                case OP:
                    if (t.text.equals("(")) {
                        Expr e = expr();
                        expect(")");
                        return e;
                    }
                    if (t.text.equals("?")) {
                        return new Param();
                    }
                    throw new IllegalArgumentException("unexpected '" + t.text + "'");
                case ID:
                    break;
                default:
                    throw new IllegalArgumentException("unexpected end of expression");
            }
            String word = t.text.toLowerCase(Locale.ROOT);
            switch (word) {
                case "null":
                    return new Literal(null, DataType.NullType);
                case "true":
                    return new Literal(Boolean.TRUE, DataType.BooleanType);
                case "false":
                    return new Literal(Boolean.FALSE, DataType.BooleanType);
                case "case": {
                    Case c = new Case(peek().is("when") ? null : expr());
                    while (accept("when")) {
                        c.whens.add(expr());
                        expect("then");
                        c.thens.add(expr());
                    }
                    if (accept("else")) {
                        c.otherwise = expr();
                    }
                    expect("end");
                    return c;
                }
                default:
                    break;
            }
            if (peek().is("(")) {
                pos++;
                List<Expr> args = new ArrayList<>();
                Call call = new Call(word, args);
                if (!peek().is(")")) {
                    do {
                        args.add(expr());
                        if ("cast".equals(word) && accept("as")) {
                            Token type = next();
                            call.castType = typeByName(type.text);
                            if (accept("(")) {
                                while (!accept(")")) {
                                    next();
                                }
                            }
                        }
                    } while (accept(","));
                }
                expect(")");
                return call;
            }
            return new Ident(t.text);
        }

        static Expr number(String text) {
            char last = text.charAt(text.length() - 1);
            if (last == 'L' || last == 'l') {
                return new Literal(Long.valueOf(text.substring(0, text.length() - 1)), DataType.LongType);
            }
            if (last == 'D' || last == 'd') {
                return new Literal(Double.valueOf(text.substring(0, text.length() - 1)), DataType.DoubleType);
            }
            if (text.contains(".")) {
                return new Literal(new BigDecimal(text), DataType.BigDecimalType);
            }
            long v = Long.parseLong(text);
            if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
                return new Literal((int) v, DataType.IntegerType);
            }
            return new Literal(v, DataType.LongType);
        }
    }
}
