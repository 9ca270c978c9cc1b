// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

public class CustomEventArgs {

    public CustomEventArgs() {
    }

    public CustomEventArgs(Object bgFixTemplateDimSettingPlugin, String string, Object string2, Object string3) {
    }

    public String getEventName() {
        return null;
    }

    public String getEventArgs() {
        return null;
    }

    public String getKey() {
        return null;
    }
}
