// Stand-in, not the real class: show parameters (form id, app id, custom params, ...) kept in a map.
package kd.bos.list;

import java.util.Map;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;

/**
 * Unlike the platform's list show parameter, which extends the form show parameter, this one
 * extends nothing; runnerPage copies its props and custom params into a form show parameter.
 */
public class ListShowParameter {

    protected final Map<String, Object> showProps = new java.util.LinkedHashMap<>();
    private final Map<String, Object> customParams = new java.util.LinkedHashMap<>();

    public String toString() {
        return getClass().getSimpleName() + showProps + (customParams.isEmpty() ? "" : " customParams=" + customParams);
    }


    public ListShowParameter() {
    }

    public void setBillFormId(String billFormId) {
        showProps.put("billFormId", billFormId);
    }

    public ListFilterParameter getListFilterParameter() {
        return (ListFilterParameter) showProps.computeIfAbsent("listFilterParameter", k -> new ListFilterParameter());
    }

    public OpenStyle getOpenStyle() {
        return (OpenStyle) showProps.computeIfAbsent("openStyle", k -> new OpenStyle());

    }

    public void setStatus(Object status) {
        showProps.put("status", status);
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        showProps.put("listFilterParameter", listFilterParameter);
    }

    public void setLookUp(boolean lookUp) {
        showProps.put("lookUp", lookUp);
    }

    public void setMultiSelect(boolean multiSelect) {
        showProps.put("multiSelect", multiSelect);
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        showProps.put("closeCallBack", closeCallBack);
    }

    public void setFormId(String formId) {
        showProps.put("formId", formId);
    }

    public void setCaption(Object caption) {
        showProps.put("caption", caption);
    }

    public void setShowTitle(boolean showTitle) {
        showProps.put("showTitle", showTitle);
    }

    public String getAppId() {
        return showProps.get("appId") == null ? null : String.valueOf(showProps.get("appId"));
    }

    public String getFormId() {
        return showProps.get("formId") == null ? null : String.valueOf(showProps.get("formId"));
    }

    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setPageId(Object pageId) {
        showProps.put("pageId", pageId);
    }

    public void setShowApproved(boolean showApproved) {
        showProps.put("showApproved", showApproved);
    }

    public void setShowUsed(boolean showUsed) {
        showProps.put("showUsed", showUsed);
    }

    public void setSelectedRow(Object modelId) {
        showProps.put("selectedRow", modelId);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection listSelectedRowCollection) {
        showProps.put("listSelectedRowCollection", listSelectedRowCollection);
    }

    public String getBillFormId() {
        return showProps.get("billFormId") == null ? null : String.valueOf(showProps.get("billFormId"));
    }

    public void setShowUsed(Boolean showUsed) {
        showProps.put("showUsed", showUsed);
    }

    public Object getPageId() {
        return showProps.get("pageId");
    }

    public void setAppId(String appId) {
        showProps.put("appId", appId);
    }

    public void setSelectedRows(Object selectedRows) {
        showProps.put("selectedRows", selectedRows);
    }

    public void setLookUp(Boolean lookUp) {
        showProps.put("lookUp", lookUp);
    }

    public void setShowTitle(Boolean showTitle) {
        showProps.put("showTitle", showTitle);
    }

    public boolean isLookUp() {
        return Boolean.TRUE.equals(showProps.get("lookUp"));
    }

    /**
     * Ignores the class name, unlike the platform, where the named plug-in is added to the list
     * form this opens.
     */
    public void addCustPlugin(String className) {
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return (ListSelectedRowCollection) showProps.get("listSelectedRowCollection");
    }

    public Object isIsolationOrg() {
        return showProps.get("isolationOrg");
    }

    public void setParentPageId(Object page) {
        showProps.put("parentPageId", page);
    }

    public void setCustomParam(String key, Object bizModels) {
        customParams.put(key, bizModels);
    }

    public void setHasRight(boolean hasRight) {
        showProps.put("hasRight", hasRight);
    }

    /** The runner's: the list page this shows (by its form id alone) as a form's show parameter, with these show props and custom params. */
    public kd.bos.form.FormShowParameter runnerPage() {
        kd.bos.form.FormShowParameter page = new kd.bos.form.FormShowParameter();
        page.showProps.putAll(showProps);
        page.getCustomParams().putAll(customParams);
        return page;
    }
}
