// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {

    public Long getLong(String string) {
        return null;
    }

    public int getInteger(String string) {
        return 0;
    }

    public String getString(String string) {
        return null;
    }

    public int size() {
        return 0;
    }

    public String getString(int i) {
        return null;
    }

    public Object get(String string) {
        return null;
    }

    public boolean getBoolean(String string) {
        return false;
    }

    public BigDecimal getBigDecimal(String string) {
        return null;
    }

    public Date getDate(String string) {
        return null;
    }

    public Long getLong(int value) {
        return null;
    }

    public Object getTimestamp(String string) {
        return null;
    }

    public int getInteger(int value) {
        return 0;
    }
}
