// Stand-in, not the real class: only what this project calls, with plain defaults; ifUserHasRootPermByModel: the user
// manages the model, getLimitedModelListByUser: the models the user manages (both as kd.epm.eb.model.permission.MemberPermHelper).
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.Set;

public class MemberPermHelper {

    public static Set<Long> getLimitedModelListByUser() {
        return kd.epm.eb.model.permission.MemberPermHelper.getLimitedModelListByUser(); // the models the user manages
    }

    public static boolean ifUserHasRootPermByModel(Object userId, String modelId) {
        return kd.epm.eb.model.permission.MemberPermHelper.ifUserHasRootPermByModel(userId, modelId); // a manager of the model
    }
}
