// Stand-in, not the real class: only what this project calls, with plain defaults; getItems gives the items of a type.
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class ModelHelper {

    public static String getMetricType(Map dimMemMap, IModelCacheHelper modelCacheHelper) {
        return null;
    }

    public static void checkViewIdExisted(JSONObject dimensionViews) {
    }

    public static void resetItems(List itemList) {
    }

    public static boolean isBaseBox(AnalysisCanvasBox canvasBox) {
        return false;
    }

    public static BaseModel getModel(CustomItem item) {
        return null;
    }

    public static void updateModel(CustomItem item, BaseModel model) {
    }

    public static <T> T getModel(CustomItem item, Class classValue) {
        return null;
    }

    public static void buildOption(List itemSelector, Object view) {
    }

    public static List<SplitConfig> getSplitConfigs(CustomItem item) {
        return null;
    }

    public static void putSplitConfigs(CustomItem item, List splitConfigs) {
    }

    public static List<CustomItem> getItems(String type, List customItems) {
        List<CustomItem> items = new java.util.ArrayList<>(); // the items of that type
        for (Object item : customItems) {
            if (type.equals(((CustomItem) item).getType())) {
                items.add((CustomItem) item);
            }
        }
        return items;
    }

    public static Map<String, String> getFilterFromSelector(Object id, List filterItemList) {
        return null;
    }

    public static void updateModel(CustomItem item, ReportModel reportModel) {
    }

    public static Map<String, Long> getViewMap(Object dimensionViews) {
        return null;
    }

    public static void updateModel(CustomItem newItem, SelectModel newSelectModel) {
    }

    public static boolean viewExisted(Long viewId) {
        return false;
    }

    public static boolean viewExisted(long viewId) {
        return false;
    }

    public static void checkViewIdExisted(String leftTabName, JSONObject dimensionViewsLeft) {
    }
}
