// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class MethodPojo {
    private String eventNameString;

    private String listenMethodNameString;

    public MethodPojo() {
    }

    public MethodPojo setListenMethodNameString(String listenMethodNameString) {
        this.listenMethodNameString = listenMethodNameString;
        return this;
    }
    public String getListenMethodNameString() {
        return listenMethodNameString;
    }

    public MethodPojo setEventNameString(String eventNameString) {
        this.eventNameString = eventNameString;
        return this;
    }
}
