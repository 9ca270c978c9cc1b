// Stand-in, not the real class: show parameters kept in the map of its stand-in base class.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.list.ListShowParameter;

/**
 * This stub extends ListShowParameter, whereas in the platform the inheritance runs the other way,
 * with ListShowParameter extending FormShowParameter.
 */
public class FormShowParameter extends ListShowParameter {

    public FormShowParameter() {
    }

    public FormConfig getFormConfig() {
        // the form's configuration: the one set, else one of this form's app
        return (FormConfig) showProps.computeIfAbsent("formConfig", k -> {
            FormConfig config = new FormConfig();
            config.setAppId(getAppId());
            return config;
        });
    }

    public String getPageId() {
        return showProps.get("pageId") == null ? null : String.valueOf(showProps.get("pageId"));
    }

    public OpenStyle getOpenStyle() {
        return (OpenStyle) showProps.computeIfAbsent("openStyle", k -> new OpenStyle());

    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        showProps.put("closeCallBack", closeCallBack);
    }

    /** The show parameter of a form by its open parameters: formId, a pkId (a BaseShowParameter then, as the runner opens a form
     *  with a pkId; a BillShowParameter too), the rest custom params. */
    public static <T> T createFormShowParameter(Map openParameter) {
        FormShowParameter p = openParameter.containsKey("pkId") ? new kd.bos.base.BaseShowParameter() : new FormShowParameter();
        ((Map<Object, Object>) openParameter).forEach((k, v) -> {
            if ("formId".equals(k)) {
                p.setFormId(String.valueOf(v));
            } else if ("pkId".equals(k)) {
                ((kd.bos.bill.BillShowParameter) p).setPkId(v);
            } else {
                p.setCustomParam(String.valueOf(k), v);
            }
        });
        return (T) p;
    }

    public void setShowTitle(boolean showTitle) {
        showProps.put("showTitle", showTitle);
    }

    public FormShowParameter getShowParameter() {
        return (FormShowParameter) showProps.get("showParameter");
    }

    public String getFormId() {
        return showProps.get("formId") == null ? null : String.valueOf(showProps.get("formId"));
    }

    public void setParentPageId(Object pageId) {
        showProps.put("parentPageId", pageId);
    }

    public void setFormId(Object formId) {
        showProps.put("formId", formId);
    }

    public void setPageId(Object pageId) {
        showProps.put("pageId", pageId);
    }

    public void setHasRight(boolean hasRight) {
        showProps.put("hasRight", hasRight);
    }

    public void setShowTitle(Boolean showTitle) {
        showProps.put("showTitle", showTitle);
    }

    public OperationStatus getStatus() {
        return (OperationStatus) showProps.get("status");
    }

    public int getStatusValue() {
        OperationStatus status = getStatus();
        return status == null ? 0 : status.getValue();
    }

    public void setShowClose(boolean showClose) {
        showProps.put("showClose", showClose);
    }

    public void setFormConfig(FormConfig formConfig) {
        showProps.put("formConfig", formConfig);
    }

    /**
     * Does nothing in this stub, while the platform's FormShowParameter adds the named plug-in
     * class to the form it opens.
     */
    public void addCustPlugin(String plugin) {
    }

    public Map<String, Object> getCustomParams() {
        return super.getCustomParams();
    }

    public void setCaption(Object caption) {
        showProps.put("caption", caption);
    }

    public String getCaption() {
        return showProps.get("caption") == null ? null : String.valueOf(showProps.get("caption"));
    }

    public String getParentFormId() {
        return showProps.get("parentFormId") == null ? null : String.valueOf(showProps.get("parentFormId"));
    }

    public void setAppId(String appId) {
        showProps.put("appId", appId);
    }

    public void setCacheExpireTime(long value) {
        showProps.put("cacheExpireTime", value);
    }

    public void setCustomParams(Object customParams) {
        if (customParams instanceof Map) {
            getCustomParams().putAll((Map<String, Object>) customParams);
        }
    }

    public String getAppId() {
        return showProps.get("appId") == null ? null : String.valueOf(showProps.get("appId"));
    }

    public static FormShowParameter createFormShowParameter(HashMap openParameter) {
        return createFormShowParameter((Map) openParameter);
    }

    public void setStatus(Object operationStatus) {
        showProps.put("status", operationStatus);
    }

    public String getParentPageId() {
        return showProps.get("parentPageId") == null ? null : String.valueOf(showProps.get("parentPageId"));

    }

    public void setParentFormId(Object entityId) {
        showProps.put("parentFormId", entityId);
    }

    public CloseCallBack getCloseCallBack() {
        return (CloseCallBack) showProps.get("closeCallBack");
    }

    public Object getServiceAppId() {
        return showProps.get("serviceAppId");
    }

    public Object getRootPageId() {
        return showProps.get("rootPageId");
    }

    public String getFormName() {
        return null;
    }
}
