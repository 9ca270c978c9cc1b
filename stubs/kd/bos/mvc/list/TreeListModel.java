// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.mvc.list;

import java.util.Map;
import kd.bos.entity.tree.TreeNode;

public class TreeListModel {

    public Object getCurrentNodeId() {
        return null;
    }

    public TreeNode getRoot() {
        return null;
    }

    public Map getQueryParas() {
        return null;
    }
}
