// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.policyUtils;

import kd.epm.eb.common.permission.pojo.PermSaveArgs;

public interface IMembPermSaveCheck {

    default boolean check(PermSaveArgs args, Object view, Object model) {
        return false;
    }
}
