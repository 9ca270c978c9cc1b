// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dataintegration;

public enum IntegrationSchemeType {
    CUSTOM, EB, BCM, GL;

    public String getSysFormKey() {
        return null;
    }

    public Object getVal() {
        return null;
    }

    public static IntegrationSchemeType getTypeByVal(Object string) {
        return null;
    }

    public Object getPlugin() {
        return null;
    }
}
