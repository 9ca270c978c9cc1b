// Stand-in, not the real class: only what this project calls; a data unit's value is its divisor (1, 1000, 10000,
// a million, a hundred million), its index the position, its number and name the constant's name.
package kd.epm.eb.common.enums;

public enum DataUnitEnum {
    YUAN("1"), THOUSAND("1000"), TENTHOUSAND("10000"), MILLIONS("1000000"), BILLIONS("100000000");

    private final String value;

    DataUnitEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static DataUnitEnum getEnumByIndex(Object index) {
        for (DataUnitEnum unit : values()) {
            if (String.valueOf(unit.getIndex()).equals(String.valueOf(index))) {
                return unit;
            }
        }
        return null;
    }

    public String getName() {
        return name();
    }

    public int getIndex() {
        return ordinal();
    }

    public String getNumber() {
        return name();
    }

    public static String getIndexByNumber(Object unitName) {
        for (DataUnitEnum unit : values()) {
            if (unit.getNumber().equals(unitName)) {
                return String.valueOf(unit.getIndex());
            }
        }
        return null;
    }
}
