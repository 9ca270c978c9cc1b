// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

public class InvokePojo {

    public InvokePojo() {
    }

    public void setUuidString(Object uuidIdWithDataString) {
    }

    public void setKeyString(String keyString) {
    }

    public void setFrontMethodNameString(String frontMethodNameString) {
    }

    public void setEndToFrontObject(Object endToFrontObject) {
    }

    public void setCallbackEndMethodNameString(String callbackEndMethodNameString) {
    }
}
