// Stand-in, not the real class: only what this project calls; it keeps what is set (getValues: by the setter's name) and gives it back.
package kd.epm.eb.common.entity.memberF7;

import java.util.ArrayList;
import java.util.List;

public class LeftTreeF7Parameter {

    /** What is set, by name. */
    private final java.util.Map<String, Object> values = new java.util.HashMap<>();

    public LeftTreeF7Parameter() {
    }

    public java.util.Map<String, Object> getValues() {
        return values;
    }

    public void setMultiple(boolean multiple) {
        values.put("multiple", multiple);
    }

    public void setOnlyLeaf(boolean onlyLeaf) {
        values.put("onlyLeaf", onlyLeaf);
    }

    public void setCanSelectRoot(boolean canSelectRoot) {
        values.put("canSelectRoot", canSelectRoot);
    }

    public void setCanSelectBudgetPeriodRoot(boolean canSelectBudgetPeriodRoot) {
        values.put("canSelectBudgetPeriodRoot", canSelectBudgetPeriodRoot);
    }

    public void setCheckPerm(boolean checkPerm) {
        values.put("checkPerm", checkPerm);
    }

    public void setKeepTree(boolean keepTree) {
        values.put("keepTree", keepTree);
    }

    public void setOptionalNumber(List optnums) {
        values.put("optionalNumber", optnums);
    }

    public void setQueryDecompose(boolean queryDecompose) {
        values.put("queryDecompose", queryDecompose);
    }

    public void setDataSetIds(List dataSetIds) {
        values.put("dataSetIds", dataSetIds);
    }

    public void setOptionalNumber(ArrayList optionalNumber) {
        values.put("optionalNumber", optionalNumber);
    }

    public void setShowDrcrdirect(boolean showDrcrdirect) {
        values.put("showDrcrdirect", showDrcrdirect);
    }

    public void setForceDisableView(boolean forceDisableView) {
        values.put("forceDisableView", forceDisableView);
    }

    public void setViewId(long viewId) {
        values.put("viewId", viewId);
    }

    public void setOpenByButto(Boolean openByButto) {
        values.put("openByButto", openByButto);
    }

    public void setViewId(Long viewId) {
        values.put("viewId", viewId);
    }

    public void setqFilters(List filters) {
        values.put("qFilters", filters);
    }

    public Object isMultiple() {
        return values.get("multiple");
    }

    public Object getEchoIds() {
        return values.get("echoIds");
    }

    public List<kd.bos.orm.query.QFilter> getqFilters() {
        return (List<kd.bos.orm.query.QFilter>) values.get("qFilters");
    }

    public void setKeepTree(Boolean keepTree) {
        values.put("keepTree", keepTree);
    }

    public void setOnlyLeaf(Boolean onlyLeaf) {
        values.put("onlyLeaf", onlyLeaf);
    }
}
