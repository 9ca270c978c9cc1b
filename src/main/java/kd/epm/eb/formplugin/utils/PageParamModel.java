package kd.epm.eb.formplugin.utils;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * What OpenMenuPageUtil needs to open a form as a menu tab: the view asking for it, the form id
 * and show parameter, the model passed to the form, and the page id of the app page that shows it.
 * The flag is kept as callers give it; nothing reads it.
 */
public class PageParamModel {

    private IFormView thisView;

    private boolean flag;

    /**
     * Null when built with the five-argument constructor.
     */
    private Object modelId;

    private String appPageId;

    private String entityId;

    private FormShowParameter param;

    /**
     * Leaves every field null, and the class has no setters, so such an instance stays empty.
     */
    public PageParamModel() {
    }

    public PageParamModel(IFormView view, boolean flag, Object modelId, String appPageId, String formid, FormShowParameter param) {
        this.thisView = view;
        this.flag = flag;
        this.modelId = modelId;
        this.appPageId = appPageId;
        // The form id is stored as the entity id; getEntityId returns it.
        this.entityId = formid;
        this.param = param;
    }

    /** Without a model. */
    public PageParamModel(IFormView view, boolean flag, String appPageId, String formid, FormShowParameter param) {
        this(view, flag, null, appPageId, formid, param);
    }

    public IFormView getThisView() {
        return thisView;
    }

    public String getEntityId() {
        return entityId;
    }

    public FormShowParameter getParam() {
        return param;
    }

    public Object getModelId() {
        return modelId;
    }

    public String getAppPageId() {
        return appPageId;
    }
}
