// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;


public class Label extends Control {

    public Label() {
    }

    public void setText(Object string) {
    }

    public void addClickListener(Object reportPreparationListPlugin) {
        getRunnerListeners().add(reportPreparationListPlugin);
    }

    public void hideTips() {
    }

    public void setKey(Object controlKey) {
    }

    public void setModel(Object model) {
    }

    public void setView(Object view) {
    }

}
