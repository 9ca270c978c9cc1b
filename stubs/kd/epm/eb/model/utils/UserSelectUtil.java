// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.model.utils;

import kd.epm.eb.common.model.UserSelectModel;

public class UserSelectUtil {

    public static Long getModelIdAfterCreateNewData(Object view, String string, boolean flag) {
        return null;
    }

    public static UserSelectModel getUserSelect4PermForm(Object view, String string, boolean flag, boolean flag2) {
        return null;
    }

    public static void saveUserSelectWhenBizModelChange(Object view, Long lastModelId, Long lastBCRId) {
    }

    public static Long getF7SelectId(Object view, String string) {
        return null;
    }

    public static Long getModelIdAfterCreateNewData(Object view, String string, Boolean booleanValue) {
        return null;
    }

    public static void saveUserSelectWhenModelChange(Object view, Object model_new) {
    }
}
