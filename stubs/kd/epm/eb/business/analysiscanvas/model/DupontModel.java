// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

public class DupontModel extends BaseModel {

    public java.util.List<BizValue> getDupontConfig() {
        return null;
    }
}
