// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.api.base;

public class IKDValue {

    public Object getValue() {
        return null;
    }

    public java.math.BigDecimal getDecimal() {
        return null;
    }
}
