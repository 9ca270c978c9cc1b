// Stand-in, not the real class: only what this project calls; the answer to a confirm (the runner's confirm: event):
// its callback id and the button pressed (getResultValue gives the button's name, e.g. "Yes").
package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent {

    private Object source;
    private String callBackId;
    private MessageBoxResult result;
    private String customValue;

    public MessageBoxClosedEvent() {
    }

    public MessageBoxClosedEvent(Object excelFixReportProcess, String callBackId, int value) {
        this(excelFixReportProcess, callBackId, MessageBoxResult.of(value), null);
    }

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, String customValue) {
        this.source = source;
        this.callBackId = callBackId;
        this.result = result;
        this.customValue = customValue;
    }

    public Object getSource() {
        return source;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public String getCustomVaule() {
        return customValue;
    }

    public String getResultValue() {
        return result == null ? null : result.name();
    }
}
