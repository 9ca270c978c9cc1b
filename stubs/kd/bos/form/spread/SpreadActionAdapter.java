// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.spread;

import kd.bos.form.spread.event.SpreadEvent;

public class SpreadActionAdapter {

    public SpreadActionAdapter() {
    }

    public SpreadActionAdapter(Object plugin) {
    }

    public void invokePluginMethod(SpreadEvent event) {
    }

    public void showFormulaPanel(SpreadEvent event) {
    }

    public void f7Click(SpreadEvent event) {
    }

    public void cellIsLocked(SpreadEvent event) {
    }

    public void getLookupData(SpreadEvent event) {
    }

    public void setItemByIdFromClient(SpreadEvent event) {
    }

    public void askExecute(SpreadEvent event) {
    }
}
