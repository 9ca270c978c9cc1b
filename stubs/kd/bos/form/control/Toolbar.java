// Stand-in, not the real class: only what this project calls, with plain defaults; its key is kept by its base class.
package kd.bos.form.control;


public class Toolbar extends kd.bos.form.control.Control {

    public void addItemClickListener(Object analysisCanvasDesignPlugin) {
        getRunnerListeners().add(analysisCanvasDesignPlugin);
    }

    public String getKey() {
        return super.getKey();
    }

    /** Clicks the item as the host does: its click listeners, then its operation on the page. */
    public void itemClick(String itemKey, String operationKey) {
        kd.bos.form.control.events.ItemClickEvent event = new kd.bos.form.control.events.ItemClickEvent(this, itemKey, operationKey);
        for (Object listener : new java.util.ArrayList<>(getRunnerListeners())) {
            if (listener instanceof kd.bos.form.control.events.ItemClickListener) {
                ((kd.bos.form.control.events.ItemClickListener) listener).itemClick(event);
            }
        }
        if (operationKey != null && !operationKey.isEmpty() && getView() instanceof kd.bos.form.IFormView) {
            ((kd.bos.form.IFormView) getView()).invokeOperation(operationKey);
        }
    }
}
