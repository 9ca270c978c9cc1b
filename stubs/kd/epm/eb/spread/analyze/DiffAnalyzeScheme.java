// Stand-in, not the real class: only what this project calls; keeps what is set and gives it back. Serializable, as a page caches it.
package kd.epm.eb.spread.analyze;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.olap.api.metadata.IDataRow;

public class DiffAnalyzeScheme implements java.io.Serializable {

    /** What is set, by property name. */
    private final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();

    public DiffAnalyzeScheme() {
    }

    public List<DiffAnalyzeScheme.DiffAnalyzeColumn> getAnalyzeColumns() {
        return (List<DiffAnalyzeScheme.DiffAnalyzeColumn>) values.get("analyzeColumns");
    }

    public Object getConfigJson() {
        return values.get("configJson");
    }

    public Long getViewId(String dimNumber) {
        return null;
    }

    public void setAnalyzeColumns(List analyzeColumns) {
        values.put("analyzeColumns", analyzeColumns);
    }

    public void setConfigJson(Object string) {
        values.put("configJson", string);
    }

    public void setConfig(DiffAnalyzeScheme.DiffAnalyzeConfig config) {
        values.put("config", config);
    }

    public DiffAnalyzeScheme.DiffAnalyzeConfig getConfig() {
        return (DiffAnalyzeScheme.DiffAnalyzeConfig) values.get("config");
    }

    public Map<String, List<Map<String, String>>> getMulF7MemberQuotes() {
        return null;
    }

    public Map<String, Object> getConfigMap() {
        return null;
    }

    public String getDefMemberDisplay() {
        return null;
    }

    public String getDefEmptyrowDisplay() {
        return null;
    }

    public String getDefUnitDisplay() {
        return null;
    }

    public Set<String> getHideDimensions() {
        return null;
    }

    public static class DiffAnalyzeConfig implements java.io.Serializable {

        public DiffAnalyzeConfig() {
        }

        public void setRowDimension(String rowDimension) {
        }

        public void setTopItems(List topItems) {
        }

        public String getRowDimension() {
            return null;
        }
    }

    public static class DiffAnalyzeColumn implements java.io.Serializable {

        public DiffAnalyzeColumn() {
        }

        public DiffAnalyzeColumn(Object string, boolean flag, Object dataRow) {
        }

        public String getDisplayName() {
            return null;
        }

        public String getDisplayFormat() {
            return null;
        }

        public IDataRow getDataRow() {
            return null;
        }

        public void setDisplayFormat(String string) {
        }
    }
}
