// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.member.f7;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.utils.QFBuilder;

public class MemberF7Parameter {

    public MemberF7Parameter() {
    }

    public void setCutTree(boolean flag) {
    }

    public void setCustomCommFilters(Object object) {
    }

    public void setReturnAllData(boolean flag) {
    }

    public void setShowDisableVisible(boolean flag) {
    }

    public void setStepLoad(boolean flag) {
    }

    public void setShowLeaf(boolean flag) {
    }

    public void setShowCustomProperty(boolean flag) {
    }

    public void setCanSelectBudgetPeriodRoot(boolean flag) {
    }

    public void setSwitchViewBySelMem(boolean flag) {
    }

    public void addCustomFilter(Object dimQFilter) {
    }

    public void setMultiSelect(boolean flag) {
    }

    public void setPermType(Object object) {
    }

    public void setCombPermMap(Map currMembers) {
    }

    public Object getBusModelId() {
        return null;
    }

    public void setModelId(Long modelId) {
    }

    public void setViewId(Object viewId) {
    }

    public void setShowDisable(boolean flag) {
    }

    public void setMustSelected(boolean flag) {
    }

    public void setBusModelId(Object bizModelId) {
    }

    public void setVariableType(int value) {
    }

    public void setLockRangeSelect(boolean flag) {
    }

    public void setShowAnalyseMember(boolean isMember) {
    }

    public void setLoadDefaultBusModel(boolean flag) {
    }

    public void setDimNums4PermGroup(List currentDimNums) {
    }

    public void setDefRangeValue(Object object) {
    }

    public Long getViewId() {
        return null;
    }

    public Object entityNumber() {
        return null;
    }

    public Object orderBy() {
        return null;
    }

    public void setSelectRange(Map selectRange) {
    }

    public void addVarFilter(QFilter qFilter) {
    }

    public void setReturnClassName(String name) {
    }

    public void setDatasetId(Object datasetID) {
    }

    public void addSelectRange(Object id, Object index) {
    }

    public void addSelectRange(Object memNumber, Object scope, IModelCacheHelper modelCacheHelper) {
    }

    public void setRangeType(Object object) {
    }

    public void setSelectRangeIds(Object filterId) {
    }

    public void setOnlySelLeaf(Object onlyLeaf) {
    }

    public void setShowVariable(Object needVar) {
    }

    public void setVerifyPermission(Object checkPerm) {
    }

    public void setEnableView(Object forceDisableView) {
    }

    public void setHideDecompose(Object object) {
    }

    public IModelCacheHelper getModelCacheHelper() {
        return null;
    }

    public String getDimensionNumber() {
        return null;
    }

    public void setShowDebitAndCredit(Object flag) {
    }

    public void setEntityNumber(Object memberTreemodel) {
    }

    public void setCustomFilters(Object qfilterStr) {
    }

    public void setCutParentNode(boolean flag) {
    }

    public void setShowCustomPropertyColumn(boolean flag) {
    }

    public void setShowExclude(boolean flag) {
    }

    public void setShowNotEnable(boolean flag) {
    }

    public void setDatasetIds(Object arrayList) {
    }

    public void setEbModelId(Long modelId) {
    }

    public void setModelNumber(String sourceModelNum) {
    }

    public void setDimensionId(Object dimId) {
    }

    public void setDimensionNumber(Object dimNum) {
    }

    public void setDimensionName(Object dimName) {
    }

    public void setSelectedVirtualMember(List members) {
    }

    public void setSchemaNumber(String viewNumber) {
    }

    public void addSelectRange(Map dimMemRangeMap) {
    }

    public void setViewSign(String key) {
    }

    public Object getRangeItems() {
        return null;
    }

    public kd.epm.eb.common.enums.RangeEnum getDefRangeValue() {
        return null;
    }

    public void setFunctionType(int value) {
    }

    public void setFields(String string) {
    }

    public void setCusRange(Object range) {
    }

    public void setViewIds(List viewIds) {
    }

    public void setForDisable(boolean flag) {
    }

    public void setForEnable(boolean flag) {
    }

    public void setVerifyManagerPermission(boolean flag) {
    }

    public void setHideBudgetOccupation(boolean flag) {
    }

    public boolean isShowCustomProperty() {
        return false;
    }

    public boolean canShowCustomProperty() {
        return false;
    }

    public boolean isMultiSelect() {
        return false;
    }

    public void check() {
    }

    public void loadData() {
    }

    public Long getModelId() {
        return null;
    }

    public Long getDimensionId() {
        return null;
    }

    public void setVersion(Object object) {
    }

    public Long getVersion() {
        return null;
    }

    public Object getViewSign() {
        return null;
    }

    public boolean isMustSelected() {
        return false;
    }

    public boolean isLockRangeSelect() {
        return false;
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
        return null;
    }

    public java.util.Map<Long, Integer> getRangeLevel() {
        return null;
    }

    public boolean isShowExclude() {
        return false;
    }

    public java.util.Set<Long> getExcludeMemberIds() {
        return null;
    }

    public Object baseEntityNumber() {
        return null;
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

    public void setSelectIds(Object arrayList) {
    }

    public java.util.List<Long> getDatasetIds() {
        return null;
    }

    public void addCustomCommFilter(Object object) {
    }

    public Object isIncludeChildren() {
        return null;
    }

    public boolean isView() {
        return false;
    }

    public QFBuilder listFilter() {
        return null;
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

    public boolean isShowShowNumber(Object object) {
        return false;
    }

    public Object getTitle() {
        return null;
    }

    public Object getDimensionName() {
        return null;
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
        return false;
    }

    public boolean isForDisable() {
        return false;
    }

    public Map<Long, Integer> getSelectedData() {
        return null;
    }

    public Integer getVariableType() {
        return null;
    }

    public QFilter varFilters() {
        return null;
    }

    public Long getRootMemberId() {
        return null;
    }

    public boolean isShowAnalyseMember() {
        return false;
    }

    public boolean isVerifyPermission() {
        return false;
    }

    public Set<Long> getPermissionIds() {
        return null;
    }

    public Object pkField() {
        return null;
    }

    public Object isShowDisable() {
        return null;
    }

    public List<String> getSelectIds() {
        return null;
    }

    public Long getEbModelId() {
        return null;
    }

    public boolean stepLoad() {
        return false;
    }

    public Object isEnableView() {
        return null;
    }

    public boolean isShowDisableVisible() {
        return false;
    }

    public Object getViewGroupId() {
        return null;
    }

    public Object getViewIds() {
        return null;
    }

    public void setView(Object object) {
    }

    public Object queryView(Object viewId) {
        return null;
    }

    public void setShowDisable(Boolean showDisable) {
    }

    public void setShowType(Object showTypeByValue) {
    }

    public QFBuilder filters() {
        return null;
    }

    public boolean isShowLeaf() {
        return false;
    }

    public boolean isBackFillVirtualMember() {
        return false;
    }

    public Collection<?> getSelectedVirtualMember() {
        return null;
    }

    public void setCanSelectRoot(Object booleanValue) {
    }

    public void setCanSelectBudgetPeriodRoot(Boolean booleanValue) {
    }

    public void setSelectId(Object dimensionRememberId) {
    }

    public void setTitle(String title) {
    }

    public void setRootText(String rootText) {
    }
}
