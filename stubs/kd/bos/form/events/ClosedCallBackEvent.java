// Stand-in, not the real class: the event with its data, as the runner (kd.bos.runner.HostRunner) delivers it.
package kd.bos.form.events;

import kd.bos.form.IFormView;

/**
 * Holds the source, action id and return data given at construction; the view is set only by
 * setView.
 */
public class ClosedCallBackEvent {
    private Object source;
    private String actionId;
    private Object returnData;
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public ClosedCallBackEvent() {
    }

    public ClosedCallBackEvent(Object diffAnalyzePlugin, String multiKey, Object listSelectedRows) {
        this.source = diffAnalyzePlugin;
        this.actionId = multiKey;
        this.returnData = listSelectedRows;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    public Object getSource() {
        return source;
    }

    public IFormView getView() {
        return view;
    }
}
