// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.olapdao;

import java.util.List;

public class BGCells {

    public static BGCell of(Object[] datas, List selectDims) {
        return null;
    }
}
