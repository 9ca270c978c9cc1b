// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.model.UserSelectModel;

public class UserSelectServiceHelperNew {

    public static DynamicObject getUserSelect(Object view, List appTypes) {
        return null;
    }

    public static void saveUserSelectBizModel(long modelId, Long bussinessModelId, Object entityId, Object index) {
    }

    public static UserSelectModel getUserSelect(Object userId, String selectFields, Object appType, Object view) {
        return null;
    }

    public static DynamicObjectCollection queryUserSelectByTask(Object view) {
        return null;
    }

    public static Long strMoedlChcea(Set modelListByUser) {
        return null;
    }
}
