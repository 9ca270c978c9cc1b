// Stand-in, not the real class: only what this project calls; getValue is the show type's combo value (stand-in values:
// "1" number, "2" name, "3" number and name, "4" all), getShowTypeByValue finds the constant of a value.
package kd.epm.eb.common.enums;

public enum ShowTypeEnum {
    NAME("2"), NUMBER("1"), NUMNAME("3"), ALL("4");

    private final String value;

    ShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ShowTypeEnum getShowTypeByValue(String string) {
        for (ShowTypeEnum type : values()) {
            if (type.value.equals(string)) {
                return type;
            }
        }
        return null;
    }

    public String getName() {
        return null;
    }
}
