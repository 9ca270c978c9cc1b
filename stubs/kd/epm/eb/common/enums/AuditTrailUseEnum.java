// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum AuditTrailUseEnum {
    AUTO_OFFSET, DECOMPOSE;

    public Object getCode() {
        return null;
    }
}
