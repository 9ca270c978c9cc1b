// Stand-in, not the real class: only what this project calls, with plain defaults; its child controls are a list; its key and view are kept by its stand-in base class.
package kd.bos.form.container;

import java.util.List;
import kd.bos.form.control.Control;

public class Container extends Control {

    public Container() {
    }

    private final List<Control> items = new java.util.ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void addClickListener(kd.bos.form.control.events.ClickListener versionConstrastPlugin) {
        getRunnerListeners().add(versionConstrastPlugin);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCollapse(boolean collapse) {
    }

    public Object getView() {
        return super.getView();
    }

}
