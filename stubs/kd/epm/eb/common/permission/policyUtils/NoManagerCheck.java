// Stand-in, not the real class: only what this project calls; passes when the current user manages the model (a row of
// the model's epm_modelperm record names the user).
package kd.epm.eb.common.permission.policyUtils;

import kd.epm.eb.common.permission.pojo.PermSaveArgs;

public class NoManagerCheck implements IMembPermSaveCheck {

    public NoManagerCheck() {
    }

    @Override
    public boolean check(PermSaveArgs args, Object view, Object model) {
        for (kd.bos.dataentity.entity.DynamicObject perm : kd.bos.runner.Store.find("epm_modelperm",
                new kd.bos.orm.query.QFilter("model", "=", args.getModelId()), null, 0)) {
            for (kd.bos.dataentity.entity.DynamicObject row : perm.getDynamicObjectCollection("modelpermentry")) {
                if (args.getCurrentUserId() != null && args.getCurrentUserId().equals(row.getLong("eusers"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
