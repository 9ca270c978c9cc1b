package kd.epm.eb.formplugin.PCPage;

import java.util.function.Consumer;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * A page that shows child pages in its containers and talks to them with {@link PCPageEvent}s.
 */
public interface ParentPageHandler {

    /** Page-cache key prefix under which the page id of the child shown in a container is kept. */
    String CHILD_PAGE_CACHE_PREFIX = "PCPage_child_";

    IFormView getView();

    /** Handles an event sent by a child page. */
    void onCall(PCPageEvent event);

    /**
     * Shows form {@code formKey} in container {@code containerKey}; {@code paramSetter} fills the
     * show parameter (custom params) before it is shown.
     */
    default void loadChildForm(String formKey, String containerKey, Consumer<FormShowParameter> paramSetter) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formKey);
        // With InContainer and a target key, the form goes into that container of this page
        // instead of a new window.
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(containerKey);
        if (paramSetter != null) {
            paramSetter.accept(param);
        }
        getView().showForm(param);
        // Stored after showForm under the container key. A later child in the same container
        // replaces the entry, so callChildes reaches only the last one.
        getView().getPageCache().put(CHILD_PAGE_CACHE_PREFIX + containerKey, param.getPageId());
    }

    /**
     * Sends the event to the child shown in the event's target container, or to every child when
     * the event names no container.
     */
    default void callChildes(PCPageEvent event) {
        String target = event.getTargetContainerKey();
        // Walks the whole page cache. Entries without the prefix belong to other users of the
        // cache and are skipped. A null target matches every child.
        for (java.util.Map.Entry<String, String> entry : getView().getPageCache().getAll().entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(CHILD_PAGE_CACHE_PREFIX)
                    || (target != null && !key.equals(CHILD_PAGE_CACHE_PREFIX + target))) {
                continue;
            }
            // When no view is found for the cached page id, the entry is skipped and left in the
            // cache.
            IFormView childView = getView().getView(entry.getValue());
            if (childView == null) {
                continue;
            }
            FormViewPluginProxy proxy = childView.getService(FormViewPluginProxy.class);
            if (proxy == null || proxy.getPlugIns() == null) {
                continue;
            }
            for (IFormPlugin plugin : proxy.getPlugIns()) {
                if (plugin instanceof ChildPageHandler) {
                    ((ChildPageHandler) plugin).onCall(event);
                }
            }
        }
    }
}
