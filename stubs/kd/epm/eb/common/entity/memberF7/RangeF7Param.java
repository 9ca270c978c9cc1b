// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps the close call-back, the
// business model and the data set that the range F7 opens with (getCloseCallBack, getDatasetId: stand-in getters).
package kd.epm.eb.common.entity.memberF7;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class RangeF7Param {

    public RangeF7Param() {
    }

    private CloseCallBack closeCallBack;

    private Object bizModelId;

    private Object datasetId;

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public Object getDatasetId() {
        return datasetId;
    }

    public void setShowParameter(FormShowParameter formShowParameter) {
    }

    public void setSwitchViewBySelMem(boolean switchViewBySelMem) {
    }

    public void setNeedPermCheck(boolean needPermCheck) {
    }

    public void setSign(String key) {
    }

    public void setQueryDecompose(Boolean queryDecompose) {
    }

    public void setLockRangeSelect(boolean lockRangeSelect) {
    }

    public void setIsNeedVar(String isNeedVar) {
    }

    public void setSingleVariable(boolean singleVariable) {
    }

    public void setBizModelId(Object businessmodelid) {
        this.bizModelId = businessmodelid;
    }

    public List<QFilter> getqFilters() {
        return null;
    }

    public void setCanSelectBudgetPeriodRoot(boolean canSelectBudgetPeriodRoot) {
    }

    public void setQueryDecompose(boolean queryDecompose) {
    }

    public void setPattern(Object pattern) {
    }

    public void setShowDisableVisible(boolean showDisableVisible) {
    }

    public void setShowLevel(boolean showLevel) {
    }

    public void setShowExclude(boolean showExclude) {
    }

    public void setExcludeMemberIds(Set excludeMemberIds) {
    }

    public void setDatasetId(Object dataSetId) {
        this.datasetId = dataSetId;
    }

    public void setRangeType(Object rangeType) {
    }

    public void setDefaultRange(Object defaultRange) {
    }

    public void setUserRange(Object userRange) {
    }

    public void setShowView(boolean showView) {
    }

    public void setSingleSelect(boolean singleSelect) {
    }

    public void setOpenProperty(Object openProperty) {
    }

    public void setMultiVariable(boolean multiVariable) {
    }

    public Object getBizModelId() {
        return bizModelId;
    }

    public void setqFilters(Object qFilters) {
    }

    public void setMustSelected(Object mustSelected) {
    }

    public void setEnableView(Object nullValue) {
    }

    public void setCon_list(Object conList) {
    }

    public java.util.List<kd.epm.eb.common.dao.formula.MemberCondition> getCon_list() {
        return null;
    }

    public void setCheckFloat(boolean checkFloat) {
    }

    public void setMemberInfo(Object memberInfo) {
    }
}
