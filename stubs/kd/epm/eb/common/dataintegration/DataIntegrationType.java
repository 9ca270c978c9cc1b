// Stand-in, not the real class: only what this project calls, with plain defaults; getVal gives the lower-case name ("input", "output", as the callers compare), getTypeByVal its constant.
package kd.epm.eb.common.dataintegration;

public enum DataIntegrationType {
    OUTPUT, INPUT;

    public String getVal() {
        return name().toLowerCase();
    }

    public static DataIntegrationType getTypeByVal(String typeVal) {
        for (DataIntegrationType t : values()) {
            if (t.getVal().equals(typeVal)) {
                return t;
            }
        }
        return null;
    }
}
