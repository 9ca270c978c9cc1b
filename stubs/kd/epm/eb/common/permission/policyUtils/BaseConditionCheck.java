// Stand-in, not the real class: only what this project calls; passes when the model, the dimensions and the target user
// (or user group) of the save are chosen.
package kd.epm.eb.common.permission.policyUtils;

import kd.epm.eb.common.permission.pojo.PermSaveArgs;

public class BaseConditionCheck implements IMembPermSaveCheck {

    public BaseConditionCheck() {
    }

    @Override
    public boolean check(PermSaveArgs args, Object view, Object model) {
        return args.getModelId() != null && args.getModelId() != 0L && args.getDimNums() != null && !args.getDimNums().isEmpty()
                && args.getTargetUserId() != null && args.getTargetUserId() != 0L;
    }
}
