package kd.epm.eb.formplugin.PCPage;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * A page shown in a container of a {@link ParentPageHandler} page.
 */
public interface ChildPageHandler {

    IFormView getView();

    /** Handles an event sent by the parent page. */
    void onCall(PCPageEvent event);

    /** Sends the event to the parent page's handler; results are read from the event afterwards. */
    default void callParent(PCPageEvent event) {
        // A page opened on its own has no parent. The call is then dropped without notice, and the
        // event keeps its unset results.
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }
        FormViewPluginProxy proxy = parentView.getService(FormViewPluginProxy.class);
        if (proxy == null || proxy.getPlugIns() == null) {
            return;
        }
        // Every parent plugin that implements ParentPageHandler gets the same event, in plugin
        // order, and later ones see what earlier ones wrote.
        for (IFormPlugin plugin : proxy.getPlugIns()) {
            if (plugin instanceof ParentPageHandler) {
                ((ParentPageHandler) plugin).onCall(event);
            }
        }
    }
}
