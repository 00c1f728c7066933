// Stand-in for the host API: the in-memory rows behind DataSet and DataSetX and their operations.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * An immutable table: a RowMeta and its rows. Every operation returns a new table; expressions are
 * those of {@link Expr}.
 */
public final class Table {
    private static final Pattern ALIAS = Pattern.compile("(?is)^(.*?)\\s+(?:as\\s+)?([A-Za-z_$][\\w$.]*)$");

    public final RowMeta meta;
    public final List<Object[]> rows;

    public Table(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Splits a comma-separated list at top level (outside brackets and quotes). */
    public static List<String> splitList(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = text.substring(start).trim();
        if (!last.isEmpty()) {
            parts.add(last);
        }
        return parts;
    }

    /** Splits "expr as alias" (or "expr alias"); a plain field keeps its own name. */
    public static String[] exprAndAlias(String item) {
        String s = item.trim();
        if (s.toLowerCase(Locale.ROOT).endsWith(" as")) {
            s = s.substring(0, s.length() - 3).trim();
        }
        Matcher m = ALIAS.matcher(s);
        if (m.matches() && !m.group(1).trim().isEmpty() && isCompleteExpr(m.group(1))) {
            String expr = m.group(1).trim();
            boolean explicit = s.substring(expr.length()).trim().toLowerCase(Locale.ROOT).startsWith("as ");
            if (explicit || !endsWithKeyword(expr)) {
                return new String[]{expr, m.group(2)};
            }
        }
        return new String[]{s, s};
    }

    private static boolean endsWithKeyword(String expr) {
        String lower = expr.toLowerCase(Locale.ROOT);
        for (String k : new String[]{" not", " is", " and", " or", " in", " like", " else", " then", " when", " case"}) {
            if (lower.endsWith(k)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isCompleteExpr(String expr) {
        int depth = 0;
        boolean quoted = false;
        for (char c : expr.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            }
        }
        if (depth != 0 || quoted) {
            return false;
        }
        try {
            Expr.parse(expr);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public int size() {
        return rows.size();
    }

    public Table filter(String expr, Map<String, Object> vars) {
        Expr e = Expr.compile(expr, meta, vars);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Expr.truth(e.eval(r))) {
                out.add(r);
            }
        }
        return new Table(meta, out);
    }

    public Table select(String[] items) {
        List<String> all = new ArrayList<>();
        for (String item : items) {
            if (item.trim().equals("*")) {
                all.addAll(Arrays.asList(meta.getFieldNames()));
            } else {
                all.addAll(splitList(item));
            }
        }
        Expr[] exprs = new Expr[all.size()];
        Field[] fields = new Field[all.size()];
        for (int i = 0; i < exprs.length; i++) {
            String[] ea = exprAndAlias(all.get(i));
            exprs[i] = Expr.compile(ea[0], meta, null);
            String name = exprs[i].fieldPath() != null && ea[0].equals(ea[1])
                    ? meta.getField(meta.getFieldIndex(ea[0])).getName() : ea[1];
            fields[i] = new Field(name, exprs[i].type() == DataType.NullType ? DataType.StringType : exprs[i].type());
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] n = new Object[exprs.length];
            for (int i = 0; i < exprs.length; i++) {
                n[i] = Expr.convert(exprs[i].eval(r), fields[i].getDataType());
            }
            out.add(n);
        }
        return new Table(new RowMeta(fields), out);
    }

    public Table addFields(String[] exprTexts, String[] aliases) {
        Expr[] exprs = new Expr[exprTexts.length];
        Field[] fields = new Field[exprTexts.length];
        for (int i = 0; i < exprs.length; i++) {
            exprs[i] = Expr.compile(exprTexts[i], meta, null);
            DataType t = exprs[i].type();
            fields[i] = new Field(aliases[i], t == DataType.NullType ? DataType.StringType : t);
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] n = Arrays.copyOf(r, r.length + exprs.length);
            for (int i = 0; i < exprs.length; i++) {
                n[r.length + i] = Expr.convert(exprs[i].eval(r), fields[i].getDataType());
            }
            out.add(n);
        }
        return new Table(concat(meta, fields), out);
    }

    public Table addConstants(Field[] fields, Object[] values) {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] n = Arrays.copyOf(r, r.length + fields.length);
            for (int i = 0; i < fields.length; i++) {
                n[r.length + i] = Expr.convert(values[i], fields[i].getDataType());
            }
            out.add(n);
        }
        return new Table(concat(meta, fields), out);
    }

    public Table removeFields(String[] names) {
        List<String> keep = new ArrayList<>();
        outer:
        for (String f : meta.getFieldNames()) {
            for (String n : names) {
                if (n.equalsIgnoreCase(f)) {
                    continue outer;
                }
            }
            keep.add(f);
        }
        return select(keep.toArray(new String[0]));
    }

    public static RowMeta concat(RowMeta meta, Field[] extra) {
        Field[] all = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + extra.length);
        System.arraycopy(extra, 0, all, meta.getFieldCount(), extra.length);
        return new RowMeta(all);
    }

    public Table orderBy(String[] specs) {
        List<String> items = new ArrayList<>();
        for (String s : specs) {
            items.addAll(splitList(s));
        }
        Comparator<Object[]> cmp = null;
        for (String item : items) {
            String text = item.trim();
            boolean desc = false;
            String lower = text.toLowerCase(Locale.ROOT);
            if (lower.endsWith(" desc")) {
                desc = true;
                text = text.substring(0, text.length() - 5).trim();
            } else if (lower.endsWith(" asc")) {
                text = text.substring(0, text.length() - 4).trim();
            }
            Expr e = Expr.compile(text, meta, null);
            Comparator<Object[]> c = (a, b) -> Expr.compare(e.eval(a), e.eval(b));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        if (cmp != null) {
            out.sort(cmp);
        }
        return new Table(meta, out);
    }

    public Table union(List<Table> others) {
        List<Object[]> out = new ArrayList<>(rows);
        for (Table t : others) {
            if (t.meta.getFieldCount() != meta.getFieldCount()) {
                throw new kd.bos.algo.AlgoException("union needs the same field count: " + meta + " / " + t.meta);
            }
            for (Object[] r : t.rows) {
                Object[] n = new Object[r.length];
                for (int i = 0; i < r.length; i++) {
                    n[i] = Expr.convert(r[i], meta.getField(i).getDataType());
                }
                out.add(n);
            }
        }
        return new Table(meta, out);
    }

    public Table distinct(String[] fields) {
        Table src = fields == null ? this : select(fields);
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : src.rows) {
            seen.putIfAbsent(key(r), r);
        }
        return new Table(src.meta, new ArrayList<>(seen.values()));
    }

    public Table top(int n) {
        return new Table(meta, new ArrayList<>(rows.subList(0, Math.min(n, rows.size()))));
    }

    /** Values compared as equal by {@link Expr#compare} give equal keys. */
    static List<Object> key(Object[] values) {
        List<Object> k = new ArrayList<>(values.length);
        for (Object v : values) {
            k.add(normal(v));
        }
        return k;
    }

    static Object normal(Object v) {
        if (v instanceof Number) {
            java.math.BigDecimal d = Expr.toDecimal(v);
            return d.signum() == 0 ? java.math.BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).getTime();
        }
        return v;
    }

    // ------------------------------------------------------------ grouping

    /** Groups rows by the key fields, in order of first appearance. */
    public LinkedHashMap<List<Object>, List<Object[]>> groups(String[] keys) {
        int[] idx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            idx[i] = meta.getFieldIndex(keys[i]);
        }
        LinkedHashMap<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            Object[] k = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                k[i] = r[idx[i]];
            }
            groups.computeIfAbsent(key(k), x -> new ArrayList<>()).add(r);
        }
        return groups;
    }

    /** The groups of rows by the key fields, in order of first appearance; without keys all rows are one group, if any. */
    public List<List<Object[]>> groupRows(String[] keys) {
        if (keys.length == 0) {
            return rows.isEmpty() ? Collections.emptyList() : Collections.singletonList(rows);
        }
        return new ArrayList<>(groups(keys).values());
    }

    /** An aggregate of {@link #aggregate}: kind is sum, max, min, count or avg. */
    public static final class Agg {
        final String kind;
        final String expr;
        final String alias;
        final String order;

        public Agg(String kind, String expr, String alias) {
            this(kind, expr, alias, null);
        }

        /** For kind "maxp": the value of {@code expr} from the row with the largest {@code order}. */
        public Agg(String kind, String expr, String alias, String order) {
            this.kind = kind;
            this.expr = expr;
            this.alias = alias;
            this.order = order;
        }
    }

    public Table aggregate(String[] keys, List<Agg> aggs) {
        Field[] fields = new Field[keys.length + aggs.size()];
        int[] keyIdx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyIdx[i] = meta.getFieldIndex(keys[i]);
            fields[i] = meta.getField(keyIdx[i]);
        }
        Expr[] exprs = new Expr[aggs.size()];
        Expr[] orders = new Expr[aggs.size()];
        for (int i = 0; i < aggs.size(); i++) {
            Agg a = aggs.get(i);
            DataType t;
            if ("count".equals(a.kind)) {
                t = DataType.LongType;
            } else {
                exprs[i] = Expr.compile(a.expr, meta, null);
                t = exprs[i].type();
                if (a.order != null) {
                    orders[i] = Expr.compile(a.order, meta, null);
                }
                if ("avg".equals(a.kind)) {
                    t = t == DataType.DoubleType ? t : DataType.BigDecimalType;
                }
            }
            fields[keys.length + i] = new Field(a.alias, t);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : groupRows(keys)) {
            Object[] n = new Object[fields.length];
            for (int i = 0; i < keys.length; i++) {
                n[i] = g.get(0)[keyIdx[i]];
            }
            for (int i = 0; i < aggs.size(); i++) {
                Object v = orders[i] != null ? maxBy(orders[i], exprs[i], g) : fold(aggs.get(i).kind, exprs[i], g);
                n[keys.length + i] = Expr.convert(v, fields[keys.length + i].getDataType());
            }
            out.add(n);
        }
        return new Table(new RowMeta(fields), out);
    }

    private static Object maxBy(Expr order, Expr e, List<Object[]> g) {
        Object[] best = null;
        for (Object[] r : g) {
            if (best == null || Expr.compare(order.eval(r), order.eval(best)) > 0) {
                best = r;
            }
        }
        return best == null ? null : e.eval(best);
    }

    private static Object fold(String kind, Expr e, List<Object[]> g) {
        if ("count".equals(kind)) {
            return (long) g.size();
        }
        Object acc = null;
        int n = 0;
        for (Object[] r : g) {
            Object v = e.eval(r);
            if (v == null) {
                continue;
            }
            n++;
            if (acc == null) {
                acc = v;
            } else if ("sum".equals(kind) || "avg".equals(kind)) {
                acc = Expr.toDecimal(acc).add(Expr.toDecimal(v));
            } else if ("max".equals(kind) ? Expr.compare(v, acc) > 0 : Expr.compare(v, acc) < 0) {
                acc = v;
            }
        }
        if ("avg".equals(kind) && acc != null) {
            return Expr.toDecimal(acc).divide(java.math.BigDecimal.valueOf(n), java.math.MathContext.DECIMAL128);
        }
        return acc;
    }

    // ------------------------------------------------------------ joins

    /**
     * Joins on pairs of equal fields. {@code leftSel} / {@code rightSel} name the fields to keep
     * (with "as" aliases); null keeps all fields of that side.
     */
    public Table join(Table right, String type, List<String[]> on, String[] leftSel, String[] rightSel) {
        return select(right, pairs(right, type, on), leftSel, rightSel, null);
    }

    /** Joins like {@link #join}, keeping the named fields of either side (left first), in order. */
    public Table join(Table right, String type, List<String[]> on, String[] fields) {
        return select(right, pairs(right, type, on), null, null, fields);
    }

    /** The pairs of joined rows {left, right}; a side without a match is null. */
    private List<Object[][]> pairs(Table right, String type, List<String[]> on) {
        int[] li = new int[on.size()];
        int[] ri = new int[on.size()];
        for (int i = 0; i < on.size(); i++) {
            li[i] = meta.getFieldIndex(on.get(i)[0]);
            ri[i] = right.meta.getFieldIndex(on.get(i)[1]);
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.rows) {
            Object[] k = new Object[ri.length];
            boolean hasNull = false;
            for (int i = 0; i < ri.length; i++) {
                k[i] = r[ri[i]];
                hasNull |= k[i] == null;
            }
            if (!hasNull) {
                index.computeIfAbsent(key(k), x -> new ArrayList<>()).add(r);
            }
        }
        boolean keepLeft = "LEFT".equals(type) || "FULL".equals(type);
        boolean keepRight = "RIGHT".equals(type) || "FULL".equals(type);
        java.util.Set<Object[]> matchedRight = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        List<Object[][]> pairs = new ArrayList<>();
        for (Object[] l : rows) {
            Object[] k = new Object[li.length];
            boolean hasNull = false;
            for (int i = 0; i < li.length; i++) {
                k[i] = l[li[i]];
                hasNull |= k[i] == null;
            }
            List<Object[]> matches = hasNull ? null : index.get(key(k));
            if (matches == null || matches.isEmpty()) {
                if (keepLeft) {
                    pairs.add(new Object[][]{l, null});
                }
            } else {
                for (Object[] r : matches) {
                    pairs.add(new Object[][]{l, r});
                    matchedRight.add(r);
                }
            }
        }
        if (keepRight) {
            for (Object[] r : right.rows) {
                if (!matchedRight.contains(r)) {
                    pairs.add(new Object[][]{null, r});
                }
            }
        }
        return pairs;
    }

    private Table select(Table right, List<Object[][]> pairs, String[] leftSel, String[] rightSel, String[] eitherSel) {
        String[] ls = leftSel == null ? meta.getFieldNames() : leftSel;
        String[] rs = rightSel;
        if (rs == null) {
            List<String> r = new ArrayList<>();
            for (String f : right.meta.getFieldNames()) {
                boolean dup = false;
                for (String l : ls) {
                    dup |= l.equalsIgnoreCase(f);
                }
                if (!dup) {
                    r.add(f);
                }
            }
            rs = r.toArray(new String[0]);
        }
        List<Field> fields = new ArrayList<>();
        List<int[]> sources = new ArrayList<>();
        List<String[]> items = new ArrayList<>();
        if (eitherSel != null) {
            for (String item : eitherSel) {
                for (String part : splitList(item)) {
                    items.add(new String[]{null, part});
                }
            }
        } else {
            for (String item : ls) {
                for (String part : splitList(item)) {
                    items.add(new String[]{"0", part});
                }
            }
            for (String item : rs) {
                for (String part : splitList(item)) {
                    items.add(new String[]{"1", part});
                }
            }
        }
        for (String[] item : items) {
            String[] ea = exprAndAlias(item[1]);
            int side = item[0] != null ? Integer.parseInt(item[0]) : meta.getFieldIndex(ea[0], false) >= 0 ? 0 : 1;
            RowMeta m = side == 0 ? meta : right.meta;
            int idx = m.getFieldIndex(ea[0]);
            String name = ea[0].equals(ea[1]) ? m.getField(idx).getName() : ea[1];
            fields.add(new Field(name, m.getField(idx).getDataType()));
            sources.add(new int[]{side, idx});
        }
        List<Object[]> out = new ArrayList<>(pairs.size());
        for (Object[][] p : pairs) {
            Object[] n = new Object[sources.size()];
            for (int i = 0; i < n.length; i++) {
                Object[] src = p[sources.get(i)[0]];
                n[i] = src == null ? null : src[sources.get(i)[1]];
            }
            out.add(n);
        }
        return new Table(new RowMeta(fields.toArray(new Field[0])), out);
    }
}
