// Stand-in for the host API: the arguments of filterContainerSearchClick.
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent event;

    public FilterContainerSearchClickArgs(SearchClickEvent event) {
        this.event = event;
    }

    public SearchClickEvent getSearchClickEvent() {
        return event;
    }
}
