// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analyzeReport.service;

import java.util.Map;
import java.util.Set;

public class AnalyseDimShowForDimBaseCtrl {

    public static Set<String> ALL_DIM_KEYS = new java.util.HashSet<>();

    public AnalyseDimShowForDimBaseCtrl() {
    }

    public boolean checkDimHasValue(Object model, Object analyseRptGenWebOfficePlugin) {
        return false;
    }

    public void loadDimValues(Object analyseRptGenWebOfficePlugin, Object model, Map dimValues) {
    }

    public String getDimJson(Object analyseRptGenWebOfficePlugin, Object model) {
        return null;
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
