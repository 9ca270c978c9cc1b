// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import java.util.List;
import kd.epm.eb.common.utils.base.helper.GraphHelper;

public class GraphUtils {

    public static void getSwitchEnableGraphArray(GraphHelper entityGraphHelper, GraphHelper periodGraphHelper, int[][] intArray, boolean flag, List addEdgePojoList) {
    }

    public static void rebuildGraphArray(GraphHelper entityGraphHelper, GraphHelper periodGraphHelper, int[][] intArray) {
    }
}
