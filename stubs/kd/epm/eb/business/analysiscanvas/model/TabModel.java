// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

public class TabModel extends BaseModel {

    public List<DimensionModel> getDims() {
        return null;
    }

    public Object getTabDims() {
        return null;
    }

    public java.util.List<DimensionModel> getTabs() {
        return null;
    }
}
