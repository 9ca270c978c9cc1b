// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import kd.epm.eb.business.analysiscanvas.model.DimensionModel;

public class CacheServiceHelper {

    public static void clearEntityCache(String string) {
    }

    public static void clearCacheByScenVer() {
    }

    public static <T> T get(String string, Class classValue) {
        return null;
    }

    public static void put(String string, String userInfo, int value) {
    }

    public static void remove(String string) {
    }

    public static void put(String string, DimensionModel value, int value2) {
    }

    public static void put(String requestId, Object pageId) {
    }

    public static void clearShowControlParamByEntityAndParamKey(Object number, String paramKey) {
    }

    public static void clearFloatDataByCache() {
    }

    public static void updateProcessByControl() {
    }

    public static void clearFieldsCache(Object entitynumber) {
    }

    public static void clearRelation(Object relationId) {
    }
}
