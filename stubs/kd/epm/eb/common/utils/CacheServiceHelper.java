// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import kd.epm.eb.business.analysiscanvas.model.DimensionModel;

public class CacheServiceHelper {

    public static void clearEntityCache(String entityName) {
    }

    public static void clearCacheByScenVer() {
    }

    public static <T> T get(String key, Class valueClass) {
        return null;
    }

    public static void put(String key, String userInfo, int timeout) {
    }

    public static void remove(String key) {
    }

    public static void put(String key, DimensionModel dimensionModel, int timeout) {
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
