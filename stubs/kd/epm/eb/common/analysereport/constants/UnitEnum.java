// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.constants;

public class UnitEnum {

    public int getUnit() {
        return 0;
    }

    public static UnitEnum getUnitEnumByUnit(int unit) {
        return null;
    }
}
