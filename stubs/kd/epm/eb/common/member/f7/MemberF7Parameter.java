// Stand-in, not the real class: only what this project calls; keeps what is set (carried as JSON "values" between pages), loadData
// reads the dimension record, listFilter/filters give the model and dimension (or view) filter plus the custom filters; setSelectIds also marks each id picked (getSelectedData).
package kd.epm.eb.common.member.f7;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.utils.QFBuilder;

@com.alibaba.fastjson.annotation.JSONType(includes = {"values"})
public class MemberF7Parameter implements java.io.Serializable {

    /** What is set, by property name. */
    private final java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();

    /** All that is set, for the JSON that carries this parameter between pages. */
    public java.util.Map<String, Object> getValues() {
        return values;
    }

    public void setValues(java.util.Map<String, Object> values) {
        this.values.putAll(values);
    }

    public MemberF7Parameter() {
    }

    public void setCutTree(boolean cutTree) {
        values.put("cutTree", cutTree);
    }

    public void setCustomCommFilters(Object customCommFilters) {
        values.put("customCommFilters", customCommFilters);
    }

    public void setReturnAllData(boolean returnAllData) {
        values.put("returnAllData", returnAllData);
    }

    public void setShowDisableVisible(boolean showDisableVisible) {
        values.put("showDisableVisible", showDisableVisible);
    }

    public void setStepLoad(boolean stepLoad) {
        values.put("stepLoad", stepLoad);
    }

    public void setShowLeaf(boolean showLeaf) {
        values.put("showLeaf", showLeaf);
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        values.put("showCustomProperty", showCustomProperty);
    }

    public void setCanSelectBudgetPeriodRoot(boolean canSelectBudgetPeriodRoot) {
        values.put("canSelectBudgetPeriodRoot", canSelectBudgetPeriodRoot);
    }

    public void setSwitchViewBySelMem(boolean switchViewBySelMem) {
        values.put("switchViewBySelMem", switchViewBySelMem);
    }

    public void addCustomFilter(Object dimQFilter) {
        ((java.util.List<Object>) values.computeIfAbsent("customFilters", k -> new java.util.ArrayList<>())).add(dimQFilter);
    }

    public void setMultiSelect(boolean multiSelect) {
        values.put("multiSelect", multiSelect);
    }

    public void setPermType(Object permType) {
        values.put("permType", permType);
    }

    public void setCombPermMap(Map currMembers) {
        values.put("combPermMap", currMembers);
    }

    public Object getBusModelId() {
        return values.get("busModelId");
    }

    public void setModelId(Long modelId) {
        values.put("modelId", modelId);
    }

    public void setViewId(Object viewId) {
        values.put("viewId", viewId);
    }

    public void setShowDisable(boolean showDisable) {
        values.put("showDisable", showDisable);
    }

    public void setMustSelected(boolean mustSelected) {
        values.put("mustSelected", mustSelected);
    }

    public void setBusModelId(Object bizModelId) {
        values.put("busModelId", bizModelId);
    }

    public void setVariableType(int value) {
        values.put("variableType", value);
    }

    public void setLockRangeSelect(boolean lockRangeSelect) {
        values.put("lockRangeSelect", lockRangeSelect);
    }

    public void setShowAnalyseMember(boolean isMember) {
        values.put("showAnalyseMember", isMember);
    }

    public void setLoadDefaultBusModel(boolean loadDefaultBusModel) {
        values.put("loadDefaultBusModel", loadDefaultBusModel);
    }

    public void setDimNums4PermGroup(List currentDimNums) {
        values.put("dimNums4PermGroup", currentDimNums);
    }

    public void setDefRangeValue(Object defRangeValue) {
        values.put("defRangeValue", defRangeValue);
    }

    public Long getViewId() {
        return values.get("viewId") == null ? null : kd.epm.eb.common.utils.IDUtils.toLong(values.get("viewId"));
    }

    public Object entityNumber() {
        return values.get("entityNumber");
    }

    public Object orderBy() {
        return "dseq";
    }

    public void setSelectRange(Map selectRange) {
        values.put("selectedData", selectRange);
    }

    public void addVarFilter(QFilter qFilter) {
        ((java.util.List<Object>) values.computeIfAbsent("varFilters", k -> new java.util.ArrayList<>())).add(qFilter);
    }

