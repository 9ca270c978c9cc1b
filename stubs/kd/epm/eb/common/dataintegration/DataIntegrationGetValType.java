// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dataintegration;

public enum DataIntegrationGetValType {
    SCHEME, CONDITION;

    public Object getVal() {
        return null;
    }
}
