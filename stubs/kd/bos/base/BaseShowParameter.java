// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.base;

import java.util.Map;
import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;

public class BaseShowParameter extends FormShowParameter {

    public BaseShowParameter() {
    }

    public OpenStyle getOpenStyle() {
        return null;
    }

    public void setFormId(String string) {
    }

    public static FormShowParameter createFormShowParameter(Map openParameter) {
        return null;
    }

    public Object getPkId() {
        return null;
    }

    public void setShowTitle(boolean flag) {
    }

    public void setCustomParams(Map params) {
    }

    public void setBillStatus(Object object) {
    }

    public Object getCustomParam(String string) {
        return null;
    }

    public Object getStatus() {
        return null;
    }

    public void setCaption(Object caption) {
    }

    public void setPkId(Object id) {
    }

    public BillOperationStatus getBillStatus() {
        return null;
    }

    public void setFormConfig(FormConfig formConfig) {
    }

    public void addCustPlugin(Object plugin) {
    }

    public void setStatus(Object operationStatus) {
    }

    public void setParentPageId(Object pageId) {
    }

    public void setParentFormId(Object entityId) {
    }

    public void setCustomParam(String string, Object value) {
    }

    public String getPageId() {
        return null;
    }

    public void setPageId(Object pageId) {
    }
}
