// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class NewEbAppUtil {

    public static java.util.Set<String> bgrpNewEbPage;

    public static java.util.Set<String> bgrpEbModelPage;


    public static boolean isNewEbPage(String formNumber) {
        return false;
    }

    public static boolean isNewEbForm(Object view) {
        return false;
    }

    public static boolean isSpecialBGRPApp(IFormView view) {
        return false;
    }

    public static DynamicObject getDefaultObj(String entityName, Object modelId) {
        return null;
    }

    public static boolean isNewEbApp(Object view) {
        return false;
    }

    public static Long getDefaultDatasetId(Long modelId) {
        return null;
    }

    public static DynamicObject getDefaultObj(String entityName, Long modelId, String selectFields, Object filter) {
        return null;
    }

    public static boolean isOldEbModel(Long modelId) {
        return false;
    }

    public static boolean isNewEbModel(Object modelId) {
        return false;
    }
}
