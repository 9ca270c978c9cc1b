// Stand-in, not the real class: a column of an apply bill export, keeping what is set (type, number, name, group title,
// must-input flag).
package kd.epm.eb.common.applybill.exportcol;

import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;

public class BaseExportCol {

    private ColumnEnum rowType;
    private String number;
    private String name;
    private String groupTitle;
    private Boolean mustInput;

    public BaseExportCol() {
    }

    public ColumnEnum getRowType() {
        return rowType;
    }

    public String getNumber() {
        return number;
    }

    public void setName(Object title) {
        name = title == null ? null : String.valueOf(title);
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setRowType(Object type) {
        rowType = (ColumnEnum) type;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public void setMustInput(Object ismustinput) {
        mustInput = Boolean.TRUE.equals(ismustinput) || "true".equals(String.valueOf(ismustinput));
    }

    public String getName() {
        return name;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public Boolean getMustInput() {
        return mustInput;
    }
}
