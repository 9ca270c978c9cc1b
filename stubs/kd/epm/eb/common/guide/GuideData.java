// Stand-in, not the real class: only what this project calls; it keeps its items and the (1-based) edit index.
package kd.epm.eb.common.guide;

import java.util.List;

public class GuideData implements java.io.Serializable {

    private int editIndex;
    private List itemList;

    public GuideData() {
    }

    public void setEditIndex(int seq) {
        this.editIndex = seq;
    }

    public void setItemList(List stepsOptions) {
        this.itemList = stepsOptions;
    }

    public int getEditIndex() {
        return editIndex;
    }

    public List getItemList() {
        return itemList;
    }
}
