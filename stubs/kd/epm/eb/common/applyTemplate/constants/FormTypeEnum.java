// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.constants;

public enum FormTypeEnum {
    APPLY, SPLIT, COLLECT, APPROVE;

    public String getCode() {
        return null;
    }

    public String getDesc() {
        return null;
    }

    public Object getTabCode() {
        return null;
    }
}
