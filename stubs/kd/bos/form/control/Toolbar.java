// Stand-in, not the real class: only what this project calls, with plain defaults; its key is kept by its base class.
package kd.bos.form.control;


public class Toolbar extends kd.bos.form.control.Control {

    public void addItemClickListener(Object analysisCanvasDesignPlugin) {
        getRunnerListeners().add(analysisCanvasDesignPlugin);
    }

    public String getKey() {
        return super.getKey();
    }

    public void itemClick(String string, String string2) {
    }
}
