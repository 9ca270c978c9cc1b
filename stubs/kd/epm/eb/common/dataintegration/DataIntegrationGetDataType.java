// Stand-in, not the real class: only what this project calls; the value and the title are the constant's name, getEnum finds
// the constant of a value; isBaseCurrency is a plain default.
package kd.epm.eb.common.dataintegration;

public enum DataIntegrationGetDataType {
    PERIOD_OCCUR_FOR;

    public Object getEbTitle() {
        return name();
    }

    public Object getVal() {
        return name();
    }

    public static DataIntegrationGetDataType getEnum(String value) {
        for (DataIntegrationGetDataType e : values()) {
            if (e.getVal().equals(value)) {
                return e;
            }
        }
        return null;
    }

    public boolean isBaseCurrency() {
        return false;
    }
}
