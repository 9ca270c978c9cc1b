// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.easupgrade.enums;

public enum Status {
    FAILED;

    public Object getVal() {
        return null;
    }
}
