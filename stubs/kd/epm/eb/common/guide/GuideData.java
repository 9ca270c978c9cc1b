// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.guide;

import java.util.List;

public class GuideData {

    public GuideData() {
    }

    public void setEditIndex(int seq) {
    }

    public void setItemList(List stepsOptions) {
    }

    public int getEditIndex() {
        return 0;
    }

    public List getItemList() {
        return null;
    }
}
