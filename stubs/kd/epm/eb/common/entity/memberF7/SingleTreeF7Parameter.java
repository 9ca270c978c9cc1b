// Stand-in, not the real class: only what this project calls; it keeps what is set (getValues: by the setter's name) and gives it back.
package kd.epm.eb.common.entity.memberF7;

import java.util.List;

public class SingleTreeF7Parameter {

    /** What is set, by name. */
    private final java.util.Map<String, Object> values = new java.util.HashMap<>();

    public SingleTreeF7Parameter() {
    }

    public java.util.Map<String, Object> getValues() {
        return values;
    }

    public void setCheckPerm(boolean checkPerm) {
        values.put("checkPerm", checkPerm);
    }

    public void setOnlyLeaf(boolean onlyLeaf) {
        values.put("onlyLeaf", onlyLeaf);
    }

    public void setKeepTree(boolean keepTree) {
        values.put("keepTree", keepTree);
    }

    public Object getViewId() {
        return values.get("viewId");
    }

    public java.util.Set<Long> getDataSetIds() {
        return (java.util.Set<Long>) values.get("dataSetIds");
    }

    public Object isOnlyLeaf() {
        return values.get("onlyLeaf");
    }

    public Object isNeedVar() {
        return values.get("needVar");
    }

    public Object isCheckPerm() {
        return values.get("checkPerm");
    }

    public Object isForceDisableView() {
        return values.get("forceDisableView");
    }

    public boolean isQueryDecompose() {
        return Boolean.TRUE.equals(values.get("queryDecompose"));
    }

    public Object isShowDrcrdirect() {
        return values.get("showDrcrdirect");
    }

    public java.util.List<String> getOptionalNumber() {
        return (java.util.List<String>) values.get("optionalNumber");
    }
}
