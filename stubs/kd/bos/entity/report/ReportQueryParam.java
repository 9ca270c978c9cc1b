// Stand-in, not the real class: only what this project calls, with plain defaults; keeps its filter and custom params.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {

    private Map<String, Object> customParam;

    public void setCustomParam(Map params) {
        customParam = params;
    }

    private FilterInfo filter;

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(HashMap params) {
        customParam = params;
    }

    public String getSortInfo() {
        return null;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
