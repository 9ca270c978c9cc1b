// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

public class BizModel extends BaseModel {

    public java.util.List<BizValue> getBizConfig() {
        return null;
    }
}
