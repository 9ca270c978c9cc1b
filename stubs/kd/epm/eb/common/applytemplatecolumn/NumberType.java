// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

public enum NumberType {
    currency, nonCurrency;

    public int getValue() {
        return 0;
    }
}
