// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

public class ChartValueModel {

    public ChartValueModel() {
    }

    public List<DimensionModel> getDims() {
        return null;
    }

    public String getName() {
        return null;
    }

    public void setName(Object memName) {
    }

    public void setDims(List dims) {
    }

    public ChartValueModel deepCopy() {
        return null;
    }
}
