// Stand-in, not the real class: only what this project calls, with plain defaults; keeps the callback id and the
// plug-in the answer goes to (the runner's confirm: event delivers it).
package kd.bos.form;

public class ConfirmCallBackListener {

    private String callBackId;
    private Object plugin;

    public ConfirmCallBackListener() {
    }

    public ConfirmCallBackListener(Object callBackId) {
        this.callBackId = callBackId == null ? null : String.valueOf(callBackId);
    }

    public ConfirmCallBackListener(Object callBackId, Object applyTemplateSubtotalSetPlugin) {
        this(callBackId);
        this.plugin = applyTemplateSubtotalSetPlugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The plug-in given to the listener (null: the form's plug-ins get the answer). */
    public Object getPlugin() {
        return plugin;
    }

    public ConfirmCallBackListener(String... callBackIds) {
        this(callBackIds.length == 0 ? null : callBackIds[0]);
    }
}
