package kd.epm.eb.formplugin.report.mob;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MobReportDisplayConfig {

    public MobReportDisplayConfig() {
    }

    public List<List<String[]>> getMembers() {
        return null;
    }

    public List<String> getColNames() {
        return null;
    }

    public List<String> getRowNames() {
        return null;
    }

    public Map<String, Collection<String>> retrieveQuoteMembers() {
        return null;
    }

    public Object getDimensions() {
        return null;
    }

    public void setRowNames(List rowNames) {
    }

    public void setColNames(List colNames) {
    }

    public void setDimensions(Object rowColDimNumbers) {
    }

    public void setMembers(Object rowColMemNumbers) {
    }
}
