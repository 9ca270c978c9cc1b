// Stand-in, not the real class: show parameters (form id, app id, custom params, ...) kept in a map.
package kd.bos.list;

import java.util.Map;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;

public class ListShowParameter {

    protected final Map<String, Object> showProps = new java.util.LinkedHashMap<>();
    private final Map<String, Object> customParams = new java.util.LinkedHashMap<>();

    public String toString() {
        return getClass().getSimpleName() + showProps + (customParams.isEmpty() ? "" : " customParams=" + customParams);
    }


    public ListShowParameter() {
    }

    public void setBillFormId(String string) {
        showProps.put("billFormId", string);
    }

    public ListFilterParameter getListFilterParameter() {
        return (ListFilterParameter) showProps.computeIfAbsent("listFilterParameter", k -> new ListFilterParameter());
    }

    public OpenStyle getOpenStyle() {
        return (OpenStyle) showProps.computeIfAbsent("openStyle", k -> new OpenStyle());

    }

    public void setStatus(Object object) {
        showProps.put("status", object);
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        showProps.put("listFilterParameter", listFilterParameter);
    }

    public void setLookUp(boolean flag) {
        showProps.put("lookUp", flag);
    }

    public void setMultiSelect(boolean flag) {
        showProps.put("multiSelect", flag);
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        showProps.put("closeCallBack", closeCallBack);
    }

    public void setFormId(String string) {
        showProps.put("formId", string);
    }

    public void setCaption(Object object) {
        showProps.put("caption", object);
    }

    public void setShowTitle(boolean flag) {
        showProps.put("showTitle", flag);
    }

    public String getAppId() {
        return showProps.get("appId") == null ? null : String.valueOf(showProps.get("appId"));
    }

    public String getFormId() {
        return showProps.get("formId") == null ? null : String.valueOf(showProps.get("formId"));
    }

    public <T> T getCustomParam(String string) {
        return (T) customParams.get(string);
    }

    public void setPageId(Object object) {
        showProps.put("pageId", object);
    }

    public void setShowApproved(boolean flag) {
        showProps.put("showApproved", flag);
    }

    public void setShowUsed(boolean flag) {
        showProps.put("showUsed", flag);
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

    public void setShowUsed(Boolean booleanValue) {
        showProps.put("showUsed", booleanValue);
    }

    public Object getPageId() {
        return showProps.get("pageId");
    }

    public void setAppId(String string) {
        showProps.put("appId", string);
    }

    public void setSelectedRows(Object array) {
        showProps.put("selectedRows", array);
    }

    public void setLookUp(Boolean booleanValue) {
        showProps.put("lookUp", booleanValue);
    }

    public void setShowTitle(Boolean booleanValue) {
        showProps.put("showTitle", booleanValue);
    }

    public boolean isLookUp() {
        return Boolean.TRUE.equals(showProps.get("lookUp"));
    }

    public void addCustPlugin(String string) {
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

    public void setCustomParam(String string, Object bizModels) {
        customParams.put(string, bizModels);
    }

    public void setHasRight(boolean flag) {
        showProps.put("hasRight", flag);
    }

    /** The runner's: the list page this shows (by its form id alone) as a form's show parameter, with these show props and custom params. */
    public kd.bos.form.FormShowParameter runnerPage() {
        kd.bos.form.FormShowParameter page = new kd.bos.form.FormShowParameter();
        page.showProps.putAll(showProps);
        page.getCustomParams().putAll(customParams);
        return page;
    }
}
