package kd.epm.eb.formplugin.rulebatch;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;

/**
 * Base of the actions that RuleBatchPlugin hands its front-end (custom control) events to:
 * holds the plug-in and the event, and reaches the plug-in's view, cache and model through it.
 */
public class RuleBatchJsAction {

    /**
     * Both fields are final and set per event, so each action serves exactly one front-end event.
     */
    protected final RuleBatchPlugin plugin;

    protected final CustomEventArgs args;

    /**
     * plt must be non-null, because every accessor goes through it.
     */
    public RuleBatchJsAction(RuleBatchPlugin plt, CustomEventArgs args) {
        this.plugin = plt;
        this.args = args;
    }

    public IPageCache getPageCache() {
        return plugin.getPageCache();
    }

    public RuleBatchPlugin getPlugin() {
        return plugin;
    }

    public IFormView getView() {
        return plugin.getView();
    }

    /**
     * The model is fetched through the view on each call, so it always follows the view's current
     * model.
     */
    public IDataModel getModel() {
        return plugin.getView().getModel();
    }

    public CustomControl getCustomControl() {
        return plugin.getCustomControl();
    }
}
