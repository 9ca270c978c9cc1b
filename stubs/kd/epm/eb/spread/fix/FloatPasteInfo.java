// Stand-in, not the real class: a pasted value of a float row (serializable: it travels in the page cache), keeping what is set.
package kd.epm.eb.spread.fix;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dimension.property.PropertyObj;

/**
 * Setters store their argument with three conversions: setName and setNumber turn a non-null
 * argument into its String form, and setQuickAddNew gives true only for a non-null value whose
 * text reads "true" in any case, so "yes" or 1 give false. areaIndex is stored, but no getter
 * returns it.
 */
public class FloatPasteInfo implements java.io.Serializable {

    private String dimNumber;
    private List<PropertyObj> dimPropertys;
    private boolean quickAddNew;
    private int deal;
    private String pasteValue;
    private String number;
    private Object selectedId;
    private Object position;
    private Object checkResult;
    private String name;
    private String parentNumber;
    private Long viewId;
    private Map<String, Map<String, String>> defaultProp;
    private Object areaIndex;


    public FloatPasteInfo() {
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public List<PropertyObj> getDimPropertys() {
        return dimPropertys;
    }

    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    public int getDeal() {
        return deal;
    }

    public String getPasteValue() {
        return pasteValue;
    }

    public String getNumber() {
        return number;
    }

    public Object getSelectedId() {
        return selectedId;
    }

    public Object getPosition() {
        return position;
    }

    public Object getCheckResult() {
        return checkResult;
    }

    public String getName() {
        return name;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public Map<String, Map<String, String>> getDefaultProp() {
        return defaultProp;
    }

    public void setDeal(int deal) {
        this.deal = deal;
    }

    public void setSelectedId(Object id) {
        this.selectedId = id;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setPasteValue(String pasteValue) {
        this.pasteValue = pasteValue;
    }

    public void setParentNumber(String parentNum) {
        this.parentNumber = parentNum;
    }

    public void setQuickAddNew(Object quickAddNew) {
        this.quickAddNew = quickAddNew != null && Boolean.parseBoolean(String.valueOf(quickAddNew));
    }

    public void setDimPropertys(List propertyObjs) {
        this.dimPropertys = propertyObjs;
    }

    public void setDefaultProp(Map defaultProp) {
        this.defaultProp = defaultProp;
    }

    public void setCheckResult(int value) {
        this.checkResult = value;
    }

    public void setName(Object name) {
        this.name = name == null ? null : String.valueOf(name);
    }

    public void setAreaIndex(Object areaIndex) {
        this.areaIndex = areaIndex;
    }

    public void setNumber(Object number) {
        this.number = number == null ? null : String.valueOf(number);
    }
}
