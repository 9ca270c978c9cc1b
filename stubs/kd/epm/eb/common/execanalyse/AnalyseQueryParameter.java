// Stand-in, not the real class: only what this project calls; keeps what is set (the constructors' model, data set, amount
// periods, max month map, row dimensions, page index and show-empty flag too); the model cache is the model's; the data lists are mutable.
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class AnalyseQueryParameter implements java.io.Serializable {

    /** What is set, by property name. */
    private final Map<String, Object> values = new java.util.HashMap<>();

    public AnalyseQueryParameter() {
    }

    public AnalyseQueryParameter(Long modelId, long dataSetId, Object cache, Object cache2, List rowDimKeys, int pageIndex, boolean showEmpty) {
        this(modelId, Long.valueOf(dataSetId), cache, cache2, rowDimKeys, pageIndex, showEmpty);
    }

    public AnalyseQueryParameter(Long modelId, Long dataSetId, Object cache, Object cache2, List rowDimKeys, int pageIndex, boolean showEmpty) {
        this(modelId, dataSetId == null ? 0L : dataSetId, showEmpty);
        values.put("amountPeriods", cache);
        values.put("maxMonthMap", cache2);
        values.put("rowDimKeys", rowDimKeys);
        values.put("pageIndex", pageIndex);
    }

    public AnalyseQueryParameter(Long modelId, long dataSetId, boolean showEmpty) {
        values.put("modelId", modelId);
        values.put("datasetId", dataSetId);
        values.put("showEmpty", showEmpty);
    }

    public Object getAppId() {
        return values.get("appId");
    }

    public Object getFormId() {
        return values.get("formId");
    }

    public void setRowDimKeys(List rowDimKeys) {
        values.put("rowDimKeys", rowDimKeys);
    }

    public void setPageDimKeys(List pageDimKeys) {
        values.put("pageDimKeys", pageDimKeys);
    }

    public void setColDimKey(String colDimKey) {
        values.put("colDimKey", colDimKey);
    }

    public void setBizModelId(Object busModelByDataSet) {
        values.put("bizModelId", busModelByDataSet);
    }

    public IModelCacheHelper getModelCacheHelper() {
        return kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(getModelId());
    }

    public Object getDatasetId() {
        return values.get("datasetId");
    }

    public void setRowDimControlKeys(Object rowDimControlKeys) {
        values.put("rowDimControlKeys", rowDimControlKeys);
    }

    public Map<String, String> getColKeys() {
        return (Map<String, String>) values.get("colKeys");
    }

    public List<SchemeColSetting> getColSettings() {
        return (List<SchemeColSetting>) values.get("colSettings");
    }

    public List<String> getColKeyList() {
        return (List<String>) values.get("colKeyList");
    }

    public List<String> getRowDimKeys() {
        return (List<String>) values.get("rowDimKeys");
    }

    public Long getModelId() {
        return (Long) values.get("modelId");
    }

    public List<String> getRefPeriods() {
        return (List<String>) values.get("refPeriods");
    }

    public Map<String, List<String>> getQueryParam() {
        return (Map<String, List<String>>) values.get("queryParam");
    }

    public String getColDimKey() {
        return (String) values.get("colDimKey");
    }

    public boolean isNeedSplit() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("needSplit"), false);
    }

    public void setSplitDimRanges(List splitDimRanges) {
        values.put("splitDimRanges", splitDimRanges);
    }

    public List<Object[]> getAnalyseData() {
        return (List<Object[]>) values.computeIfAbsent("analyseData", k -> new java.util.ArrayList<>());
    }

    public Set<String> getAmountPeriods() {
        return (Set<String>) values.get("amountPeriods");
    }

    public java.util.List<String> getReferAmountPeriods() {
        return (java.util.List<String>) values.get("referAmountPeriods");
    }

    public void setAmountPeriods(Set existDataMember) {
        values.put("amountPeriods", existDataMember);
    }

    public int getMaxQueryData() {
        return kd.epm.eb.common.utils.convert.Convert.toInt(values.get("maxQueryData"));
    }

    public List<String> getRowDimControlKeys() {
        return (List<String>) values.get("rowDimControlKeys");
    }

    public void increaseRangeCount() {
        values.put("curRangeCount", getCurRangeCount() + 1);
    }

    public List<Object[]> getTmpData() {
        return (List<Object[]>) values.computeIfAbsent("tmpData", k -> new java.util.ArrayList<>());
    }

    public int getCurRangeCount() {
        return kd.epm.eb.common.utils.convert.Convert.toInt(values.get("curRangeCount"));
    }

    public Long getBizModelId() {
        return (Long) values.get("bizModelId");
    }

    public Map<String, String> getMaxMonthMap() {
        return (Map<String, String>) values.get("maxMonthMap");
    }

    public void setMaxMonthMap(Map maxMonthMap) {
        values.put("maxMonthMap", maxMonthMap);
    }

    public void setQueryParam(Object cache) {
        values.put("queryParam", cache);
    }

    public void setAnalyseColTypeGroup(AnalyseColTypeGroup analyseColTypeGroup) {
        values.put("analyseColTypeGroup", analyseColTypeGroup);
    }

    public void setColSettings(List schemeColSettings) {
        values.put("colSettings", schemeColSettings);
    }

    public void setExceptAccounts(Set exceptAccounts) {
        values.put("exceptAccounts", exceptAccounts);
    }

    public void setNextPageStartRow(String nextPageStartRow) {
        values.put("nextPageStartRow", nextPageStartRow);
    }

    public void setPageIndex(int pageIndex) {
        values.put("pageIndex", pageIndex);
    }

    public void setColKeys(Map curColKeyMap) {
        values.put("colKeys", curColKeyMap);
    }

    public void setSchemeId(Long schemeId) {
        values.put("schemeId", schemeId);
    }

    public void setColKeyList(Object colKeyList) {
        values.put("colKeyList", colKeyList);
    }

    public void setNeedSplit(Boolean needSplit) {
        values.put("needSplit", needSplit);
    }

    public void setCheckDimPerm(Boolean checkDimPerm) {
        values.put("checkDimPerm", checkDimPerm);
    }

    public void setAppId(String bizAppId) {
        values.put("appId", bizAppId);
    }

    public void setFormId(Object entityId) {
        values.put("formId", entityId);
    }

    public boolean isShowEmpty() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("showEmpty"), false);
    }

    public String[] getNextPageStartRowMembers() {
        return (String[]) values.get("nextPageStartRowMembers");
    }

    public boolean isSign() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("sign"), false);
    }

    public void setSign(boolean sign) {
        values.put("sign", sign);
    }

    public Object getDimMembers() {
        return values.get("dimMembers");
    }

    public Object getMetricDisplay() {
        return values.get("metricDisplay");
    }

    public AnalyseColTypeGroup getAnalyseColTypeGroup() {
        return (AnalyseColTypeGroup) values.get("analyseColTypeGroup");
    }

    public Object getPageIndex() {
        return values.get("pageIndex");
    }

    public void setMetricDisplay(Object metricDisplay) {
        values.put("metricDisplay", metricDisplay);
    }
}
