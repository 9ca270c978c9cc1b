// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.metadata;

import java.math.BigDecimal;
import java.util.Map;
import kd.epm.eb.olap.api.metadata.IKDCell;

public class KDCell extends kd.epm.eb.olap.api.metadata.IKDCell {

    public KDCell() {
    }

    public KDCell(Object object) {
    }

    public static IKDCell of(String[] mems) {
        return null;
    }

    public static Object[] transMetas(Object keys, String[] dataDims, String[] _ctrlDims, Map dimensionMap, Map memberCache) {
        return null;
    }

    public static kd.epm.eb.olap.api.metadata.IKDCell of(String[] memberArr, BigDecimal writeValue) {
        return null;
    }
}
