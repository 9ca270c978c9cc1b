// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent {

    public MessageBoxClosedEvent() {
    }

    public MessageBoxClosedEvent(Object excelFixReportProcess, String string, int value) {
    }

    public String getCallBackId() {
        return null;
    }

    public MessageBoxResult getResult() {
        return null;
    }

    public String getCustomVaule() {
        return null;
    }

    public String getResultValue() {
        return null;
    }
}