    public void setReturnClassName(String name) {
        values.put("returnClassName", name);
    }

    public void setDatasetId(Object datasetID) {
        values.put("datasetId", datasetID);
    }

    public void addSelectRange(Object id, Object index) {
        ((java.util.Map<Object, Object>) values.computeIfAbsent("selectedData", k -> new java.util.LinkedHashMap<>())).put(id, index);
    }

    public void addSelectRange(Object memNumber, Object scope, IModelCacheHelper modelCacheHelper) {
    }

    public void setRangeType(Object rangeType) {
        values.put("rangeType", rangeType);
    }

    public void setSelectRangeIds(Object filterId) {
        values.put("selectRangeIds", filterId);
    }

    public void setOnlySelLeaf(Object onlyLeaf) {
        values.put("onlySelLeaf", onlyLeaf);
    }

    public void setShowVariable(Object needVar) {
        values.put("showVariable", needVar);
    }

    public void setVerifyPermission(Object checkPerm) {
        values.put("verifyPermission", checkPerm);
    }

    public void setEnableView(Object forceDisableView) {
        values.put("enableView", forceDisableView);
    }

    public void setHideDecompose(Object hideDecompose) {
        values.put("hideDecompose", hideDecompose);
    }

    public IModelCacheHelper getModelCacheHelper() {
        return getModelId() == null ? null : kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(getModelId());
    }

    public String getDimensionNumber() {
        return kd.epm.eb.common.utils.convert.Convert.toStr(values.get("dimensionNumber"));
    }

    public void setShowDebitAndCredit(Object showDebitAndCredit) {
        values.put("showDebitAndCredit", showDebitAndCredit);
    }

    public void setEntityNumber(Object memberTreemodel) {
        values.put("entityNumber", memberTreemodel);
    }

    public void setCustomFilters(Object qfilterStr) {
        values.put("customFilters", qfilterStr);
    }

    public void setCutParentNode(boolean cutParentNode) {
        values.put("cutParentNode", cutParentNode);
    }

    public void setShowCustomPropertyColumn(boolean showCustomPropertyColumn) {
        values.put("showCustomPropertyColumn", showCustomPropertyColumn);
    }

    public void setShowExclude(boolean showExclude) {
        values.put("showExclude", showExclude);
    }

    public void setShowNotEnable(boolean showNotEnable) {
        values.put("showNotEnable", showNotEnable);
    }

    public void setDatasetIds(Object datasetIds) {
        values.put("datasetIds", datasetIds);
    }

    public void setEbModelId(Long modelId) {
        values.put("ebModelId", modelId);
    }

    public void setModelNumber(String sourceModelNum) {
        values.put("modelNumber", sourceModelNum);
    }

    public void setDimensionId(Object dimId) {
        values.put("dimensionId", dimId);
    }

    public void setDimensionNumber(Object dimNum) {
        values.put("dimensionNumber", dimNum);
    }

    public void setDimensionName(Object dimName) {
        values.put("dimensionName", dimName);
    }

    public void setSelectedVirtualMember(List members) {
        values.put("selectedVirtualMember", members);
    }

    public void setSchemaNumber(String viewNumber) {
        values.put("schemaNumber", viewNumber);
    }

    public void addSelectRange(Map dimMemRangeMap) {
        ((java.util.Map<Object, Object>) values.computeIfAbsent("selectedData", k -> new java.util.LinkedHashMap<>())).putAll(dimMemRangeMap);
    }

    public void setViewSign(String key) {
        values.put("viewSign", key);
    }

    public Object getRangeItems() {
        return null;
    }

    public kd.epm.eb.common.enums.RangeEnum getDefRangeValue() {
        Object range = values.get("defRangeValue");
        return range == null || range instanceof kd.epm.eb.common.enums.RangeEnum ? (kd.epm.eb.common.enums.RangeEnum) range
                : kd.epm.eb.common.enums.RangeEnum.valueOf(range.toString());
    }

    public void setFunctionType(int value) {
        values.put("functionType", value);
    }

    public void setFields(String fields) {
        values.put("fields", fields);
    }

    public void setCusRange(Object range) {
        values.put("cusRange", range);
    }

    public void setViewIds(List viewIds) {
        values.put("viewIds", viewIds);
    }

    public void setForDisable(boolean forDisable) {
        values.put("forDisable", forDisable);
    }

