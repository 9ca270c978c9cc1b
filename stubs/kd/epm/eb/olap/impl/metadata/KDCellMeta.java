// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.metadata;

public class KDCellMeta {

    public String[] getNumber() {
        return null;
    }


    public static Object of(String[] memberNums) {
        return null;
    }
}
