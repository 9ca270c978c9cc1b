package kd.epm.eb.formplugin.spreadplugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * Base of a form that shows a template in a spread control: it keeps the template model and the
 * spread manager of the page and reaches the spread control named by getSpreadKey.
 */
public class AbstractTemplateBasePlugin extends AbstractFormPlugin {

    private ITemplateModel templateModel;

    private IEbSpreadManager spreadManager;

    private ISpreadContainer spreadContainer;

    public AbstractTemplateBasePlugin() {
    }

    /**
     * Subclasses return the key of their spread control. The container below is bound to the key
     * returned on its first use.
     */
    public String getSpreadKey() {
        return null;
    }

    public IEbSpreadManager getSpreadManager() {
        return spreadManager;
    }

    public void setSpreadManager(IEbSpreadManager spreadManager) {
        this.spreadManager = spreadManager;
    }

    /**
     * The container is built once, on first call, from the view and spread key of that moment,
     * then reused.
     */
    public ISpreadContainer getspreadContainer() {
        if (spreadContainer == null) {
            spreadContainer = new SpreadContainer(getView(), getSpreadKey());
        }
        return spreadContainer;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    /**
     * Returns null unless a subclass maps the control key to a dimension number.
     */
    public String getCurrentDimNumber(String controlKey) {
        return null;
    }
}
