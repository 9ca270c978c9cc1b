// Stand-in, not the real class: show parameters kept in the map of its stand-in base class; createFormShowParameter
// builds one from the open parameters.
package kd.bos.base;

import java.util.Map;
import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;

public class BaseShowParameter extends kd.bos.bill.BillShowParameter {

    public BaseShowParameter() {
    }

    public OpenStyle getOpenStyle() {
        return (OpenStyle) showProps.computeIfAbsent("openStyle", k -> new OpenStyle());

    }

    public void setFormId(String formId) {
        showProps.put("formId", formId);
    }

    /** A base-data form's show parameter by its open parameters: formId, pkId, the rest custom params. */
    public static FormShowParameter createFormShowParameter(Map openParameter) {
        BaseShowParameter p = new BaseShowParameter();
        ((Map<Object, Object>) openParameter).forEach((k, v) -> {
            if ("formId".equals(k)) {
                p.setFormId(String.valueOf(v));
            } else if ("pkId".equals(k)) {
                p.setPkId(v);
            } else {
                p.setCustomParam(String.valueOf(k), v);
            }
        });
        return p;
    }

    public Object getPkId() {
        return showProps.get("pkId");
    }

    public void setShowTitle(boolean showTitle) {
        showProps.put("showTitle", showTitle);
    }

    public void setCustomParams(Map params) {
        if (params != null) {
            getCustomParams().putAll(params);
        }
    }

    public void setBillStatus(Object billStatus) { // the form opens in that status, as the host's
        showProps.put("billStatus", billStatus);
        if (billStatus instanceof BillOperationStatus) {
            setStatus(kd.bos.bill.OperationStatus.valueOf(((BillOperationStatus) billStatus).name()));
        }
    }

    public Object getCustomParam(String key) {
        return super.getCustomParam(key);
    }

    public void setCaption(Object caption) {
        showProps.put("caption", caption);
    }

    public void setPkId(Object id) {
        showProps.put("pkId", id);
    }

    public BillOperationStatus getBillStatus() { // unset: that of the status the form opens in, as the host's
        return showProps.get("billStatus") != null || getStatus() == null ? (BillOperationStatus) showProps.get("billStatus")
                : getStatus() == kd.bos.bill.OperationStatus.ADDNEW ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT;
    }

    public void setFormConfig(FormConfig formConfig) {
        showProps.put("formConfig", formConfig);
    }

    public void addCustPlugin(Object plugin) {
    }

    public void setStatus(Object operationStatus) {
        showProps.put("status", operationStatus);
    }

    public void setParentPageId(Object pageId) {
        showProps.put("parentPageId", pageId);
    }

    public void setParentFormId(Object entityId) {
        showProps.put("parentFormId", entityId);
    }

    public void setCustomParam(String key, Object value) {
        super.setCustomParam(key, value);
    }

    public String getPageId() {
        return showProps.get("pageId") == null ? null : String.valueOf(showProps.get("pageId"));
    }

    public void setPageId(Object pageId) {
        showProps.put("pageId", pageId);
    }
}
