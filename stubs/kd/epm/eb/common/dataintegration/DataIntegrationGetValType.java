// Stand-in, not the real class: only what this project calls; getVal is the position, 1 up, as a text (stand-in values).
package kd.epm.eb.common.dataintegration;

public enum DataIntegrationGetValType {
    SCHEME, CONDITION;

    public Object getVal() {
        return String.valueOf(ordinal() + 1);
    }
}
