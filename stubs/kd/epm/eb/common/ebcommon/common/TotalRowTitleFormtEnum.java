// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.common;

public enum TotalRowTitleFormtEnum {
    REPORT, NONE, NAME, SIMPLE, NAMENUMBER, SIMPLENUMBER;

    public Object getIndex() {
        return null;
    }
}
