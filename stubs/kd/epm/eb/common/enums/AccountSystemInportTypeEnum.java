// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public class AccountSystemInportTypeEnum {

    public static AccountSystemInportTypeEnum getEnumByIndex(String typeIndex) {
        return null;
    }

    public Object getTypeBaseDataKey() {
        return null;
    }

    public Object getBaseDataKey() {
        return null;
    }
}
