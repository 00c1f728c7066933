// Stand-in for the host API: one condition of a sharding hint: field, compare kind, value.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition extends ShardingHintContext.ShardingHintCondition {
    public HintCondition(String field, FilterType type, Object value) {
        super(field, type, value);
    }
}
