// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum WildcardStatusEnum {
    HAVE_WILDCARD, NONE_WILDCARD;

    public Object getIndex() {
        return null;
    }
}
