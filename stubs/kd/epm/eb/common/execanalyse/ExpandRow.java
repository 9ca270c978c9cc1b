// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.execanalyse;

import java.util.List;

/**
 * Getters give fixed null or 0; constructors and setters drop their arguments.
 */
public class ExpandRow {

    public ExpandRow() {
    }

    public ExpandRow(int focusRow, String member, int rowSize) {
    }

    public ExpandRow(int position, Object filterRow, String member, int rowSize) {
    }

    public String getMember() {
        return null;
    }

    public void setSum(Object sum) {
    }

    public int getSum() {
        return 0;
    }

    public List<Integer> getChildren() {
        return null;
    }

    public ExpandRow getParent() {
        return null;
    }

    public int getRow() {
        return 0;
    }

    public void setRow(Object row) {
    }
}
