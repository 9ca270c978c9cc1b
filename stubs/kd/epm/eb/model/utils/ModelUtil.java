// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.model.utils;

import java.util.List;
import java.util.Set;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class ModelUtil {

    public static ApplicationTypeEnum queryApp(Object view) {
        return null;
    }

    public static QFilter getModelQfilterByApp(Object view) {
        return null;
    }

    public static List<QFilter> getModelFilter(Object view) {
        return new java.util.ArrayList<>(); // no model is kept from the user
    }

    public static boolean isEbOrBgModel(Long modelId) {
        return false;
    }

    public static Set<Long> getModelIds(Object formView, boolean flag) {
        return null;
    }

    public static Set<Long> getModelIdsWithPerm(String entityId, ApplicationTypeEnum application) {
        return null;
    }

    public static void hideBussModelNameByEbOrBgModel(Set colsToHide, Long modelId) {
    }

    public static boolean isNewEb() {
        return false;
    }

    public static Set<Long> getModelIdsWithPermItem(String string, Object object, String string2) {
        return null;
    }

    public static boolean isBGModel(Object longValue) {
        return false;
    }

    public static Long getDefaultModel(String entityId, ApplicationTypeEnum application) {
        return null;
    }

    public static String getOtherAppNum(Object view) {
        return null;
    }

    public static boolean isAllBGModel(List models) {
        return false;
    }

    public static List<QFilter> getModelFilter(Object view, boolean onlyManager) {
        return null;
    }

    public static boolean isEbModel(Long modelId) {
        return false;
    }
}
