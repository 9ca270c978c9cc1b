// Stand-in, not the real class: only what this project calls; buildTree makes the org tree of the lock page from the view's
// members (`eb_viewmember` of the view, by dseq) with their lock flags (lock data keyed "<member number>|<period column>");
// changeNodePeriodStatus sets a column's flag on a node and all below it, and on each parent as all its children have it.
package kd.epm.eb.common.bgmddatalock;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.lazytree.bgmdDatalock.BgmdEntityTree;

public class BgmdDataLockUtils {

    public static BgmdEntityTree buildTree(long modelId, long businessModelId, Map dataLockData, long viewId) {
        Map<Long, BgmdEntityTree> nodes = new LinkedHashMap<>();
        Map<Long, Long> parents = new LinkedHashMap<>();
        for (DynamicObject m : kd.bos.runner.Store.find("eb_viewmember", new QFilter("view", "=", viewId).and("model", "=", modelId), "dseq", 0)) {
            BgmdEntityTree node = new BgmdEntityTree(m.getLong("id"), m.getString("number"), m.getString("name"));
            if (dataLockData != null) {
                for (Object e : dataLockData.entrySet()) {
                    String key = String.valueOf(((Map.Entry) e).getKey());
                    if (key.startsWith(node.getNumber() + "|")) {
                        node.getLocks().put(key.substring(key.indexOf('|') + 1), Integer.valueOf(1).equals(((Map.Entry) e).getValue()));
                    }
                }
            }
            nodes.put(node.getId(), node);
            parents.put(node.getId(), m.getLong("parent"));
        }
        BgmdEntityTree root = null;
        for (BgmdEntityTree node : nodes.values()) {
            BgmdEntityTree parent = nodes.get(parents.get(node.getId()));
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
        }
        return root;
    }

    public static void changeNodePeriodStatus(BgmdEntityTree currentNode, String propKey, boolean newVal, String usage) {
        setDown(currentNode, propKey, newVal);
        for (BgmdEntityTree p = currentNode.getParent(); p != null; p = p.getParent()) {
            p.getLocks().put(propKey, p.getChildren().stream().allMatch(c -> Boolean.TRUE.equals(c.getLocks().get(propKey))));
        }
    }

    private static void setDown(BgmdEntityTree node, String propKey, boolean newVal) {
        node.getLocks().put(propKey, newVal);
        node.getChildren().forEach(c -> setDown(c, propKey, newVal));
    }
}
