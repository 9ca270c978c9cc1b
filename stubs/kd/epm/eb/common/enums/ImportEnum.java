// Stand-in, not the real class: only what this project calls, with plain defaults; getIndex gives the import-type radio value (new 1, cover 2, add and update 3), getEnum finds it.
package kd.epm.eb.common.enums;

public enum ImportEnum {
    IMPORTTYPE_COVER("2"), IMPORTTYPE_ADDANDUPADTA("3"), IMPORTTYPE_NEW("1");

    private final String code;

    ImportEnum(String code) {
        this.code = code;
    }

    public static ImportEnum getEnum(String importType) {
        for (ImportEnum e : values()) {
            if (e.code.equals(importType)) {
                return e;
            }
        }
        return null;
    }

    public Object getIndex() {
        return code;
    }
}
