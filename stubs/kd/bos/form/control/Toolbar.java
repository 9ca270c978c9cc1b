// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;


public class Toolbar {

    public void addItemClickListener(kd.bos.form.control.events.ItemClickListener analysisCanvasDesignPlugin) {
    }

    public Object getKey() {
        return null;
    }

    public void itemClick(String string, String string2) {
    }
}
