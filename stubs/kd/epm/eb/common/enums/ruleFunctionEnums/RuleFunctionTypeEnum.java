// Stand-in, not the real class: only what this project calls. The groups of rule functions.
package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * Groups rule functions under a key and a name; getEnumByKey returns null for an unknown key.
 */
public enum RuleFunctionTypeEnum {
    All("0", "全部"), Finance("1", "财务函数"), Relation("2", "关系函数"), String("3", "字符串函数");

    private final java.lang.String key;
    private final java.lang.String name;

    RuleFunctionTypeEnum(java.lang.String key, java.lang.String name) {
        this.key = key;
        this.name = name;
    }

    public java.lang.String getName() {
        return name;
    }

    public java.lang.String getKey() {
        return key;
    }

    public static RuleFunctionTypeEnum getEnumByKey(java.lang.String funKey) {
        for (RuleFunctionTypeEnum value : values()) {
            if (value.key.equals(funKey)) {
                return value;
            }
        }
        return null;
    }
}
