// Stand-in, not the real class: only what this project calls, with plain defaults; keeps its filter.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {

    public void setCustomParam(Map map) {
    }

    private FilterInfo filter;

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return null;
    }

    public void setCustomParam(HashMap hashMap) {
    }

    public String getSortInfo() {
        return null;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
