// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.policyUtils;

import java.util.List;

public class MustInputCheck implements IMembPermSaveCheck {

    public MustInputCheck() {
    }

    public MustInputCheck(List permTypeList) {
    }
}
