// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analyzeReport.service;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.formplugin.analysereport.webOffice.AnalyseRptGenWebOfficePlugin;

public class AnalyseDimShowForDimBaseCtrl {

    public static Set<String> ALL_DIM_KEYS;

    public AnalyseDimShowForDimBaseCtrl() {
    }

    public boolean checkDimHasValue(Object model, AnalyseRptGenWebOfficePlugin analyseRptGenWebOfficePlugin) {
        return false;
    }

    public void loadDimValues(AnalyseRptGenWebOfficePlugin analyseRptGenWebOfficePlugin, Object model, Map dimValues) {
    }

    public String getDimJson(AnalyseRptGenWebOfficePlugin analyseRptGenWebOfficePlugin, Object model) {
        return null;
    }

    public void setDimCtrlVisible(AnalyseRptGenWebOfficePlugin analyseRptGenWebOfficePlugin) {
    }

    public Long getDimViewId(AnalyseRptGenWebOfficePlugin analyseRptGenWebOfficePlugin, String dimKey) {
        return null;
    }

    public void cacheDimViewId(AnalyseRptGenWebOfficePlugin analyseRptGenWebOfficePlugin, String dimKey, Long viewId) {
    }

    public String getCurrentDimNumber(AnalyseRptGenWebOfficePlugin analyseRptGenWebOfficePlugin, String controlKey) {
        return null;
    }

    public Map<String, String> getUserDimNumKeyMapping(AnalyseRptGenWebOfficePlugin analyseRptGenWebOfficePlugin) {
        return null;
    }
}
