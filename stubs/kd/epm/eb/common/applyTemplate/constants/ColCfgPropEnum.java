// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.constants;

public enum ColCfgPropEnum {
    WRITE, AGGREGATE, SUMMARYDISPLAY, READONLY, HIDE;

    public static String getValueByDesc(String propDesc) {
        return null;
    }

    public Object getKey() {
        return null;
    }

    public Object getDesc() {
        return null;
    }

    public int getRowIndex() {
        return 0;
    }

    public Object getValue() {
        return null;
    }
}
