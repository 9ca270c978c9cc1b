// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.budget.formplugin.util;

import kd.bos.form.IFormView;

public class UserSelectUtil {

    public static String getF7SelectId(Object view, String key) {
        return null;
    }

    public static String getModelIdAfterCreateNewData(IFormView parentView, String string, boolean flag) {
        return null;
    }

    public static void saveUserSelectWhenModelChange(IFormView parentView, String modelId) {
    }
}
