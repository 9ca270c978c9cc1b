// Stand-in, not the real class: only what this project calls; getValue is the show type's combo value (stand-in values:
// "1" number, "2" name, "3" number and name, "4" all), getShowTypeByValue finds the constant of a value; getName the
// type's name (what the callers' English texts "Display Name", "Display Code", ... say).
package kd.epm.eb.common.enums;

public enum ShowTypeEnum {
    NAME("2", "名称"), NUMBER("1", "编码"), NUMNAME("3", "编码名称"), ALL("4", "全部");

    private final String value;
    private final String name;

    ShowTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public static ShowTypeEnum getShowTypeByValue(String value) {
        for (ShowTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }
}
