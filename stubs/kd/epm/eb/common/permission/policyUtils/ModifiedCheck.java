// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.policyUtils;

import java.util.Date;

public class ModifiedCheck implements IMembPermSaveCheck {

    public ModifiedCheck() {
    }

    public ModifiedCheck(Date orCachePermInitTime) {
    }
}
