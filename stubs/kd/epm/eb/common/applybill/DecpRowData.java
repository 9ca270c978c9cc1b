// Stand-in, not the real class: only what this project calls; a row of a split step: order org, split org, persons
// in charge, whether a next step follows; keeps what is set.
package kd.epm.eb.common.applybill;

import java.util.List;

public class DecpRowData implements java.io.Serializable {

    private Long decpOrgId;

    private Long orderOrgId;

    private List<Long> chargePersonsId = new java.util.ArrayList<>();

    private boolean hasNextStep;

    private Integer rowIndex;

    private Long rowId;

    public DecpRowData() {
    }

    public Long getDecpOrgId() {
        return decpOrgId;
    }

    public Long getOrderOrgId() {
        return orderOrgId;
    }

    public List<Long> getChargePersonsId() {
        return chargePersonsId;
    }

    public boolean isHasNextStep() {
        return hasNextStep;
    }

    public void setHasNextStep(boolean hasNext) {
        this.hasNextStep = hasNext;
    }

    public void setOrderOrgId(Object orderOrgId) {
        this.orderOrgId = orderOrgId == null ? null : ((Number) orderOrgId).longValue();
    }

    public void setDecpOrgId(Object decpOrgId) {
        this.decpOrgId = decpOrgId == null ? null : ((Number) decpOrgId).longValue();
    }

    @SuppressWarnings("unchecked")
    public void setChargePersonsId(Object chargePersonIds) {
        this.chargePersonsId = new java.util.ArrayList<>();
        if (chargePersonIds != null) {
            ((List<Object>) chargePersonIds).forEach(id -> chargePersonsId.add(((Number) id).longValue()));
        }
    }

    public Integer getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(Object index) {
        this.rowIndex = index == null ? null : ((Number) index).intValue();
    }

    public Long getRowId() {
        return rowId;
    }

    public void setRowId(Object rowId) {
        this.rowId = rowId == null ? null : ((Number) rowId).longValue();
    }
}
