package kd.epm.eb.formplugin.rulemanage.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

/**
 * Base of the actions that RuleManagePlugin3 hands its front-end (custom control) events to:
 * holds the plug-in and the event, and reaches the plug-in's view, cache and model through it.
 */
public class RuleJsAction {

    /**
     * The plug-in owns the view, cache and control that every action works through.
     */
    protected final RuleManagePlugin3 plugin;

    protected final CustomEventArgs args;

    public RuleJsAction(RuleManagePlugin3 plugin, CustomEventArgs args) {
        this.plugin = plugin;
        this.args = args;
    }

    public IFormView getView() {
        return plugin.getView();
    }

    public IPageCache getPageCache() {
        return plugin.getPageCache();
    }

    public RuleManagePlugin3 getPlugin() {
        return plugin;
    }

    public CustomControl getCustomControl() {
        return plugin.getCustomControl();
    }

    /** The model the front end sent with the event (it saves it first, then calls back with it). */
    public ModelPojo getModelPojo() {
        return JsonUtils.readValue(args.getEventArgs(), ModelPojo.class);
    }

    public Long getModelId() {
        return plugin.getModelId();
    }

    public Long getBizCtrlRangeId() {
        return plugin.getBizCtrlRangeId();
    }

    public IDataModel getModel() {
        return plugin.getView().getModel();
    }
}
