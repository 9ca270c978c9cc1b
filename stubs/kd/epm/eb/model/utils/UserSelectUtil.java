// Stand-in, not the real class: the user's model on opening a form (also in the choice of a
// permission form, with no business model) is the first epm_model record of the runner's store; the rest are plain defaults. getF7SelectId gives the id held in the named base-data field.
package kd.epm.eb.model.utils;

import kd.epm.eb.common.model.UserSelectModel;

public class UserSelectUtil {

    public static Long getModelIdAfterCreateNewData(Object view, String string, boolean flag) {
        return kd.epm.eb.common.utils.ModelServiceHelper.getLimitedModelListByUser(null).stream().findFirst().orElse(null);
    }

    public static UserSelectModel getUserSelect4PermForm(Object view, String string, boolean flag, boolean flag2) {
        return new UserSelectModel(getModelIdAfterCreateNewData(view, string, flag), null);
    }

    public static void saveUserSelectWhenBizModelChange(Object view, Long lastModelId, Long lastBCRId) {
    }

    public static Long getF7SelectId(Object view, String string) {
        Object value = ((kd.bos.form.IFormView) view).getModel().getValue(string);
        return value == null ? null : kd.epm.eb.common.utils.IDUtils.toLong(value);
    }

    public static Long getModelIdAfterCreateNewData(Object view, String string, Boolean booleanValue) {
        return kd.epm.eb.common.utils.ModelServiceHelper.getLimitedModelListByUser(null).stream().findFirst().orElse(null);
    }

    public static void saveUserSelectWhenModelChange(Object view, Object model_new) {
    }
}
