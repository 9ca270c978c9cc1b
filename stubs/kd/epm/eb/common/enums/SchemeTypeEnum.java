// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum SchemeTypeEnum {
    COPY_SCHEME, DATA_VALIDATION;

    public Object getValue() {
        return null;
    }
}
