// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.fix;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dimension.property.PropertyObj;

public class FloatPasteInfo {

    public FloatPasteInfo() {
    }

    public String getDimNumber() {
        return null;
    }

    public List<PropertyObj> getDimPropertys() {
        return null;
    }

    public boolean isQuickAddNew() {
        return false;
    }

    public int getDeal() {
        return 0;
    }

    public String getPasteValue() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public Object getSelectedId() {
        return null;
    }

    public Object getPosition() {
        return null;
    }

    public Object getCheckResult() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getParentNumber() {
        return null;
    }

    public Long getViewId() {
        return null;
    }

    public Map<String, Map<String, String>> getDefaultProp() {
        return null;
    }

    public void setDeal(int deal) {
    }

    public void setSelectedId(Object id) {
    }

    public void setDimNumber(String dimNumber) {
    }

    public void setViewId(Long viewId) {
    }

    public void setPosition(String string) {
    }

    public void setPasteValue(String stringValue) {
    }

    public void setParentNumber(String parentNum) {
    }

    public void setQuickAddNew(Object quickAddNew) {
    }

    public void setDimPropertys(List propertyObjs) {
    }

    public void setDefaultProp(Map defaultProp) {
    }

    public void setCheckResult(int value) {
    }

    public void setName(Object name) {
    }

    public void setAreaIndex(Object areaIndex) {
    }

    public void setNumber(Object number) {
    }
}
