// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

import kd.bos.form.control.Control;

public class OnGetControlArgs {

    public String getKey() {
        return null;
    }

    public Control getControl() {
        return null;
    }

    public Object getSource() {
        return null;
    }

    public void setControl(Object entryGrid) {
    }
}
