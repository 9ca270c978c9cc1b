// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.adaptor;

import java.util.Map;
import kd.bos.form.spread.event.SpreadEvent;

public class SpreadJsAction {

    public SpreadJsAction() {
    }

    protected kd.bos.form.plugin.AbstractFormPlugin plugin;

    public SpreadJsAction(Object fixTemplateProcess, Object spreadKey) {
    }

    public void updateCellValue(SpreadEvent event) {
    }

    public void cellValueUpdate(SpreadEvent spreadEvent) {
    }

    public void callPluginMethod(String methodName, Map param) {
    }

    public void askExecute(SpreadEvent event) {
    }
}
