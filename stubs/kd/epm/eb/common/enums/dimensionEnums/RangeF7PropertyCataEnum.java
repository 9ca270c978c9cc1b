// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.dimensionEnums;

public enum RangeF7PropertyCataEnum {
    Var, Property;

    public static RangeF7PropertyCataEnum of(String type) {
        return null;
    }

    public Object getIndex() {
        return null;
    }

    public static RangeF7PropertyCataEnum ofIndex(Object string) {
        return null;
    }

    public static class Property {
    }

    public static class Member {

        public static String getIndex() {
            return null;
        }
    }

    public static class Var {
    }
}
