// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Map;

public class CommonShowDetailEntry {

    public CommonShowDetailEntry() {
    }

    public List<CommonShowDetailEntry.Column> getColumns() {
        return null;
    }

    public java.util.Set<String> getHideColumnKey() {
        return null;
    }

    public List<Object[]> getDatas() {
        return null;
    }

    public CommonShowDetailEntry.Column addColumn(String string, Object object) {
        return null;
    }

    public Map<String, Integer> getColumnIndex() {
        return null;
    }

    public static class Column {

        public String getGroupKey() {
            return null;
        }

        public void setColumnField(String field) {
        }

        public String getColumnKey() {
            return null;
        }

        public String getColumnAlias() {
            return null;
        }

        public int getMaxShowLength() {
            return 0;
        }

        public String getGroupAlias() {
            return null;
        }

        public void setColumnAlias(String string) {
        }

        public void setGroupKey(String string) {
        }

        public void setGroupAlias(String string) {
        }

        public void setMaxShowLength(int value) {
        }

        public String getColumnField() {
            return null;
        }
    }
}
