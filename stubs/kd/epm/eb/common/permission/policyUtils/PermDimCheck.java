// Stand-in, not the real class: only what this project calls, with plain defaults; the product's rule is not played here: it passes.
package kd.epm.eb.common.permission.policyUtils;

public class PermDimCheck implements kd.epm.eb.common.permission.policyUtils.IMembPermSaveCheck {

    public PermDimCheck() {
    }

    @Override
    public boolean check(kd.epm.eb.common.permission.pojo.PermSaveArgs args, Object view, Object model) {
        return true;
    }
}
