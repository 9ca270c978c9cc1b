// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class IconEdit {

    public IconEdit() {
    }

    public void setKey(String ctrlKey) {
    }

    public void setModel(Object model) {
    }

    public void setView(IFormView view) {
    }

    public void addClickListener(kd.bos.form.control.events.ClickListener forecastConfigPlugin) {
    }
}
