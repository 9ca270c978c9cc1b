// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.control;

import java.util.Map;
import kd.epm.eb.business.control.domain.BgmdControlParam;

public class BgmdControlParamQueryService {

    public static BgmdControlParamQueryService getInstance() {
        return new BgmdControlParamQueryService();
    }

    public Map<String, BgmdControlParam> getControlDimsByModel(Long modelId) {
        return null;
    }
}
