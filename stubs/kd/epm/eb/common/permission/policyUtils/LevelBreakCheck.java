// Stand-in, not the real class: only what this project calls, with plain defaults; the product's rule is not played here: it passes.
package kd.epm.eb.common.permission.policyUtils;

public class LevelBreakCheck implements kd.epm.eb.common.permission.policyUtils.IMembPermSaveCheck {

    public LevelBreakCheck() {
    }

    public LevelBreakCheck(Object permType) {
    }

    @Override
    public boolean check(kd.epm.eb.common.permission.pojo.PermSaveArgs args, Object view, Object model) {
        return true;
    }
}
