// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common;

import java.math.BigDecimal;
import java.util.Map;

public class Pair<K, V> {

    public Pair() {
    }

    public Object p1;

    public Object p2;

    public Pair(Object value, Object date) {
    }

    public static Pair<BigDecimal[], Map<String, String[]>> onePair(Object string, Object string2) {
        return null;
    }
}
