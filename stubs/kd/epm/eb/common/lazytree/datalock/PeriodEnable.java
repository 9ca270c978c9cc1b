// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.lazytree.datalock;

public class PeriodEnable {

    public PeriodEnable() {
    }

    public PeriodEnable(Object periodNumber, Object enable) {
    }

    public String getPeriodNumber() {
        return null;
    }

    public boolean isEnable() {
        return false;
    }

    public void setEnable(Object booleanValue) {
    }
}
