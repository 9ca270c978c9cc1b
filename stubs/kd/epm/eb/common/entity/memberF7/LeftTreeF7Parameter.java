// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.entity.memberF7;

import java.util.ArrayList;
import java.util.List;

public class LeftTreeF7Parameter {

    public LeftTreeF7Parameter() {
    }

    public void setMultiple(boolean flag) {
    }

    public void setOnlyLeaf(boolean flag) {
    }

    public void setCanSelectRoot(boolean flag) {
    }

    public void setCanSelectBudgetPeriodRoot(boolean flag) {
    }

    public void setCheckPerm(boolean flag) {
    }

    public void setKeepTree(boolean flag) {
    }

    public void setOptionalNumber(List optnums) {
    }

    public void setQueryDecompose(boolean flag) {
    }

    public void setDataSetIds(List list) {
    }

    public void setOptionalNumber(ArrayList arrayList) {
    }

    public void setShowDrcrdirect(boolean flag) {
    }

    public void setForceDisableView(boolean flag) {
    }

    public void setViewId(long viewId) {
    }

    public void setOpenByButto(Boolean booleanValue) {
    }

    public void setViewId(Long viewId) {
    }

    public void setqFilters(List filters) {
    }

    public Object isMultiple() {
        return null;
    }

    public Object getEchoIds() {
        return null;
    }

    public List<kd.bos.orm.query.QFilter> getqFilters() {
        return null;
    }

    public void setKeepTree(Boolean booleanValue) {
    }

    public void setOnlyLeaf(Boolean booleanValue) {
    }
}
