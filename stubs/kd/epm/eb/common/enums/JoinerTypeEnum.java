// Stand-in, not the real class: only what this project calls; the index is the position from 0 as text (a stored joiner "2"
// is the centre line), the sign none, "_" or "-".
package kd.epm.eb.common.enums;

public enum JoinerTypeEnum {
    NO, UNDER_LINE, CENTER_LINE;

    public static Object getSignByIndex(String joiner) {
        for (JoinerTypeEnum type : values()) {
            if (type.getIndex().equals(joiner)) {
                return type == NO ? "" : type == UNDER_LINE ? "_" : "-";
            }
        }
        return null;
    }

    public Object getIndex() {
        return String.valueOf(ordinal());
    }
}
