// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class AnalyseQueryParameter {

    public AnalyseQueryParameter() {
    }

    public AnalyseQueryParameter(Long modelId, long dataSetId, Object cache, Object cache2, List rowDimKeys, int pageIndex, boolean showEmpty) {
    }

    public AnalyseQueryParameter(Long modelId, Long dataSetId, Object cache, Object cache2, List rowDimKeys, int value, boolean flag) {
    }

    public AnalyseQueryParameter(Long modelId, long dataSetId, boolean showEmpty) {
    }

    public Object getAppId() {
        return null;
    }

    public Object getFormId() {
        return null;
    }

    public void setRowDimKeys(List rowDimKeys) {
    }

    public void setPageDimKeys(List pageDimKeys) {
    }

    public void setColDimKey(String string) {
    }

    public void setBizModelId(Object busModelByDataSet) {
    }

    public IModelCacheHelper getModelCacheHelper() {
        return null;
    }

    public Object getDatasetId() {
        return null;
    }

    public void setRowDimControlKeys(Object rowDimControlKeys) {
    }

    public Map<String, String> getColKeys() {
        return null;
    }

    public List<SchemeColSetting> getColSettings() {
        return null;
    }

    public List<String> getColKeyList() {
        return null;
    }

    public List<String> getRowDimKeys() {
        return null;
    }

    public Long getModelId() {
        return null;
    }

    public List<String> getRefPeriods() {
        return null;
    }

    public Map<String, List<String>> getQueryParam() {
        return null;
    }

    public String getColDimKey() {
        return null;
    }

    public boolean isNeedSplit() {
        return false;
    }

    public void setSplitDimRanges(List splitDimRanges) {
    }

    public List<Object[]> getAnalyseData() {
        return null;
    }

    public Set<String> getAmountPeriods() {
        return null;
    }

    public java.util.List<String> getReferAmountPeriods() {
        return null;
    }

    public void setAmountPeriods(Set existDataMember) {
    }

    public int getMaxQueryData() {
        return 0;
    }

    public List<String> getRowDimControlKeys() {
        return null;
    }

    public void increaseRangeCount() {
    }

    public List<Object[]> getTmpData() {
        return null;
    }

    public int getCurRangeCount() {
        return 0;
    }

    public Long getBizModelId() {
        return null;
    }

    public Map<String, String> getMaxMonthMap() {
        return null;
    }

    public void setMaxMonthMap(Map maxMonthMap) {
    }

    public void setQueryParam(Object cache) {
    }

    public void setAnalyseColTypeGroup(AnalyseColTypeGroup analyseColTypeGroup) {
    }

    public void setColSettings(List schemeColSettings) {
    }

    public void setExceptAccounts(Set exceptAccounts) {
    }

    public void setNextPageStartRow(String nextPageStartRow) {
    }

    public void setPageIndex(int pageIndex) {
    }

    public void setColKeys(Map curColKeyMap) {
    }

    public void setSchemeId(Long schemeId) {
    }

    public void setColKeyList(Object colKeyList) {
    }

    public void setNeedSplit(Boolean needSplit) {
    }

    public void setCheckDimPerm(Boolean checkDimPerm) {
    }

    public void setAppId(String bizAppId) {
    }

    public void setFormId(Object entityId) {
    }

    public boolean isShowEmpty() {
        return false;
    }

    public String[] getNextPageStartRowMembers() {
        return null;
    }

    public boolean isSign() {
        return false;
    }

    public void setSign(boolean flag) {
    }

    public Object getDimMembers() {
        return null;
    }

    public Object getMetricDisplay() {
        return null;
    }

    public AnalyseColTypeGroup getAnalyseColTypeGroup() {
        return null;
    }

    public Object getPageIndex() {
        return null;
    }

    public void setMetricDisplay(Object object) {
    }
}
