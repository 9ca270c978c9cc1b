// Stand-in, not the real class: only what this project calls; keeps what is set and gives it back (also its config and
// columns). Serializable, as a page caches it.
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

    public void setConfigJson(Object configJson) {
        values.put("configJson", configJson);
    }

    public void setConfig(DiffAnalyzeScheme.DiffAnalyzeConfig config) {
        values.put("config", config);
    }

    public DiffAnalyzeScheme.DiffAnalyzeConfig getConfig() {
        return (DiffAnalyzeScheme.DiffAnalyzeConfig) values.get("config");
    }

    /** The members the scheme quotes per dimension: none are kept here (an empty map). */
    public Map<String, List<Map<String, String>>> getMulF7MemberQuotes() {
        return new java.util.HashMap<>();
    }

    /** The scheme's settings: its config JSON as a map (empty without one). */
    public Map<String, Object> getConfigMap() {
        Object json = getConfigJson();
        return json == null || json.toString().isEmpty() ? new java.util.LinkedHashMap<>()
                : new java.util.LinkedHashMap<>(com.alibaba.fastjson.JSON.parseObject(json.toString()));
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

        private String rowDimension;
        private List topItems;

        public DiffAnalyzeConfig() {
        }

        public void setRowDimension(String rowDimension) {
            this.rowDimension = rowDimension;
        }

        public void setTopItems(List topItems) {
            this.topItems = topItems;
        }

        public String getRowDimension() {
            return rowDimension;
        }
    }

    public static class DiffAnalyzeColumn implements java.io.Serializable {

        private Object displayName;
        private Object dataRow;
        private String displayFormat;

        public DiffAnalyzeColumn() {
        }

        public DiffAnalyzeColumn(Object displayName, boolean flag, Object dataRow) {
            this.displayName = displayName;
            this.dataRow = dataRow;
        }

        public String getDisplayName() {
            return displayName == null ? null : displayName.toString();
        }

        public String getDisplayFormat() {
            return displayFormat;
        }

        public IDataRow getDataRow() {
            return (IDataRow) dataRow;
        }

        public void setDisplayFormat(String format) {
            displayFormat = format;
        }
    }
}
