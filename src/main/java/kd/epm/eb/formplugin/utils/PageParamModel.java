package kd.epm.eb.formplugin.utils;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class PageParamModel {

    public PageParamModel() {
    }

    public PageParamModel(Object view, boolean flag, Object object, Object object2, String formid, Object param) {
    }

    public PageParamModel(Object view, boolean flag, Object pageId, String formid, Object param) {
    }

    public IFormView getThisView() {
        return null;
    }

    public String getEntityId() {
        return null;
    }

    public FormShowParameter getParam() {
        return null;
    }

    public Object getModelId() {
        return null;
    }

    public Object getAppPageId() {
        return null;
    }
}
