// Stand-in, not the real class: only what this project calls, with plain defaults; setText keeps the text on the label (the
// view keeps its controls) and shows it: [control data] <key> text <text>.
package kd.bos.form.control;


public class Label extends Control {
    private Object text;

    public Label() {
    }

    public void setText(Object string) {
        text = string;
        if (getView() instanceof kd.bos.runner.RunnerView) {
            ((kd.bos.runner.RunnerView) getView()).showControlData(getKey(), "text " + text);
        }
    }

    public void addClickListener(Object reportPreparationListPlugin) {
        getRunnerListeners().add(reportPreparationListPlugin);
    }

    public void hideTips() {
    }

    public void setKey(Object controlKey) {
        super.setKey(String.valueOf(controlKey));
    }

    public void setModel(Object model) {
        super.setModel(model);
    }

    public void setView(Object view) {
        super.setView(view);
    }

}
