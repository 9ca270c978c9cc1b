// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.easupgrade.enums;

public enum UpgradeStatus {
    NO, ING, SUCCEED, FAILED, WAIT;

    public int getVal() {
        return 0;
    }
}
