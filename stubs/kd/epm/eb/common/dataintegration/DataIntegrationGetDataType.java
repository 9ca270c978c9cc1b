// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dataintegration;

public enum DataIntegrationGetDataType {
    PERIOD_OCCUR_FOR;

    public Object getEbTitle() {
        return null;
    }

    public Object getVal() {
        return null;
    }

    public static DataIntegrationGetDataType getEnum(String string) {
        return null;
    }

    public boolean isBaseCurrency() {
        return false;
    }
}
