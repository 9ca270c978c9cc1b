// Stand-in, not the real class: only what this project calls, with plain defaults; the report page's dimension values are
// kept in its page cache ("dimvalues", JSON): loaded, given back as JSON and checked against the shown dimensions ("showdim").
package kd.epm.eb.business.analyzeReport.service;

import java.util.Map;
import java.util.Set;

public class AnalyseDimShowForDimBaseCtrl {

    public static Set<String> ALL_DIM_KEYS = new java.util.HashSet<>();

    public AnalyseDimShowForDimBaseCtrl() {
    }

    public boolean checkDimHasValue(Object model, Object analyseRptGenWebOfficePlugin) {
        kd.bos.form.IPageCache cache = ((kd.bos.form.plugin.AbstractFormPlugin) analyseRptGenWebOfficePlugin).getPageCache();
        Map<String, Object> values = dimValues(cache);
        String shown = cache.get("showdim");
        for (Object dim : shown == null ? java.util.Collections.emptyList() : (java.util.List<Object>) kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(shown, java.util.List.class)) {
            if (values.get(dim) == null || values.get(dim).toString().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public void loadDimValues(Object analyseRptGenWebOfficePlugin, Object model, Map dimValues) {
        kd.bos.form.IPageCache cache = ((kd.bos.form.plugin.AbstractFormPlugin) analyseRptGenWebOfficePlugin).getPageCache();
        Map<String, Object> values = dimValues(cache);
        values.putAll(dimValues);
        cache.put("dimvalues", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(values));
    }

    public String getDimJson(Object analyseRptGenWebOfficePlugin, Object model) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(dimValues(((kd.bos.form.plugin.AbstractFormPlugin) analyseRptGenWebOfficePlugin).getPageCache()));
    }

    private static Map<String, Object> dimValues(kd.bos.form.IPageCache cache) {
        String json = cache.get("dimvalues");
        return json == null ? new java.util.LinkedHashMap<>() : kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, Map.class);
    }

    public void setDimCtrlVisible(Object analyseRptGenWebOfficePlugin) {
    }

    public Long getDimViewId(Object analyseRptGenWebOfficePlugin, String dimKey) {
        return null;
    }

    public void cacheDimViewId(Object analyseRptGenWebOfficePlugin, String dimKey, Long viewId) {
    }

    public String getCurrentDimNumber(Object analyseRptGenWebOfficePlugin, String controlKey) {
        return null;
    }

    public Map<String, String> getUserDimNumKeyMapping(Object analyseRptGenWebOfficePlugin) {
        return null;
    }
}
