// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.applybill.util;

import java.util.Set;

public class BgApplyTempHelper {

    public static BgApplyTempHelper getInstance() {
        return new BgApplyTempHelper();
    }

    public Set<Long> getAdminApplyTemplate(Long modelId) {
        return null;
    }
}
