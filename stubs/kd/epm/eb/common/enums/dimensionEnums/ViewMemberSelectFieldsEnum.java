// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.dimensionEnums;

public class ViewMemberSelectFieldsEnum {

    public static String getSelectFields(String entityNumber) {
        return null;
    }
}
