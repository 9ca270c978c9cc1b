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

    public void setTypeString(Object btn_release) {
    }

    public void setParamString(Object jsonString) {
    }
}
