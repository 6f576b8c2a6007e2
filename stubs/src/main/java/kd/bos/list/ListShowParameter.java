// Stand-in for the platform: parameters to show a bill list (or a basedata picker list) with its filter.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final List<Long> linkQueryPkIds = new ArrayList<>();
    private final Map<String, Boolean> options = new LinkedHashMap<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void addLinkQueryPkId(Long pkId) {
        linkQueryPkIds.add(pkId);
    }

    public void setLookUp(boolean lookUp) {
        options.put("lookUp", lookUp);
    }

    public void setMultiSelect(boolean multiSelect) {
        options.put("multiSelect", multiSelect);
    }

    public void setShowApproved(boolean showApproved) {
        options.put("showApproved", showApproved);
    }

    public void setShowUsed(boolean showUsed) {
        options.put("showUsed", showUsed);
    }

    public void setShowFilter(boolean showFilter) {
        options.put("showFilter", showFilter);
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        options.put("showQuickFilter", showQuickFilter);
    }

    public void setShowTitle(boolean showTitle) {
        options.put("showTitle", showTitle);
    }

    @Override
    public Map<String, Object> describe() {
        Map<String, Object> m = super.describe();
        m.put("billFormId", billFormId);
        m.put("options", options);
        List<Object> filters = new ArrayList<>(listFilterParameter.getQFilters());
        if (listFilterParameter.getFilter() != null) {
            filters.add(listFilterParameter.getFilter());
        }
        m.put("filters", filters.toString());
        if (!linkQueryPkIds.isEmpty()) {
            m.put("linkQueryPkIds", linkQueryPkIds);
        }
        return m;
    }
}
