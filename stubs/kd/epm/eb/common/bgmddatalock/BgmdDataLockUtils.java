// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.bgmddatalock;

import java.util.Map;
import kd.epm.eb.common.lazytree.bgmdDatalock.BgmdEntityTree;

public class BgmdDataLockUtils {

    public static BgmdEntityTree buildTree(long modelId, long businessModelId, Map dataLockData, long viewId) {
        return null;
    }

    public static void changeNodePeriodStatus(BgmdEntityTree currentNode, String propKey, boolean newVal, String usage) {
    }
}
