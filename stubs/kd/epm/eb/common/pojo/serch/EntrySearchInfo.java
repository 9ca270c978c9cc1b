// Stand-in, not the real class: matching entry rows of a search and the row the user is on.
package kd.epm.eb.common.pojo.serch;

import java.util.ArrayList;
import java.util.List;

public class EntrySearchInfo {

    private List<Integer> rowsIndex = new ArrayList<>();
    private int current;

    public List<Integer> getRowsIndex() {
        return rowsIndex;
    }

    public Integer getCurrentRow() {
        return rowsIndex.isEmpty() ? null : rowsIndex.get(current);
    }

    /** Moves to the previous (up) or next match; null past either end. */
    public Integer upCurrentRowIndex(boolean up) {
        int next = up ? current - 1 : current + 1;
        if (next < 0 || next >= rowsIndex.size()) {
            return null;
        }
        current = next;
        return rowsIndex.get(current);
    }
}
