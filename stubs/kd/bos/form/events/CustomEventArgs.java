// Stand-in, not the real class: only what this project calls; holds the control key, event name and
// event arguments a custom control sends.
package kd.bos.form.events;

public class CustomEventArgs {

    private Object source;

    private String key;

    private String eventName;

    private String eventArgs;

    public CustomEventArgs() {
    }

    public CustomEventArgs(Object source, String key, Object eventName, Object eventArgs) {
        this.source = source;
        this.key = key;
        this.eventName = eventName == null ? null : eventName.toString();
        this.eventArgs = eventArgs == null ? null : eventArgs.toString();
    }

    public Object getSource() {
        return source;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }

    public String getKey() {
        return key;
    }
}
