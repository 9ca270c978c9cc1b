// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.control;

import java.util.Map;
import kd.epm.eb.business.control.domain.BgmdControlParam;

public class BgmdControlParamQueryService {

    public static BgmdControlParamQueryService getInstance() {
        return null;
    }

    public Map<String, BgmdControlParam> getControlDimsByModel(Long modelId) {
        return null;
    }
}
