// Stand-in, not the real class: only what this project calls; a period column of the lock page and whether it is locked.
package kd.epm.eb.common.lazytree.datalock;

public class PeriodEnable implements java.io.Serializable {

    private String periodNumber;
    private boolean enable;

    public PeriodEnable() {
    }

    public PeriodEnable(Object periodNumber, Object enable) {
        this.periodNumber = (String) periodNumber;
        this.enable = Boolean.TRUE.equals(enable);
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(Object booleanValue) {
        this.enable = Boolean.TRUE.equals(booleanValue);
    }
}
