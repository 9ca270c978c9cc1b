// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.adjust;

import java.util.Map;

public class AdjustDimMem {

    public AdjustDimMem() {
    }

    public AdjustDimMem(Long viewId, Map dimMemberMap) {
    }

    public Map<String, String> getDimMemMap() {
        return null;
    }
}
