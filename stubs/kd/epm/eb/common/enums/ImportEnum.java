// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum ImportEnum {
    IMPORTTYPE_COVER, IMPORTTYPE_ADDANDUPADTA, IMPORTTYPE_NEW;

    public static ImportEnum getEnum(String importType) {
        return null;
    }

    public Object getIndex() {
        return null;
    }
}
