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

    public void setSwitchViewBySelMem(boolean flag) {
    }

    public void setNeedPermCheck(boolean flag) {
    }

    public void setSign(String key) {
    }

    public void setQueryDecompose(Boolean booleanValue) {
    }

    public void setLockRangeSelect(boolean lockRangeSelect) {
    }

    public void setIsNeedVar(String string) {
    }

    public void setSingleVariable(boolean flag) {
    }

    public void setBizModelId(Object businessmodelid) {
        this.bizModelId = businessmodelid;
    }

    public List<QFilter> getqFilters() {
        return null;
    }

    public void setCanSelectBudgetPeriodRoot(boolean flag) {
    }

    public void setQueryDecompose(boolean flag) {
    }

    public void setPattern(Object object) {
    }

    public void setShowDisableVisible(boolean flag) {
    }

    public void setShowLevel(boolean flag) {
    }

    public void setShowExclude(boolean flag) {
    }

    public void setExcludeMemberIds(Set excludeMemberIds) {
    }

    public void setDatasetId(Object dataSetId) {
        this.datasetId = dataSetId;
    }

    public void setRangeType(Object object) {
    }

    public void setDefaultRange(Object object) {
    }

    public void setUserRange(Object arrayList) {
    }

    public void setShowView(boolean flag) {
    }

    public void setSingleSelect(boolean flag) {
    }

    public void setOpenProperty(Object object) {
    }

    public void setMultiVariable(boolean flag) {
    }

    public Object getBizModelId() {
        return bizModelId;
    }

    public void setqFilters(Object object) {
    }

    public void setMustSelected(Object object) {
    }

    public void setEnableView(Object nullValue) {
    }

    public void setCon_list(Object object) {
    }

    public java.util.List<kd.epm.eb.common.dao.formula.MemberCondition> getCon_list() {
        return null;
    }

    public void setCheckFloat(boolean flag) {
    }

    public void setMemberInfo(Object object) {
    }
}
