// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.dimensionEnums;

public class ViewShowProperyEnum {

    public static String[] getShowList(Object membermodel) {
        return null;
    }
}