    public void setForEnable(boolean forEnable) {
        values.put("forEnable", forEnable);
    }

    public void setVerifyManagerPermission(boolean verifyManagerPermission) {
        values.put("verifyManagerPermission", verifyManagerPermission);
    }

    public void setHideBudgetOccupation(boolean hideBudgetOccupation) {
        values.put("hideBudgetOccupation", hideBudgetOccupation);
    }

    public boolean isShowCustomProperty() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("showCustomProperty"), false);
    }

    public boolean canShowCustomProperty() {
        return false;
    }

    public boolean isMultiSelect() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("multiSelect"), false);
    }

    public void check() {
    }

    public void loadData() {
        // the dimension's number, name and member tree from its record when only the id (or number) was given
        kd.bos.dataentity.entity.DynamicObject dim = getDimensionId() != null ? kd.bos.runner.Store.byId("epm_dimension", getDimensionId())
                : getDimensionNumber() == null ? null : kd.bos.runner.Store.find("epm_dimension", new QFilter("model", "=", getModelId())
                .and(new QFilter("number", "=", getDimensionNumber())), null, 1).stream().findFirst().orElse(null);
        if (dim != null) {
            values.put("dimensionId", dim.getLong("id"));
            values.putIfAbsent("dimensionNumber", dim.getString("number"));
            values.putIfAbsent("dimensionName", dim.getString("name"));
            values.putIfAbsent("entityNumber", dim.getString("membermodel"));
        }
    }

    public Long getModelId() {
        return values.get("modelId") == null ? null : kd.epm.eb.common.utils.IDUtils.toLong(values.get("modelId"));
    }

    public Long getDimensionId() {
        return values.get("dimensionId") == null ? null : kd.epm.eb.common.utils.IDUtils.toLong(values.get("dimensionId"));
    }

    public void setVersion(Object version) {
        values.put("version", version);
    }

    public Long getVersion() {
        return values.get("version") == null ? null : kd.epm.eb.common.utils.IDUtils.toLong(values.get("version"));
    }

    public Object getViewSign() {
        return values.get("viewSign");
    }

    public boolean isMustSelected() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("mustSelected"), false);
    }

    public boolean isLockRangeSelect() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("lockRangeSelect"), false);
    }

    public boolean isShowLevel() {
        return false;
    }

    public MemberPropCache getPropCache() {
        return null;
    }

    public boolean isEb() {
        return false;
    }

    public List<String> getCusRange() {
        return values.get("cusRange") == null ? null : ((java.util.Collection<?>) values.get("cusRange")).stream().map(String::valueOf).collect(java.util.stream.Collectors.toCollection(java.util.ArrayList::new));
    }

    public java.util.Map<Long, Integer> getRangeLevel() {
        return null;
    }

    public boolean isShowExclude() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("showExclude"), false);
    }

    public java.util.Set<Long> getExcludeMemberIds() {
        return null;
    }

    public Object baseEntityNumber() {
        return isView() ? "eb_viewmember" : entityNumber();
    }

    public boolean isFloat() {
        return false;
    }

    public boolean isFloatAddNew() {
        return false;
    }

    public Object getFloatParentId() {
        return null;
    }

    public void setSelectIds(Object selectIds) {
        values.put("selectIds", selectIds);
        if (selectIds != null) { // the ids picked before, each the member alone: the F7 pages' selected data
            ((Collection<?>) selectIds).forEach(id -> addSelectRange(id, kd.epm.eb.common.enums.RangeEnum.ONLY.getIndex()));
        }
    }

    public java.util.List<Long> getDatasetIds() {
        return values.get("datasetIds") == null ? null : ((java.util.Collection<?>) values.get("datasetIds")).stream().map(kd.epm.eb.common.utils.IDUtils::toLong).collect(java.util.stream.Collectors.toCollection(java.util.ArrayList::new));
    }

    public void addCustomCommFilter(Object filter) {
        ((java.util.List<Object>) values.computeIfAbsent("customCommFilters", k -> new java.util.ArrayList<>())).add(filter);
    }

    public Object isIncludeChildren() {
        return null;
    }

    public boolean isView() {
        Long viewId = getViewId();
        return viewId != null && viewId != 0L;
    }

    public QFBuilder listFilter() {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getModelId());
        builder.add(isView() ? "view" : "dimension", "=", isView() ? getViewId() : getDimensionId());
        for (String key : new String[]{"customFilters", "customCommFilters"}) {
            for (Object f : (java.util.List<Object>) values.getOrDefault(key, java.util.Collections.emptyList())) {
                if (f instanceof QFilter) {
                    builder.add(f);
                }
            }
        }
        return builder;
    }

    public Object selectedListRows() {
        return null;
    }

    public Object isShowChildren() {
        return null;
    }

    public boolean hasMetric() {
        return false;
    }

    public boolean isShowShowNumber(Object entityNumber) {
        return false;
    }

    public Object getTitle() {
        return values.get("title");
    }

    public Object getDimensionName() {
        return values.get("dimensionName");
    }

    public boolean showLongName() {
        return false;
    }

    public boolean showSimpleName() {
        return false;
    }

    public boolean showDebitAndCredit() {
        return false;
    }

    public boolean isForEnable() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("forEnable"), false);
    }

    public boolean isForDisable() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("forDisable"), false);
    }

    public Map<Long, Integer> getSelectedData() {
        return values.get("selectedData") == null ? null : ((java.util.Map<?, ?>) values.get("selectedData")).entrySet().stream().collect(java.util.stream.Collectors.toMap(e -> kd.epm.eb.common.utils.IDUtils.toLong(e.getKey()), e -> kd.epm.eb.common.utils.convert.Convert.toInt(e.getValue()), (a, b) -> b, java.util.LinkedHashMap::new));
    }

    public Integer getVariableType() {
        return kd.epm.eb.common.utils.convert.Convert.toInt(values.get("variableType"));
    }

    public QFilter varFilters() {
        QFilter filter = null;
        for (Object f : (java.util.List<Object>) values.getOrDefault("varFilters", java.util.Collections.emptyList())) {
            filter = filter == null ? (QFilter) f : filter.and(f);
        }
        return filter;
    }

    public Long getRootMemberId() {
        return null;
    }

    public boolean isShowAnalyseMember() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("showAnalyseMember"), false);
    }

    public boolean isVerifyPermission() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("verifyPermission"), false);
    }

    public Set<Long> getPermissionIds() {
        return null;
    }

    public Object pkField() {
        return null;
    }

    public Object isShowDisable() {
        return values.get("showDisable");
    }

    public List<String> getSelectIds() {
        return values.get("selectIds") == null ? null : ((java.util.Collection<?>) values.get("selectIds")).stream().map(String::valueOf).collect(java.util.stream.Collectors.toCollection(java.util.ArrayList::new));
    }

    public Long getEbModelId() {
        return values.get("ebModelId") == null ? null : kd.epm.eb.common.utils.IDUtils.toLong(values.get("ebModelId"));
    }

    public boolean stepLoad() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("stepLoad"), false);
    }

    public Object isEnableView() {
        return values.get("enableView");
    }

    public boolean isShowDisableVisible() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("showDisableVisible"), false);
    }

    public Object getViewGroupId() {
        return null;
    }

    public Object getViewIds() {
        return values.get("viewIds");
    }

    public void setView(Object view) {
        values.put("view", view);
    }

    public Object queryView(Object viewId) {
        return null;
    }

    public void setShowDisable(Boolean showDisable) {
        values.put("showDisable", showDisable);
    }

    public void setShowType(Object showTypeByValue) {
        values.put("showType", showTypeByValue);
    }

    public QFBuilder filters() {
        return listFilter();
    }

    public boolean isShowLeaf() {
        return kd.epm.eb.common.utils.convert.Convert.toBool(values.get("showLeaf"), false);
    }

    public boolean isBackFillVirtualMember() {
        return false;
    }

    public Collection<?> getSelectedVirtualMember() {
        return (Collection<?>) values.get("selectedVirtualMember");
    }

    public void setCanSelectRoot(Object canSelectRoot) {
        values.put("canSelectRoot", canSelectRoot);
    }

    public void setCanSelectBudgetPeriodRoot(Boolean canSelectBudgetPeriodRoot) {
        values.put("canSelectBudgetPeriodRoot", canSelectBudgetPeriodRoot);
    }

    public void setSelectId(Object dimensionRememberId) {
        values.put("selectId", dimensionRememberId);
    }

    public void setTitle(String title) {
        values.put("title", title);
    }

    public void setRootText(String rootText) {
        values.put("rootText", rootText);
    }
}
