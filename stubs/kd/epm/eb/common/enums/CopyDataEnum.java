// Stand-in, not the real class: only what this project calls; getIndex is the position, 1 up, as text (stand-in values).
package kd.epm.eb.common.enums;

public enum CopyDataEnum {
    EXECUTING, CANCEL, FAILED, SUCCESS;

    public String getIndex() {
        return String.valueOf(ordinal() + 1);
    }
}
