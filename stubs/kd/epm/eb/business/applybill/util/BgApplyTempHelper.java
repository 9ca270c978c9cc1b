// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.applybill.util;

import java.util.Set;

public class BgApplyTempHelper {

    public static BgApplyTempHelper getInstance() {
        return null;
    }

    public Set<Long> getAdminApplyTemplate(Long modelId) {
        return null;
    }
}
