// Stand-in for the host API: a list to open: its entity, filter and linked rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;

    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final List<Object> linkQueryPkIds = new ArrayList<>();
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private boolean showApproved = true;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIds.add(pkId);
    }

    public List<Object> getLinkQueryPkIds() {
        return linkQueryPkIds;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    @Override
    public String toString() {
        return "ListShowParameter{formId=" + getFormId() + ", billFormId=" + billFormId + ", filter=" + listFilterParameter
                + (linkQueryPkIds.isEmpty() ? "" : ", pkIds=" + linkQueryPkIds) + ", showFilter=" + showFilter
                + ", showQuickFilter=" + showQuickFilter + ", showApproved=" + showApproved + ", showType=" + getOpenStyle().getShowType() + "}";
    }
}
