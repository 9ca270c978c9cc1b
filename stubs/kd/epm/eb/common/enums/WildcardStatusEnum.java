// Stand-in, not the real class: only what this project calls; the index is the position from 0 as text (stand-in value).
package kd.epm.eb.common.enums;

public enum WildcardStatusEnum {
    HAVE_WILDCARD, NONE_WILDCARD;

    public Object getIndex() {
        return String.valueOf(ordinal());
    }
}
