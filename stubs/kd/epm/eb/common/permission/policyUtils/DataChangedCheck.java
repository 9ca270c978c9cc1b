// Stand-in, not the real class: only what this project calls; passes when the page's permissions were changed.
package kd.epm.eb.common.permission.policyUtils;

import kd.epm.eb.common.permission.pojo.PermSaveArgs;

public class DataChangedCheck implements IMembPermSaveCheck {

    private boolean changed;

    public DataChangedCheck() {
    }

    public DataChangedCheck(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean check(PermSaveArgs args, Object view, Object model) {
        return changed;
    }
}
