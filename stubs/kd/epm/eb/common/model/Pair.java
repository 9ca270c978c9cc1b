// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.model;

import java.math.BigDecimal;

public class Pair<K, V> {

    public Pair() {
    }

    public Pair(int index, Integer periodinteger) {
    }

    public Pair(String string, Object returnData) {
    }

    public Pair(boolean flag, Object value) {
    }

    public BigDecimal getValue() {
        return null;
    }

    public <T> T getKey() {
        return null;
    }
}
