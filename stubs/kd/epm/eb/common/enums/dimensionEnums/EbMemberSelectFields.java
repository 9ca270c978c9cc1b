// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.dimensionEnums;

public class EbMemberSelectFields {

    public static String getSelectFields(Object membermodel) {
        return null;
    }
}
