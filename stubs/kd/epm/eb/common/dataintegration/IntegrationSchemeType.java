// Stand-in, not the real class: only what this project calls, with plain defaults; getVal gives the code the callers compare ("1" custom, "2" GL, "3" BCM; "4" EB), getTypeByVal its constant.
package kd.epm.eb.common.dataintegration;

public enum IntegrationSchemeType {
    CUSTOM, EB, BCM, GL;

    public String getSysFormKey() {
        return null;
    }

    public Object getVal() {
        return this == CUSTOM ? "1" : this == GL ? "2" : this == BCM ? "3" : "4";
    }

    public static IntegrationSchemeType getTypeByVal(Object string) {
        for (IntegrationSchemeType t : values()) {
            if (t.getVal().equals(string)) {
                return t;
            }
        }
        return null;
    }

    public Object getPlugin() {
        return null;
    }
}
