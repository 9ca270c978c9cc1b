// Stand-in, not the real class: only what this project calls; the type codes of a picked item: Member 1 (the code the
// permission import strips from its keys, "!1"), Property 2, Var 3; of/ofIndex take a code or a name.
package kd.epm.eb.common.enums.dimensionEnums;

public enum RangeF7PropertyCataEnum {
    Var("3"), Property("2"), Member("1");

    private final String index;

    RangeF7PropertyCataEnum(String index) {
        this.index = index;
    }

    public static RangeF7PropertyCataEnum of(String type) {
        return ofIndex(type);
    }

    public String getIndex() {
        return index;
    }

    public static RangeF7PropertyCataEnum ofIndex(Object string) {
        for (RangeF7PropertyCataEnum value : values()) {
            if (value.index.equals(String.valueOf(string)) || value.name().equals(String.valueOf(string))) {
                return value;
            }
        }
        return null;
    }

}
