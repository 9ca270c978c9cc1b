// Stand-in, not the real class: the column layout of a bill or of one of its entries (the import engine's column group):
// group key and title, the columns in the workbook (beginIndex..endIndex), base columns by key, child entries by key.
package kd.epm.eb.business.billimpexp;

import java.util.Map;
import kd.epm.eb.business.billimpexp.col.ExcelCol;

public class BillColGroup {

    private String groupKey;

    private Object title;

    private int beginIndex;

    private int endIndex;

    private boolean mustInput;

    private final Map<String, ExcelCol> baseCols = new java.util.LinkedHashMap<>();

    private final Map<String, BillColGroup> childEntrys = new java.util.LinkedHashMap<>();

    public BillColGroup() {
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Map<String, ExcelCol> getBaseCols() {
        return baseCols;
    }

    public Map<String, BillColGroup> getChildEntrys() {
        return childEntrys;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public Object getTitle() {
        return title;
    }

    public void setEndIndex(int value) {
        this.endIndex = value;
    }

    public void setBeginIndex(int i) {
        this.beginIndex = i;
    }

    public void setGroupKey(String sign) {
        this.groupKey = sign;
    }

    public void setTitle(Object name) {
        this.title = name;
    }

    public int getBeginIndex() {
        return beginIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** Each column key of this group with the group's title. */
    public java.util.Map<String, String> getColGroupInfo() {
        java.util.Map<String, String> info = new java.util.HashMap<>();
        baseCols.keySet().forEach(key -> info.put(key, title == null ? groupKey : String.valueOf(title)));
        return info;
    }

    public boolean isShowEntryColGroup() {
        return false;
    }

    public boolean isNoDb() {
        return false;
    }
}
