// Stand-in, not the real class: only what this project calls, with plain defaults (newInstance creates an empty copy).
package kd.epm.eb.common.versionconstrast;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.analysiscanvas.model.CompareTable;

public class VersionConstrastSimpleData {

    public VersionConstrastSimpleData() {
    }

    public void setPrecision(Integer integer) {
    }

    public void setUnit(Object object) {
    }

    public CompareTable.AnalysisCanvasUnit getUnit() {
        return null;
    }

    public kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum getMetricDataType() {
        return null;
    }

    public int getPrecision() {
        return 0;
    }

    public void build(DynamicObject obj) {
    }

    public Object getMetricId() {
        return null;
    }

    public void setMetricDataType(Object byIndex) {
    }

    public boolean isDynamicrow() {
        return false;
    }

    public Long getId() {
        return null;
    }

    public String getCurValue() {
        return null;
    }

    public String getTargetValue() {
        return null;
    }

    public void setId(Long id) {
    }

    public void setRowSeq(int x) {
    }

    public void setColSeq(int y) {
    }

    public void setMember(Object object) {
    }

    public void setFullMember(String string) {
    }

    public void setCurNote(Object object) {
    }

    public void setTargetNote(String string) {
    }

    public String getCurNote() {
        return null;
    }

    /** A new, empty object of the same class (stand-in: by its no-argument constructor). */
    public VersionConstrastSimpleData newInstance() {
        try {
            return getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
