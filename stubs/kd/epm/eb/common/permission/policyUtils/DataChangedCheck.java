// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.policyUtils;

public class DataChangedCheck implements IMembPermSaveCheck {

    public DataChangedCheck() {
    }

    public DataChangedCheck(boolean flag) {
    }
}
