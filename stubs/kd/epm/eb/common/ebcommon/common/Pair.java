// Stand-in, not the real class: only what this project calls; a pair holds its two values.
package kd.epm.eb.common.ebcommon.common;

import java.math.BigDecimal;
import java.util.List;
import org.apache.poi.ss.usermodel.CellStyle;

public class Pair<K, V> {

    public Pair() {
    }

    public K p1;

    public V p2;

    public Pair(K p1, V p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <K, V> Pair<K, V> onePair(K p1, V p2) {
        return new Pair<>(p1, p2);
    }
}
