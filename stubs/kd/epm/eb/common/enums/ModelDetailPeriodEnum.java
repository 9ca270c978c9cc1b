// Stand-in, not the real class: only what this project calls; getNumber gives the constant's name.
package kd.epm.eb.common.enums;

public enum ModelDetailPeriodEnum {
    ISDETAILTOMONTH, ISDETAILTOQUARTER, ISDETAILTOHALFYEAR, ISDETAILTOMONTHANDQUARTER, ISDETAILTOQUARTERANDHALFYEAR, ISDETAILTOMONTHANDHALFYEAR, ISDETAILTOMONTHANDHALFYEARANDUARTER;

    public String getNumber() {
        return name();
    }
}
