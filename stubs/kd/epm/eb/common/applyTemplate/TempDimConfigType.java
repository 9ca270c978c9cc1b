// Stand-in, not the real class: only what this project calls, with plain defaults; getValue and getNumber give the declaration order as text (stand-in
// values).
package kd.epm.eb.common.applyTemplate;

public enum TempDimConfigType {
    HIDEDIM, ROWDIM, COLDIM;

    public Object getValue() {
        return String.valueOf(ordinal()); // stand-in value: the declaration order
    }

    public String getNumber() {
        return String.valueOf(ordinal()); // stand-in value: the declaration order
    }

    public static TempDimConfigType getDimFlexTypeByNumber(String string) {
        for (TempDimConfigType type : values()) {
            if (type.getNumber().equals(string)) {
                return type;
            }
        }
        return null;
    }

    public static TempDimConfigType getDimFlexTypeByPanel(String string) {
        return getDimFlexTypeByNumber(string);
    }
}
