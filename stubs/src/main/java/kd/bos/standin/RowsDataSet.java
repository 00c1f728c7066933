// Stand-in for the host API: the DataSet implementation, lazily computed rows in memory.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

import kd.bos.algo.Collector;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;

public class RowsDataSet implements DataSet {
    private final Supplier<Table> source;
    private Table table;
    private int cursor;

    private RowsDataSet(Supplier<Table> source) {
        this.source = source;
    }

    public static RowsDataSet of(RowMeta meta, List<Object[]> rows) {
        Table t = new Table(meta, rows);
        return new RowsDataSet(() -> t);
    }

    public static RowsDataSet of(Table table) {
        return new RowsDataSet(() -> table);
    }

    /** Nothing to release: rows live in memory and go with their DataSet. */
    public static void closeAll() {
    }

    public static DataSet fromInputs(Input[] inputs) {
        return new RowsDataSet(() -> {
            // The first input gives the fields; later inputs without rows add nothing.
            Table first = null;
            List<Table> rest = new ArrayList<>();
            for (Input in : inputs) {
                Table t = tableOf(in);
                if (first == null) {
                    first = t;
                } else if (!t.rows.isEmpty()) {
                    rest.add(t);
                }
            }
            return rest.isEmpty() ? first : first.union(rest);
        });
    }

    static Table tableOf(Input in) {
        if (in instanceof DataSetInput) {
            return table(((DataSetInput) in).getDataSet());
        }
        if (in instanceof OrmInput) {
            OrmInput o = (OrmInput) in;
            return Orm.query(o.getEntityName(), o.getSelectFields(), o.getFilters(), null, -1);
        }
        CustomizedInput c = (CustomizedInput) in;
        RowMeta meta = c.getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        Iterator<Object[]> it = c.createIterator();
        while (it.hasNext()) {
            Object[] r = it.next();
            Object[] typed = new Object[meta.getFieldCount()];
            for (int i = 0; i < typed.length && i < r.length; i++) {
                typed[i] = Expr.convert(r[i], meta.getField(i).getDataType());
            }
            rows.add(typed);
        }
        c.close();
        return new Table(meta, rows);
    }

    /** The unread rows of a DataSet of any kind, read to the end. */
    public static List<Object[]> rowsOf(DataSet ds) {
        return table(ds).rows;
    }

    public static Table table(DataSet ds) {
        if (ds instanceof RowsDataSet) {
            RowsDataSet r = (RowsDataSet) ds;
            Table t = r.table();
            return r.cursor == 0 ? t : new Table(t.meta, t.rows.subList(r.cursor, t.rows.size()));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row row : ds) {
            rows.add(valuesOf(row));
        }
        return new Table(ds.getRowMeta(), rows);
    }

    /** A copy of the values of a row. */
    public static Object[] valuesOf(Row row) {
        Object[] v = new Object[row.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = row.get(i);
        }
        return v;
    }

    public Table table() {
        if (table == null) {
            table = source.get();
        }
        return table;
    }

    /**
     * Each derived DataSet reads this one's whole table when it is first read and leaves this
     * one's cursor where it was, so this DataSet can still be read afterwards; the host's DataSet
     * is used up by such an operation and has to be copied first to be read again.
     */
    private RowsDataSet derive(java.util.function.Function<Table, Table> op) {
        return new RowsDataSet(() -> op.apply(table()));
    }

