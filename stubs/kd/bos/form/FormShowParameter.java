// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.list.ListShowParameter;

public class FormShowParameter extends ListShowParameter {

    public FormShowParameter() {
    }

    public String getPageId() {
        return null;
    }

    public OpenStyle getOpenStyle() {
        return null;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
    }

    public static <T> T createFormShowParameter(Map openParameter) {
        return null;
    }

    public void setShowTitle(boolean flag) {
    }

    public Object getShowParameter() {
        return null;
    }

    public String getFormId() {
        return null;
    }

    public void setParentPageId(Object pageId) {
    }

    public void setFormId(Object object) {
    }

    public void setPageId(Object object) {
    }

    public void setHasRight(boolean flag) {
    }

    public void setShowTitle(Boolean booleanValue) {
    }

    public OperationStatus getStatus() {
        return null;
    }

    public void setShowClose(boolean flag) {
    }

    public void setFormConfig(FormConfig formConfig) {
    }

    public void addCustPlugin(String string) {
    }

    public Map<String, Object> getCustomParams() {
        return null;
    }

    public void setCaption(Object caption) {
    }

    public String getParentFormId() {
        return null;
    }

    public void setAppId(String string) {
    }

    public void setCacheExpireTime(long value) {
    }

    public void setCustomParams(Object customParams) {
    }

    public String getAppId() {
        return null;
    }

    public static FormShowParameter createFormShowParameter(HashMap openParameter) {
        return null;
    }

    public void setStatus(Object operationStatus) {
    }

    public Object getParentPageId() {
        return null;
    }

    public void setParentFormId(Object entityId) {
    }

    public Object getCloseCallBack() {
        return null;
    }

    public Object getServiceAppId() {
        return null;
    }

    public Object getRootPageId() {
        return null;
    }
}
