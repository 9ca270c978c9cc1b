// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class ColumnPojo {

    public String getNumberString() {
        return null;
    }

    public String getColumnString() {
        return null;
    }
}
