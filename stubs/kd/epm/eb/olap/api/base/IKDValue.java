// Stand-in, not the real class: a cell's value, keeping the value it is made with.
package kd.epm.eb.olap.api.base;

public class IKDValue {

    private Object value;

    public IKDValue() {
    }

    public IKDValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public java.math.BigDecimal getDecimal() {
        return value == null ? null : new java.math.BigDecimal(String.valueOf(value));
    }
}
