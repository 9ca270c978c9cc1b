// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.policyUtils;

public class PermDimCheck implements kd.epm.eb.common.permission.policyUtils.IMembPermSaveCheck {

    public PermDimCheck() {
    }
}
