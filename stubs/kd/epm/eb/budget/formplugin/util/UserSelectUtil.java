// Stand-in, not the real class: only what this project calls, with plain defaults; getF7SelectId gives the id held in the named base-data field.
package kd.epm.eb.budget.formplugin.util;

import kd.bos.form.IFormView;

public class UserSelectUtil {

    public static String getF7SelectId(Object view, String key) {
        Object value = ((kd.bos.form.IFormView) view).getModel().getValue(key);
        return value == null ? null : kd.epm.eb.common.utils.IDUtils.toString(kd.epm.eb.common.utils.IDUtils.toLong(value));
    }

    public static String getModelIdAfterCreateNewData(IFormView parentView, String modelKey, boolean flag) {
        return null;
    }

    public static void saveUserSelectWhenModelChange(IFormView parentView, String modelId) {
    }
}
