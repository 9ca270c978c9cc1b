// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum RptSchemeStatusEnum {
    ENABLE, DISABLE, CLOSE;

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }
}
