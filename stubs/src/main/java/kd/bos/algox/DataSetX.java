// Stand-in for the host API: a step of a job session. Steps are computed when the session commits
// (or when another step needs their rows), once each.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.algo.JoinType;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.standin.Table;

public class DataSetX {
    private final JobSession session;
    private final Supplier<Table> source;
    private Table table;

    DataSetX(JobSession session, Supplier<Table> source) {
        this.session = session;
        this.source = source;
    }

    Table table() {
        if (table == null) {
            table = source.get();
        }
        return table;
    }

    DataSetX derive(Function<Table, Table> op) {
        return new DataSetX(session, () -> op.apply(table()));
    }

    public RowMeta getRowMeta() {
        return table().meta;
    }

    public DataSetX filter(String expr) {
        return derive(t -> t.filter(expr, null));
    }

    public DataSetX filter(FilterFunction function) {
        return derive(t -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : t.rows) {
                if (function.test(new RowX(r.clone()))) {
                    out.add(r);
                }
            }
            return new Table(t.meta, out);
        });
    }

    public DataSetX select(String... fields) {
        return derive(t -> t.select(fields));
    }

    public DataSetX addField(String expr, String alias) {
        return derive(t -> t.addFields(new String[]{expr}, new String[]{alias}));
    }

    public DataSetX distinct(String[] fields) {
        return derive(t -> t.distinct(fields));
    }

    public DataSetX map(MapFunction function) {
        return derive(t -> {
            List<Object[]> out = new ArrayList<>(t.rows.size());
            for (Object[] r : t.rows) {
                out.add(function.map(new RowX(r.clone())).values());
            }
            return new Table(function.getResultRowMeta(), out);
        });
    }

    public DataSetX flatMap(FlatMapFunction function) {
        return derive(t -> {
            List<Object[]> out = new ArrayList<>();
            Collector c = row -> out.add(row.values());
            for (Object[] r : t.rows) {
                function.flatMap(new RowX(r.clone()), c);
            }
            return new Table(function.getResultRowMeta(), out);
        });
    }

    public GroupbyDataSetX groupBy(String... fields) {
        return new GroupbyDataSetX(this, fields);
    }

    /** Reduces all rows as one group. */
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return new GroupbyDataSetX(this, new String[0]).reduceGroup(function);
    }

    public DataSetX addFields(kd.bos.algo.Field[] fields, Object[] values) {
        return derive(t -> t.addConstants(fields, values));
    }

    JobSession session() {
        return session;
    }

    public JoinDataSetX join(DataSetX other) {
        return new JoinDataSetX(this, other, JoinType.INNER);
    }

    public JoinDataSetX join(DataSetX other, JoinType type) {
        return new JoinDataSetX(this, other, type);
    }

    public JoinDataSetX leftJoin(DataSetX other) {
        return new JoinDataSetX(this, other, JoinType.LEFT);
    }

    public DataSetX union(DataSetX... others) {
        return derive(t -> {
            List<Table> tables = new ArrayList<>();
            for (DataSetX o : others) {
                tables.add(o.table());
            }
            return t.union(tables);
        });
    }

    public void output(Output output) {
        session.addOutput(this, output);
    }
}
