// Stand-in, not the real class: only what this project calls, with plain defaults; the stored type of an attachment is
// the constant's position (template "0", cell "1").
package kd.epm.eb.common.enums;

public enum AttachementTypeEnum {
    TEMPLATE, CELL;

    public Object getValue() {
        return String.valueOf(ordinal());
    }
}
