// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.face;

import java.util.Map;

public interface IControlParam {

    default Map getPropValueMap() {
        return null;
    }

    default kd.epm.eb.common.model.BizModel getBizModel() {
        return null;
    }
}
