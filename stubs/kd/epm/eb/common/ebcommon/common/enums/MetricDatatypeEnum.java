// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.common.enums;

public enum MetricDatatypeEnum {
    TEXT, DATA, ENUM, CURRENT, NOT_CURRENT, RATE;

    public Object getIndex() {
        return null;
    }
}
