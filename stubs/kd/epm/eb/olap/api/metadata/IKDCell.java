// Stand-in, not the real class: a cell, keeping the value it is set (getValue gives it as an IKDValue).
package kd.epm.eb.olap.api.metadata;

public class IKDCell {

    private Object value;

    public kd.epm.eb.olap.api.base.IKDValue getValue() {
        return value == null || value instanceof kd.epm.eb.olap.api.base.IKDValue ? (kd.epm.eb.olap.api.base.IKDValue) value : new kd.epm.eb.olap.api.base.IKDValue(value);
    }

    public void setValue(Object newValue) {
        value = newValue;
    }

    public kd.epm.eb.olap.impl.metadata.KDCellMeta getMeta() {
        return null;
    }
}