    @Override
    public RowMeta getRowMeta() {
        return table().meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < table().rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(table().meta, table().rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return RowsDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return RowsDataSet.this.next();
            }
        };
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet filter(String expr) {
        return derive(t -> t.filter(expr, null));
    }

    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        return derive(t -> t.filter(expr, params));
    }

    @Override
    public DataSet filter(FilterFunction function) {
        return derive(t -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : t.rows) {
                if (function.test(new ArrayRow(t.meta, r))) {
                    out.add(r);
                }
            }
            return new Table(t.meta, out);
        });
    }

    @Override
    public DataSet where(String expr) {
        return filter(expr);
    }

    @Override
    public DataSet select(String fields) {
        return select(new String[]{fields});
    }

    @Override
    public DataSet select(String... fields) {
        return derive(t -> t.select(fields));
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        return derive(t -> t.addFields(exprs, aliases));
    }

    @Override
    public DataSet addFields(Field[] fields, Object[] values) {
        return derive(t -> t.addConstants(fields, values));
    }

    @Override
    public DataSet removeFields(String... fields) {
        return derive(t -> t.removeFields(fields));
    }

    @Override
    public GroupbyDataSet groupBy(String... fields) {
        return new Grouping(this, fields == null ? new String[0] : fields);
    }

    @Override
    public DataSet orderBy(String... fields) {
        return derive(t -> t.orderBy(fields));
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new Joining(this, other, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    @Override
    public DataSet union(DataSet... others) {
        return derive(t -> {
            List<Table> tables = new ArrayList<>();
            for (DataSet o : others) {
                tables.add(table(o));
            }
            return t.union(tables);
        });
    }

    @Override
    public DataSet distinct() {
        return derive(t -> t.distinct(null));
    }

    @Override
    public DataSet copy() {
        return derive(t -> t);
    }

    @Override
    public DataSet map(MapFunction function) {
        return derive(t -> {
            List<Object[]> out = new ArrayList<>(t.rows.size());
            for (Object[] r : t.rows) {
                out.add(function.map(new ArrayRow(t.meta, r)));
            }
            return new Table(function.getResultRowMeta(), out);
        });
    }

    @Override
    public DataSet top(int count) {
        return derive(t -> t.top(count));
    }

    @Override
    public DataSet[] splitByFilter(String[] filters, boolean includeOther) {
        DataSet[] result = new DataSet[filters.length + (includeOther ? 1 : 0)];
        for (int i = 0; i < filters.length; i++) {
            result[i] = filter(filters[i]);
        }
        if (includeOther) {
            StringBuilder none = new StringBuilder();
            for (String f : filters) {
                none.append(none.length() == 0 ? "" : " and ").append("not (").append(f).append(')');
            }
            result[filters.length] = filters.length == 0 ? copy() : filter(none.toString());
        }
        return result;
    }

    /** Reading is done; the rows are dropped with the object. */
    @Override
    public void close() {
        // Closing here only moves the cursor past the last row and keeps the table, so DataSets
        // derived from this one can still compute their rows after it is closed, whereas the
        // host's close releases the DataSet's data.
        cursor = table == null ? 0 : table.rows.size();
    }

    @Override
    public String toString() {
        return "DataSet" + Arrays.toString(table().meta.getFieldNames()) + " x " + table().rows.size();
    }

    static final class Grouping implements GroupbyDataSet {
        private final RowsDataSet src;
        private final String[] keys;
        private final List<Table.Agg> aggs = new ArrayList<>();

        Grouping(RowsDataSet src, String[] keys) {
            this.src = src;
            this.keys = keys;
        }

        private GroupbyDataSet add(String kind, String expr, String alias) {
            aggs.add(new Table.Agg(kind, expr, alias));
            return this;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return add("sum", field, field);
        }

        @Override
        public GroupbyDataSet sum(String expr, String alias) {
            return add("sum", expr, alias);
        }

        @Override
        public GroupbyDataSet max(String field) {
            return add("max", field, field);
        }

        @Override
        public GroupbyDataSet max(String expr, String alias) {
            return add("max", expr, alias);
        }

        @Override
        public GroupbyDataSet maxP(String orderField, String field) {
            aggs.add(new Table.Agg("maxp", field, field, orderField));
            return this;
        }

        @Override
        public GroupbyDataSet min(String field) {
            return add("min", field, field);
        }

        @Override
        public GroupbyDataSet min(String expr, String alias) {
            return add("min", expr, alias);
        }

        @Override
        public GroupbyDataSet avg(String field) {
            return add("avg", field, field);
        }

        @Override
        public GroupbyDataSet count() {
            return add("count", null, "count");
        }

        @Override
        public GroupbyDataSet count(String alias) {
            return add("count", null, alias);
        }

        @Override
        public GroupbyDataSet count(String field, String alias) {
            return add("count", field, alias);
        }

        @Override
        public DataSet finish() {
            List<Table.Agg> list = new ArrayList<>(aggs);
            return src.derive(t -> t.aggregate(keys, list));
        }

        @Override
        public DataSet reduceGroup(ReduceGroupFunction function) {
            return src.derive(t -> {
                List<Object[]> out = new ArrayList<>();
                for (List<Object[]> g : t.groupRows(keys)) {
                    Iterator<Object[]> it = function.reduce(rowIterator(t.meta, g));
                    it.forEachRemaining(out::add);
                }
                return new Table(function.getResultRowMeta(), out);
            });
        }

        @Override
        public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
            return src.derive(t -> {
                List<Object[]> out = new ArrayList<>();
                Collector collector = out::add;
                for (List<Object[]> g : t.groupRows(keys)) {
                    function.reduce(rowIterator(t.meta, g), collector);
                }
                return new Table(function.getResultRowMeta(), out);
            });
        }
    }

    static Iterator<Row> rowIterator(RowMeta meta, List<Object[]> rows) {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new ArrayRow(meta, it.next());
            }
        };
    }

    static final class Joining implements JoinDataSet {
        private final RowsDataSet left;
        private final DataSet right;
        private final JoinType type;
        private final List<String[]> on = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;

        Joining(RowsDataSet left, DataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[]{leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        private String[] eitherFields;

        /** Keeps these fields, each from whichever side has it (the left first). */
        @Override
        public JoinDataSet select(String[] fields) {
            this.eitherFields = fields;
            return this;
        }

        @Override
        public DataSet finish() {
            if (eitherFields != null) {
                return left.derive(t -> t.join(table(right), type.name(), on, eitherFields));
            }
            return left.derive(t -> t.join(table(right), type.name(), on, leftFields, rightFields));
        }
    }
}
