// Stand-in, not the real class: only what this project calls, with plain defaults; the unit of a power of ten (getUnitEnumByUnit keeps it).
package kd.epm.eb.common.analysereport.constants;

public class UnitEnum implements java.io.Serializable {

    private int unit;

    public int getUnit() {
        return unit;
    }

    public static UnitEnum getUnitEnumByUnit(int unit) {
        UnitEnum unitEnum = new UnitEnum();
        unitEnum.unit = unit;
        return unitEnum;
    }
}
