// Stand-in for the host API: routes the next statements to the shards of a table that match the conditions. The store is
// not sharded, so a context only records its conditions while it is set.
package kd.bos.xdb.hint;

import java.util.Arrays;
import java.util.List;

import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {
    private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();

    private final String table;
    private final List<ShardingHintCondition> conditions;

    private ShardingHintContext(String table, ShardingHintCondition[] conditions) {
        this.table = table;
        this.conditions = Arrays.asList(conditions);
    }

    public static ShardingHintContext create(String table, ShardingHintCondition... conditions) {
        return new ShardingHintContext(table, conditions);
    }

    public static ShardingHintContext createAndSet(String table, ShardingHintCondition[] conditions) {
        ShardingHintContext ctx = create(table, conditions);
        ctx.set();
        return ctx;
    }

    public void set() {
        CURRENT.set(this);
    }

    public String getTable() {
        return table;
    }

    public List<ShardingHintCondition> getConditions() {
        return conditions;
    }

    @Override
    public void close() {
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
    }

    /** One condition of a hint: field, compare kind, value. */
    public static class ShardingHintCondition {
        private final String field;
        private final FilterType type;
        private final Object value;

        public ShardingHintCondition(String field, FilterType type, Object value) {
            this.field = field;
            this.type = type;
            this.value = value;
        }

        public String getField() {
            return field;
        }

        public FilterType getType() {
            return type;
        }

        public Object getValue() {
            return value;
        }
    }
}
