// Stand-in, not the real class: only what this project calls, with plain defaults; valueOf gives the value itself (IKDCell.getValue wraps it).
package kd.epm.eb.olap.impl.base;

import java.math.BigDecimal;

public class KDValue {

    public static Object TRUE;

    public Object getValue() {
        return null;
    }

    public static Object valueOf(BigDecimal val) {
        return val;
    }
}
