// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;


public class Toolbar extends kd.bos.form.control.Control {

    public void addItemClickListener(Object analysisCanvasDesignPlugin) {
        getRunnerListeners().add(analysisCanvasDesignPlugin);
    }

    public String getKey() {
        return null;
    }

    public void itemClick(String string, String string2) {
    }
}
