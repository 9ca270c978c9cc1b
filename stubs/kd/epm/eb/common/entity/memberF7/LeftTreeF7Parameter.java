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

    public void setMultiple(boolean flag) {
        values.put("multiple", flag);
    }

    public void setOnlyLeaf(boolean flag) {
        values.put("onlyLeaf", flag);
    }

    public void setCanSelectRoot(boolean flag) {
        values.put("canSelectRoot", flag);
    }

    public void setCanSelectBudgetPeriodRoot(boolean flag) {
        values.put("canSelectBudgetPeriodRoot", flag);
    }

    public void setCheckPerm(boolean flag) {
        values.put("checkPerm", flag);
    }

    public void setKeepTree(boolean flag) {
        values.put("keepTree", flag);
    }

    public void setOptionalNumber(List optnums) {
        values.put("optionalNumber", optnums);
    }

    public void setQueryDecompose(boolean flag) {
        values.put("queryDecompose", flag);
    }

    public void setDataSetIds(List list) {
        values.put("dataSetIds", list);
    }

    public void setOptionalNumber(ArrayList arrayList) {
        values.put("optionalNumber", arrayList);
    }

    public void setShowDrcrdirect(boolean flag) {
        values.put("showDrcrdirect", flag);
    }

    public void setForceDisableView(boolean flag) {
        values.put("forceDisableView", flag);
    }

    public void setViewId(long viewId) {
        values.put("viewId", viewId);
    }

    public void setOpenByButto(Boolean booleanValue) {
        values.put("openByButto", booleanValue);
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

    public void setKeepTree(Boolean booleanValue) {
        values.put("keepTree", booleanValue);
    }

    public void setOnlyLeaf(Boolean booleanValue) {
        values.put("onlyLeaf", booleanValue);
    }
}
