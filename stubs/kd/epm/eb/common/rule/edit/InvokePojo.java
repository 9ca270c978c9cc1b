// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

public class InvokePojo {

    public InvokePojo() {
    }

    public InvokePojo setUuidString(Object uuidIdWithDataString) {
        return this;
    }

    public InvokePojo setKeyString(String keyString) {
        return this;
    }

    public InvokePojo setFrontMethodNameString(String frontMethodNameString) {
        return this;
    }

    public InvokePojo setEndToFrontObject(Object endToFrontObject) {
        return this;
    }

    public InvokePojo setCallbackEndMethodNameString(String callbackEndMethodNameString) {
        return this;
    }
}
