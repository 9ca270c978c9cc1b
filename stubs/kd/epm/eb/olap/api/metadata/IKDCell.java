// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.api.metadata;

public class IKDCell {

    public kd.epm.eb.olap.api.base.IKDValue getValue() {
        return null;
    }

    public void setValue(Object object) {
    }

    public kd.epm.eb.olap.impl.metadata.KDCellMeta getMeta() {
        return null;
    }
}
