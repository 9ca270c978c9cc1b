// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.constants;

public enum AuditTrailUseEnum {
    SPLIT_PROPORTION, ADJUST_LEAF, ADJUST_NON_LEAF;

    public Object getCode() {
        return null;
    }
}
