// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate;

public enum TempDimConfigType {
    HIDEDIM, ROWDIM, COLDIM;

    public Object getValue() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public static TempDimConfigType getDimFlexTypeByNumber(String string) {
        return null;
    }

    public static TempDimConfigType getDimFlexTypeByPanel(String string) {
        return null;
    }
}
