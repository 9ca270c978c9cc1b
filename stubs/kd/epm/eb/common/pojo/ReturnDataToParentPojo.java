// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class ReturnDataToParentPojo {

    public ReturnDataToParentPojo() {
    }

    public String getTypeString() {
        return null;
    }

    public String getParamString() {
        return null;
    }

    public ReturnDataToParentPojo setTypeString(Object btn_release) {
        return this;
    }

    public ReturnDataToParentPojo setParamString(Object jsonString) {
        return this;
    }
}
