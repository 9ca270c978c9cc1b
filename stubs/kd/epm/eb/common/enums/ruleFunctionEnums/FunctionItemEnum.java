// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.ruleFunctionEnums;

import java.util.List;

public enum FunctionItemEnum {
    DIMEMBER, PERIOD, DIMENSIONLIST, ATTRIBUTE, DIMEMBERRANGE, DIMGROUP, RELATIONFUN, STRINGFUN, ATTRIBUTEVAL, ACCOUNT, TAXRATECHECK, TAXRATE, RETURNPERIOD, MEMBERFUN, DATETIME, SPECIFIEDPERIOD, FIXSTRING, RETURNCYCLE, RETURNSCALE, LEVEL, RETURNENTITY;

    public static FunctionItemEnum getItemByKey(String propName) {
        return null;
    }

    public static Object getAllItemKey() {
        return null;
    }

    public String getKey() {
        return null;
    }

    public boolean isCanInput() {
        return false;
    }

    public static List<FunctionItemEnum> getItemByFunction(Object object) {
        return null;
    }

    public FunctionItemTypeEnum getItemType() {
        return null;
    }

    public Object getExplain() {
        return null;
    }
}
