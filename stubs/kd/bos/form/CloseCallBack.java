// Stand-in, not the real class: the listener (plug-in) and action id a closed form calls back.
package kd.bos.form;

public class CloseCallBack {

    private Object plugin;

    private String actionId;

    private String controlKey;

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getControlKey() {
        return controlKey;
    }

    public CloseCallBack() {
    }

    public CloseCallBack(Object dynamicTemplateEdit, Object actionId) {
        this.plugin = dynamicTemplateEdit;
        this.actionId = actionId == null ? null : String.valueOf(actionId);
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }
}
