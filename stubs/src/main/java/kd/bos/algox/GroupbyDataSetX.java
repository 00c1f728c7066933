// Stand-in for the host API: a DataSetX grouped by key fields. Aggregates added to it make it the
// DataSetX of the keys and aggregates; reduceGroup hands each group to a function instead.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.Table;

public class GroupbyDataSetX extends DataSetX {
    private final DataSetX src;
    private final String[] keys;
    private final List<Table.Agg> aggs;

    GroupbyDataSetX(DataSetX src, String[] keys) {
        this(src, keys, new ArrayList<>());
    }

    private GroupbyDataSetX(DataSetX src, String[] keys, List<Table.Agg> aggs) {
        super(src.session(), () -> src.table().aggregate(keys, aggs));
        this.src = src;
        this.keys = keys;
        this.aggs = aggs;
    }

    private GroupbyDataSetX add(Table.Agg agg) {
        List<Table.Agg> list = new ArrayList<>(aggs);
        list.add(agg);
        return new GroupbyDataSetX(src, keys, list);
    }

    public GroupbyDataSetX sum(String field) {
        return add(new Table.Agg("sum", field, field));
    }

    public GroupbyDataSetX sum(String expr, String alias) {
        return add(new Table.Agg("sum", expr, alias));
    }

    public GroupbyDataSetX max(String field) {
        return add(new Table.Agg("max", field, field));
    }

    public GroupbyDataSetX count(String field, String alias) {
        return add(new Table.Agg("count", field, alias));
    }

    public DataSetX finish() {
        return this;
    }

    @Override
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return src.derive(t -> {
            List<Object[]> out = new ArrayList<>();
            Collector c = row -> out.add(row.values());
            for (List<Object[]> g : t.groupRows(keys)) {
                List<RowX> rows = new ArrayList<>(g.size());
                for (Object[] r : g) {
                    rows.add(new RowX(r.clone()));
                }
                function.reduce(rows, c);
            }
            return new Table(function.getResultRowMeta(), out);
        });
    }
}
