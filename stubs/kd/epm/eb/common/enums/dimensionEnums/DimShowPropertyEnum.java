// Stand-in, not the real class: only what this project calls, with plain defaults; every member entity
// shows the columns number and name.
package kd.epm.eb.common.enums.dimensionEnums;

public class DimShowPropertyEnum {

    public static DimShowPropertyEnum getEnumBySign(Object membermodel) {
        return new DimShowPropertyEnum();
    }

    public String[] getShowlist() {
        return new String[] {"number", "name"};
    }
}
