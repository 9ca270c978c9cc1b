// Stand-in, not the real class: only what this project calls; getVal: the status's place (NO 0, as a new upgrade record has it).
package kd.epm.eb.business.easupgrade.enums;

public enum UpgradeStatus {
    NO, ING, SUCCEED, FAILED, WAIT;

    public int getVal() {
        return ordinal();
    }
}
