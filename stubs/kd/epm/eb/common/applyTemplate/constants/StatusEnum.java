// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.constants;

public enum StatusEnum {
    DISABLE, ENABLE;

    public Object getCode() {
        return null;
    }

    public Object getDesc() {
        return null;
    }

    public String getValue() {
        return null;
    }
}
