// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.entity.memberF7;

import java.util.List;

public class SingleTreeF7Parameter {

    public SingleTreeF7Parameter() {
    }

    public void setCheckPerm(boolean flag) {
    }

    public void setOnlyLeaf(boolean flag) {
    }

    public void setKeepTree(boolean flag) {
    }

    public Object getViewId() {
        return null;
    }

    public java.util.Set<Long> getDataSetIds() {
        return null;
    }

    public Object isOnlyLeaf() {
        return null;
    }

    public Object isNeedVar() {
        return null;
    }

    public Object isCheckPerm() {
        return null;
    }

    public Object isForceDisableView() {
        return null;
    }

    public boolean isQueryDecompose() {
        return false;
    }

    public Object isShowDrcrdirect() {
        return null;
    }

    public java.util.List<String> getOptionalNumber() {
        return null;
    }
}
