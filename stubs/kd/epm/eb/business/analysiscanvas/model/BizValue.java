// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

public class BizValue {

    public List<DimensionModel> getDims() {
        return null;
    }

    public Object getDim() {
        return null;
    }

    public Object getNum() {
        return null;
    }
}
