// Stand-in, not the real class: only what this project calls, with plain defaults; getChildNodeByNodeId finds a node of
// the lock pages' trees by its id.
package kd.epm.eb.common.lazytree;

import java.util.List;
import kd.epm.eb.common.lazytree.bgmdDatalock.BgmdEntityTree;
import kd.epm.eb.common.lazytree.datalock.DataLockLazyTreeHandler;
import kd.epm.eb.common.lazytree.datalock.EntityTree;

public class LazyTreeUtils {

    public static List<Long> searchMember(EntityTree treeRoot, String searchText, DataLockLazyTreeHandler dataLockLazyTreeHandler) {
        return null;
    }

    public static ITreeNode getChildNodeByNodeId(Object nodeId, EntityTree treeRoot) {
        if (treeRoot == null || String.valueOf(nodeId).equals(String.valueOf(treeRoot.getId()))) {
            return treeRoot;
        }
        for (ITreeNode child : treeRoot.getChildren()) {
            ITreeNode found = getChildNodeByNodeId(nodeId, (EntityTree) child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static Object getChildNodeByNodeId(Object longValue, BgmdEntityTree rootNode) {
        if (rootNode == null || String.valueOf(longValue).equals(String.valueOf(rootNode.getId()))) {
            return rootNode;
        }
        for (BgmdEntityTree child : rootNode.getChildren()) {
            Object found = getChildNodeByNodeId(longValue, child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
