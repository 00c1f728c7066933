// Stand-in for the host API: a filter entered in a filter panel, as its rows: field, compare operator ("=", "<>", ">",
// ">=", "<", "<=", "in", "not in", "like", "is null", "is not null"), values and the logic that
// joins it to the row before ("and" / "or").
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
