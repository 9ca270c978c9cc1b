// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.analyze;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.olap.api.metadata.IDataRow;

public class DiffAnalyzeScheme {

    public DiffAnalyzeScheme() {
    }

    public List<DiffAnalyzeScheme.DiffAnalyzeColumn> getAnalyzeColumns() {
        return null;
    }

    public Object getConfigJson() {
        return null;
    }

    public Long getViewId(String dimNumber) {
        return null;
    }

    public void setAnalyzeColumns(List analyzeColumns) {
    }

    public void setConfigJson(Object string) {
    }

    public void setConfig(DiffAnalyzeScheme.DiffAnalyzeConfig config) {
    }

    public DiffAnalyzeScheme.DiffAnalyzeConfig getConfig() {
        return null;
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

    public static class DiffAnalyzeConfig {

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

    public static class DiffAnalyzeColumn {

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
