// Stand-in, not the real class: show parameters kept in the map of its stand-in base class.
package kd.bos.bill;

import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;

public class BillShowParameter extends kd.bos.form.FormShowParameter {

    public BillShowParameter() {
    }

    public OpenStyle getOpenStyle() {
        return (OpenStyle) showProps.computeIfAbsent("openStyle", k -> new OpenStyle());

    }

    public void setStatus(Object status) {
        showProps.put("status", status);
    }

    public void setFormId(String formId) {
        showProps.put("formId", formId);
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        showProps.put("closeCallBack", closeCallBack);
    }

    public void setPkId(Object pkId) {
        showProps.put("pkId", pkId);
    }

    public OperationStatus getStatus() {
        return (OperationStatus) showProps.get("status");
    }

    public String getFormId() {
        return showProps.get("formId") == null ? null : String.valueOf(showProps.get("formId"));
    }

    public Object getPkId() {
        return showProps.get("pkId");
    }

    public int getBillStatusValue() { // the status the bill opens in
        return getStatusValue();
    }

    public void setCustomParam(String key, Object value) {
        super.setCustomParam(key, value);
    }

    public void setShowTitle(boolean showTitle) {
        showProps.put("showTitle", showTitle);
    }
}
