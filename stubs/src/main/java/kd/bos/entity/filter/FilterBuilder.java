// Stand-in for the host API: turns a FilterCondition on an entity into QFilters, and into script and description text.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    /** Builds the rows into one QFilter, joining each row to the ones before by its logic. */
    public void buildFilter() {
        filter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String cp = row.getCompareType().trim().toLowerCase();
            Object value = cp.endsWith("in") ? row.getValue() : row.getValue().isEmpty() ? null : row.getValue().get(0);
            QFilter f = new QFilter(row.getFieldName(), cp, value);
            if (filter == null) {
                filter = f;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                filter.or(f);
            } else {
                filter.and(f);
            }
        }
    }

    public QFilter getQFilter() {
        return filter;
    }

    public List<QFilter> getQFilters() {
        List<QFilter> list = new ArrayList<>();
        if (filter != null) {
            list.add(filter);
        }
        return list;
    }

    /** [0] the condition as an expression, [1] its description. */
    public String[] buildFilterScript() {
        buildFilter();
        String script = filter == null ? "" : filter.toString();
        return new String[]{script, script};
    }
}
