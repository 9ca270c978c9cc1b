// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dataintegration;

public enum DataIntegrationType {
    OUTPUT, INPUT;

    public String getVal() {
        return null;
    }

    public static DataIntegrationType getTypeByVal(String typeVal) {
        return null;
    }
}
