// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

public class InvokePojo {

    private String uuidString;
    private String keyString;
    private String frontMethodNameString;
    private Object endToFrontObject;
    private String callbackEndMethodNameString;

    public InvokePojo() {
    }

    public InvokePojo setUuidString(String uuidIdWithDataString) {
        this.uuidString = uuidIdWithDataString;
        return this;
    }

    public InvokePojo setKeyString(String keyString) {
        this.keyString = keyString;
        return this;
    }

    public InvokePojo setFrontMethodNameString(String frontMethodNameString) {
        this.frontMethodNameString = frontMethodNameString;
        return this;
    }

    public InvokePojo setEndToFrontObject(Object endToFrontObject) {
        this.endToFrontObject = endToFrontObject;
        return this;
    }

    public InvokePojo setCallbackEndMethodNameString(String callbackEndMethodNameString) {
        this.callbackEndMethodNameString = callbackEndMethodNameString;
        return this;
    }
    public String getUuidString() {
        return uuidString;
    }

    public String getKeyString() {
        return keyString;
    }

    public String getFrontMethodNameString() {
        return frontMethodNameString;
    }

    public Object getEndToFrontObject() {
        return endToFrontObject;
    }

    public String getCallbackEndMethodNameString() {
        return callbackEndMethodNameString;
    }

}
