// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.List;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;

public class BgDimensionServiceHelper {

    public static boolean hasUserDefinedDimension(Object dimension) {
        return false;
    }

    public static List<Dimension> getDimensionByModel(BizModel model, boolean flag) {
        return null;
    }

    public static List<Dimension> getDimensionByModel(Object modelId) {
        return null;
    }
}
