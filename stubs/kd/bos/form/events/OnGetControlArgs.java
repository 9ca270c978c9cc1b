// Stand-in, not the real class: what the host raises onGetControl with when a page fetches a control it registered
// (addCustomControls): the control's key and the page's control of that key; the control a plug-in sets is the one the page gets.
package kd.bos.form.events;

import kd.bos.form.control.Control;

public class OnGetControlArgs {

    private final Object source;
    private final String key;
    private Control control;

    public OnGetControlArgs(Object source, String key, Control control) {
        this.source = source;
        this.key = key;
        this.control = control;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public Object getSource() {
        return source;
    }

    public void setControl(Object entryGrid) {
        control = (Control) entryGrid;
    }
}
