// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.execanalyse;

import java.util.Map;

/**
 * Every setter drops its argument, and getColKeys gives null.
 */
public class UpdateRowUnitParameter {

    public UpdateRowUnitParameter() {
    }

    public void setModelCacheHelper(Object modelCacheHelper) {
    }

    public void setAnalyseDataMap(Map curShowDataMap) {
    }

    public void setQueryParam(Object queryParam) {
    }

    public void setColKeys(Map curColKeyMap) {
    }

    public void setRowControlKeys(Object rowDimControlKeys) {
    }

    public Object getColKeys() {
        return null;
    }

    public void setUnit(int unit) {
    }

    public void setMetricScale(Object metricScale) {
    }

    public void setShowSqe(Object showSqe) {
    }

    public void setColSettingMap(Map schemeColSettingMap) {
    }

    public void setMetricDisplay(Object metricDisplay) {
    }

    public void setColKeyList(Object colKeyList) {
    }

    public void setDataSetId(long dataSetId) {
    }
}
