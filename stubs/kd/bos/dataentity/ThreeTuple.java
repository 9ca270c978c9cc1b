// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity;

import java.util.List;

public class ThreeTuple {

    public ThreeTuple() {
    }

    public ThreeTuple(Object string, String[] excelTitle, List datas) {
    }
}
