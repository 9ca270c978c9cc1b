// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.billimpexp;

import java.util.Map;
import kd.epm.eb.business.billimpexp.col.ExcelCol;

public class BillColGroup {

    public BillColGroup() {
    }

    public void setMustInput(boolean flag) {
    }

    public Map<String, ExcelCol> getBaseCols() {
        return null;
    }

    public Map<String, BillColGroup> getChildEntrys() {
        return null;
    }

    public String getGroupKey() {
        return null;
    }

    public Object getTitle() {
        return null;
    }

    public void setEndIndex(int value) {
    }

    public void setBeginIndex(int i) {
    }

    public void setGroupKey(String sign) {
    }

    public void setTitle(Object name) {
    }

    public int getBeginIndex() {
        return 0;
    }

    public int getEndIndex() {
        return 0;
    }

    public boolean isMustInput() {
        return false;
    }

    public java.util.Map<String, String> getColGroupInfo() {
        return null;
    }

    public boolean isShowEntryColGroup() {
        return false;
    }

    public boolean isNoDb() {
        return false;
    }
}
