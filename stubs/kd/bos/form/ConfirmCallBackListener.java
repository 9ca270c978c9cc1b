// Stand-in, not the real class: only what this project calls, with plain defaults; keeps the callback id and the
// plug-in the answer goes to (the runner's confirm: event delivers it).
package kd.bos.form;

public class ConfirmCallBackListener {

    private String callBackId;
    private Object plugin;

    public ConfirmCallBackListener() {
    }

    public ConfirmCallBackListener(Object object) {
        this.callBackId = object == null ? null : String.valueOf(object);
    }

    public ConfirmCallBackListener(Object string, Object applyTemplateSubtotalSetPlugin) {
        this(string);
        this.plugin = applyTemplateSubtotalSetPlugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The plug-in given to the listener (null: the form's plug-ins get the answer). */
    public Object getPlugin() {
        return plugin;
    }

    public ConfirmCallBackListener(String... strings) {
        this(strings.length == 0 ? null : strings[0]);
    }
}
