// Stand-in, not the real class: only what this project calls; toArray flattens a tree (parents first) into one array a
// node {id, parent id, text, data} (of a map data only the given keys), fromArray builds the tree back (whole numbers as
// Long); nothing is compressed.
package kd.epm.eb.common.utils.compress.object.node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.entity.tree.TreeNode;

public class Node2Array {

    private static final Node2Array INSTANCE = new Node2Array();

    public static Node2Array get() {
        return INSTANCE;
    }

    public List<Object[]> toArray(TreeNode rootleft, String[] strings, String[] strings2) {
        List<Object[]> rows = new ArrayList<>();
        add(rootleft, strings, rows);
        return rows;
    }

    private static void add(TreeNode node, String[] keys, List<Object[]> rows) {
        Object data = node.getData();
        if (data instanceof Map) {
            Map<String, Object> kept = new LinkedHashMap<>();
            for (String k : keys) {
                if (((Map<?, ?>) data).containsKey(k)) {
                    kept.put(k, ((Map<?, ?>) data).get(k));
                }
            }
            data = kept;
        }
        rows.add(new Object[] {node.getId(), node.getParentid(), node.getText(), data});
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> add(c, keys, rows));
        }
    }

    public TreeNode fromArray(List nodes) {
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        TreeNode root = null;
        for (Object o : nodes) {
            Object[] a = o instanceof List ? ((List<?>) o).toArray() : (Object[]) o;
            Object data = a[3] instanceof Map ? new LinkedHashMap<>((Map<?, ?>) a[3]) : a[3];
            if (data instanceof Map) {
                ((Map<Object, Object>) data).replaceAll((k, v) -> v instanceof Integer ? Long.valueOf((Integer) v) : v);
            }
            TreeNode node = new TreeNode(a[1], a[0], a[2], data);
            TreeNode parent = a[1] == null ? null : byId.get(String.valueOf(a[1]));
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
            byId.put(node.getId(), node);
        }
        return root;
    }
}
