// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

import java.util.List;

public class DecpRowData {

    public DecpRowData() {
    }

    public Long getDecpOrgId() {
        return null;
    }

    public Long getOrderOrgId() {
        return null;
    }

    public List<Long> getChargePersonsId() {
        return null;
    }

    public boolean isHasNextStep() {
        return false;
    }

    public void setHasNextStep(boolean hasNext) {
    }

    public void setOrderOrgId(Object longValue) {
    }

    public void setDecpOrgId(Object object) {
    }

    public void setChargePersonsId(Object object) {
    }

    public void setRowIndex(Object index) {
    }

    public void setRowId(Object longValue) {
    }
}
