// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.form.operate.flowchart;

public class AbstractViewFlowchart {

    public AbstractViewFlowchart() {
    }

    public void setBillId(Object pkId) {
    }

    public void showFlowchart(Object view) {
    }
}
