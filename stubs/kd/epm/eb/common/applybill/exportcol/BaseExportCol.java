// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill.exportcol;

import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;

public class BaseExportCol {

    public BaseExportCol() {
    }

    public ColumnEnum getRowType() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public void setName(Object title) {
    }

    public void setNumber(String number) {
    }

    public void setRowType(Object type) {
    }

    public void setGroupTitle(String groupTitle) {
    }

    public void setMustInput(Object ismustinput) {
    }

    public String getName() {
        return null;
    }

    public String getGroupTitle() {
        return null;
    }

    public Boolean getMustInput() {
        return null;
    }
}
