// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class EventExtraPojo {
    private String callBackKeyNameString;

    private String methodNameString;
    private String idString;

    public EventExtraPojo() {
    }

    public EventExtraPojo setMethodNameString(String methodNameString) {
        this.methodNameString = methodNameString;
        return this;
    }

    public String getIdString() {
        return idString;
    }
    public String getMethodNameString() {
        return methodNameString;
    }

    public EventExtraPojo setCallBackKeyNameString(String callBackKeyNameString) {
        this.callBackKeyNameString = callBackKeyNameString;
        return this;
    }

    public EventExtraPojo setIdString(String idString) {
        this.idString = idString;
        return this;
    }
}
