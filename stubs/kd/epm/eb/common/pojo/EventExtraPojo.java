// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class EventExtraPojo {
    private String callBackKeyNameString;

    private String methodNameString;
    private String idString;

    public EventExtraPojo() {
    }

    public EventExtraPojo setMethodNameString(String string) {
        this.methodNameString = string;
        return this;
    }

    public String getIdString() {
        return idString;
    }
    public String getMethodNameString() {
        return methodNameString;
    }

    public EventExtraPojo setCallBackKeyNameString(String p0) {
        this.callBackKeyNameString = p0;
        return this;
    }

    public EventExtraPojo setIdString(String p0) {
        this.idString = p0;
        return this;
    }
}
