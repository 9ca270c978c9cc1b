// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list;

import java.util.Map;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;

public class ListShowParameter {

    public ListShowParameter() {
    }

    public void setBillFormId(String string) {
    }

    public ListFilterParameter getListFilterParameter() {
        return null;
    }

    public OpenStyle getOpenStyle() {
        return null;
    }

    public void setStatus(Object object) {
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
    }

    public void setLookUp(boolean flag) {
    }

    public void setMultiSelect(boolean flag) {
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
    }

    public void setFormId(String string) {
    }

    public void setCaption(Object object) {
    }

    public void setShowTitle(boolean flag) {
    }

    public String getAppId() {
        return null;
    }

    public String getFormId() {
        return null;
    }

    public <T> T getCustomParam(String string) {
        return null;
    }

    public void setPageId(Object object) {
    }

    public void setShowApproved(boolean flag) {
    }

    public void setShowUsed(boolean flag) {
    }

    public void setSelectedRow(Object modelId) {
    }

    public Map<String, Object> getCustomParams() {
        return null;
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection listSelectedRowCollection) {
    }

    public String getBillFormId() {
        return null;
    }

    public void setShowUsed(Boolean booleanValue) {
    }

    public Object getPageId() {
        return null;
    }

    public void setAppId(String string) {
    }

    public void setSelectedRows(Object array) {
    }

    public void setLookUp(Boolean booleanValue) {
    }

    public void setShowTitle(Boolean booleanValue) {
    }

    public boolean isLookUp() {
        return false;
    }

    public void addCustPlugin(String string) {
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return null;
    }

    public Object isIsolationOrg() {
        return null;
    }

    public void setParentPageId(Object page) {
    }

    public void setCustomParam(String string, Object bizModels) {
    }

    public void setHasRight(boolean flag) {
    }
}
