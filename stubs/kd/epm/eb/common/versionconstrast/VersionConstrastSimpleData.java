// Stand-in, not the real class: only what this project calls, with plain defaults.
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

    public Object getMetricDataType() {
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

    public Object getId() {
        return null;
    }

    public String getCurValue() {
        return null;
    }

    public String getTargetValue() {
        return null;
    }
}
