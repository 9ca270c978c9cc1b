// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.execanalyse;

import java.util.List;

public class ExportRow {

    public ExportRow() {
    }

    public ExportRow(Object exportRowIndex, Object[] objects, String string, boolean flag) {
    }

    public List<ExportRow> getChildren() {
        return null;
    }

    public int getRowIndex() {
        return 0;
    }

    public String getPrefix() {
        return null;
    }

    public void addChild(ExportRow exportRow) {
    }
}
