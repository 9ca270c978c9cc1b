// Stand-in, not the real class: only what this project calls; a cell of the members given (its meta) and value.
package kd.epm.eb.olap.impl.metadata;

import java.math.BigDecimal;
import java.util.Map;
import kd.epm.eb.olap.api.metadata.IKDCell;

public class KDCell extends kd.epm.eb.olap.api.metadata.IKDCell {

    public KDCell() {
    }

    private KDCellMeta meta;

    public KDCell(Object cellMeta) {
        meta = (KDCellMeta) cellMeta;
    }

    @Override
    public KDCellMeta getMeta() {
        return meta;
    }

    public static IKDCell of(String[] mems) {
        return new KDCell(KDCellMeta.of(mems));
    }

    public static Object[] transMetas(Object keys, String[] dataDims, String[] _ctrlDims, Map dimensionMap, Map memberCache) {
        return null;
    }

    public static kd.epm.eb.olap.api.metadata.IKDCell of(String[] memberArr, BigDecimal writeValue) {
        IKDCell cell = of(memberArr);
        cell.setValue(writeValue);
        return cell;
    }
}
