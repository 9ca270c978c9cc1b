// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class ReturnDataToParentPojo {

    private String typeString;
    private String paramString;

    public ReturnDataToParentPojo() {
    }

    public String getTypeString() {
        return typeString;
    }

    public String getParamString() {
        return paramString;
    }

    public ReturnDataToParentPojo setTypeString(String btn_release) {
        this.typeString = btn_release;
        return this;
    }

    public ReturnDataToParentPojo setParamString(String jsonString) {
        this.paramString = jsonString;
        return this;
    }
}
