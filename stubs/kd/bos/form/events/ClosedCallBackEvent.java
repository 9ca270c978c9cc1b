// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.analyze.DiffAnalyzePlugin;
import kd.epm.eb.formplugin.excel.report.ExcelFixReportProcess;

public class ClosedCallBackEvent {

    public ClosedCallBackEvent() {
    }

    public ClosedCallBackEvent(DiffAnalyzePlugin diffAnalyzePlugin, String multiKey, Object listSelectedRows) {
    }

    public ClosedCallBackEvent(ExcelFixReportProcess plugin, String actionId, Object ret) {
    }

    public String getActionId() {
        return null;
    }

    public Object getReturnData() {
        return null;
    }

    public Object getSource() {
        return null;
    }

    public IFormView getView() {
        return null;
    }
}
