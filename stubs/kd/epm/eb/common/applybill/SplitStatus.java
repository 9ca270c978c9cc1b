// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public enum SplitStatus {
    SPLITEND, SPLITING, NOTSPLIT;

    public Object getValue() {
        return null;
    }

    public String getName() {
        return null;
    }
}
