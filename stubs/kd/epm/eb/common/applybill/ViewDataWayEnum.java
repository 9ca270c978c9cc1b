// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public enum ViewDataWayEnum {
    ALLDETAIL;

    public String getNumber() {
        return null;
    }
}
