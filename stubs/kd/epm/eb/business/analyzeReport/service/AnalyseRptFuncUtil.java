// Stand-in, not the real class: only what this project calls, with plain defaults; a business model's function dimension
// groups are the engine's: none (an empty set of dimension numbers); a layout's show fields are its fields' titles.
package kd.epm.eb.business.analyzeReport.service;

import java.util.Set;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class AnalyseRptFuncUtil {

    public static String getShowFieldName(Object fieldType, String showField, IModelCacheHelper modelCacheHelper) {
        return null;
    }

    public static Set<String> getDimNumsOnFuncDimGroup(Object busModelId) {
        return new java.util.HashSet<>();
    }

    public static String buildShowField(ShowLayout showLayout, Object iModelCacheHelper) {
        return showLayout.getFieldLayoutList().stream().map(f -> f.getTitle()).collect(java.util.stream.Collectors.joining(","));
    }
}
