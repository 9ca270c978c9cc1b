// Stand-in, not the real class: only what this project calls; a cell's member numbers, as given.
package kd.epm.eb.olap.impl.metadata;

public class KDCellMeta {

    private String[] number;

    public String[] getNumber() {
        return number;
    }


    public static Object of(String[] memberNums) {
        KDCellMeta meta = new KDCellMeta();
        meta.number = memberNums;
        return meta;
    }
}
