// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.applybill.MemberShowType;

public class FillRowValueParameter {

    public FillRowValueParameter() {
    }

    public Map<Integer, List<String>> getRedRolCols() {
        return null;
    }

    public void setModelCacheHelper(Object modelCacheHelper) {
    }

    public void setAnalyseDataMap(Map curShowDataMap) {
    }

    public void setNewEntryRows(int[] newEntryRows) {
    }

    public void setInsertEntryKeys(List insertEntryValues) {
    }

    public void setQueryParam(Object queryParam) {
    }

    public void setColKeyList(Object colKeyList) {
    }

    public void setColKeys(Map curColKeyMap) {
    }

    public void setShowType(MemberShowType showType) {
    }

    public void setUnit(int unit) {
    }

    public void setMetricScale(Object metricScale) {
    }

    public void setShowSqe(Object showSqe) {
    }

    public void setColSettingMap(Map schemeColSettingMap) {
    }

    public void setDatasetId(Object datasetId) {
    }

    public void setMetricDisplay(Object metricDisplay) {
    }

    public void setDimProperties(Object dimProperties) {
    }

    public void setMainDimKey(Object object) {
    }

    public void setMainMember(Object object) {
    }

    public void setExpand(Object expand) {
    }

    public Object getColKeyList() {
        return null;
    }

    public void setAnalyseColTypeGroup(AnalyseColTypeGroup analyseColTypeGroup) {
    }

    public void setRowDimKeys(Object rowDimKeys) {
    }

    public void setHasAdjustMemberMap(Map hasAdjustMemberMap) {
    }
}
