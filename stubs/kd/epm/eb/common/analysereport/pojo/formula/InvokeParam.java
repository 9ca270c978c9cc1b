// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.formula;

public class InvokeParam {

    public InvokeParam() {
    }

    public void setUuidString(Object uuidIdWithDataString) {
    }

    public void setFrontMethod(Object methodName) {
    }

    public void setCallbackEndMethod(String callbackEndMethod) {
    }

    public void setDataObject(Object dataObj) {
    }
}
