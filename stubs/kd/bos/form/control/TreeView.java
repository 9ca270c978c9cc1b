// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps the nodes added and the focused node (focusNode, treeNodeClick); treeNodeClick also delivers the click to the
// tree's click listeners, as a user's click (not again while one is delivered); the focused node is the selected one (with its parent, text and
// leaf and parent flags from the nodes); checkNodes/uncheckNodes keep the checked nodes of its state (with those too), which are selected too.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    public void addTreeNodeClickListener(kd.bos.form.control.events.TreeNodeClickListener logParamSettingPlugin) {
        getRunnerListeners().add(logParamSettingPlugin);
    }

    private final List<TreeNode> nodes = new ArrayList<>();

    private final TreeView.TreeState state = new TreeView.TreeState(nodes);

    public void addNode(TreeNode root) {
        nodes.add(root);
    }

    /** The nodes added to this tree (stand-in: to read what a plug-in built). */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public IFormView getView() {
        return (IFormView) super.getView();
    }

    public void addNodes(List listNodeInMenu) {
        nodes.addAll(listNodeInMenu);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public TreeView.TreeState getTreeState() {
        return state;
    }

    public void expand(Object id) {
    }

    public void setRootVisible(boolean rootVisible) {
    }

    /** The tree's node of that id takes the given node's children (what the plug-in loaded under it). */
    public void updateNode(TreeNode node) {
        nodes.stream().filter(root -> root != null && node != null).map(root -> root.getTreeNode(node.getId(), Integer.MAX_VALUE))
                .filter(old -> old != null && old != node).findFirst().ifPresent(old -> old.setChildren(node.getChildren()));
    }

    public void addTreeNodeCheckListener(kd.bos.form.control.events.TreeNodeCheckListener reportSchemeEditPlugin) {
        getRunnerListeners().add(reportSchemeEditPlugin);
    }

    public void focusNode(Object baseClone) {
        state.focusNodeId = baseClone instanceof TreeNode ? ((TreeNode) baseClone).getId() : baseClone == null ? null : String.valueOf(baseClone);
    }

    public void deleteNodes(List checkedNodeIds) {
    }

    public void collapse(Object id) {
    }

    public void uncheckNode(Object id) {
        state.checkedNodeIds.remove(String.valueOf(id));
    }

    public void addTreeNodeCheckListener(Consumer<kd.bos.form.control.events.TreeNodeCheckEvent> consumer) {
    }

    public void updateNodes(List templateNodes) {
    }

    public void addTreeNodeQueryListener(kd.bos.form.control.events.TreeNodeQueryListener decomposeTaskPlugin) {
        getRunnerListeners().add(decomposeTaskPlugin);
    }

    public void checkNodesWithoutChild(List selectTreeNodes) {
    }

    public void checkNodeWithoutChild(TreeNode currentNode) {
    }

    public void uncheckNodes(Object checkedNodeIds) {
        ((List<?>) checkedNodeIds).forEach(this::uncheckNode);
    }

    /** The nodes (or node ids) checked: the tree state's checked nodes. */
    public void checkNodes(Object children) {
        for (Object node : (List<?>) children) {
            String id = node instanceof TreeNode ? ((TreeNode) node).getId() : String.valueOf(node);
            if (!state.checkedNodeIds.contains(id)) {
                state.checkedNodeIds.add(id);
            }
        }
    }

    public void treeNodeCheck(Object parentid, Object id, boolean checked) {
    }

    public void updateNodes(ArrayList nodes) {
    }

    public void deleteNode(String srcNodeId) {
    }

    private boolean clicking;

    public void treeNodeClick(Object parentid, Object focusId) {
        focusNode(focusId);
        if (!clicking) {
            clicking = true;
            try {
                kd.bos.form.control.events.TreeNodeEvent e = new kd.bos.form.control.events.TreeNodeEvent(this, parentid, focusId);
                for (Object l : new ArrayList<>(getRunnerListeners())) {
                    if (l instanceof TreeNodeClickListener) {
                        ((TreeNodeClickListener) l).treeNodeClick(e);
                    }
                }
            } finally {
                clicking = false;
            }
        }
    }

    public void checkNode(Object baseClone) {
    }

    public Map<String, Object> getCustomProperties() {
        return null;
    }

    public void setMulti(Object multiSelect) {
    }

    public void treeNodeCheck(String parentId, String nodeId, Boolean checked) {
    }

    public static class TreeState {

        private final List<String> checkedNodeIds = new ArrayList<>();

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;

        }

        private String focusNodeId;

        /** The tree's nodes, where the focused node's parent, text and leaf flag are found. */
        private final List<TreeNode> treeNodes;

        public TreeState() {
            this(new ArrayList<>());
        }

        TreeState(List<TreeNode> treeNodes) {
            this.treeNodes = treeNodes;
        }

        public Map<String, Object> getFocusNode() {
            return focusNodeId == null ? null : nodeOf(focusNodeId);
        }

        private Map<String, Object> nodeOf(String focusNodeId) {
            Map<String, Object> node = new java.util.HashMap<>();
            node.put("id", focusNodeId);
            treeNodes.stream().map(root -> root.getTreeNode(focusNodeId, Integer.MAX_VALUE)).filter(java.util.Objects::nonNull).findFirst().ifPresent(hit -> {
                node.put("parentid", hit.getParentid());
                node.put("text", hit.getText());
                node.put("leaf", hit.isLeaf());
                node.put("isParent", !hit.isLeaf());
            });
            return node;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }

        /** The selected nodes: the focused one (a click selects it), then the checked ones (a check-box tree's selection). */
        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> selected = new ArrayList<>();
            getSelectedNodeId().forEach(id -> selected.add(nodeOf(id)));
            return selected;
        }

        public List<String> getSelectedNodeId() {
            List<String> selected = new ArrayList<>();
            if (focusNodeId != null) {
                selected.add(focusNodeId);
            }
            checkedNodeIds.stream().filter(id -> !id.equals(focusNodeId)).forEach(selected::add);
            return selected;
        }

        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> checked = new ArrayList<>();
            checkedNodeIds.forEach(id -> checked.add(nodeOf(id)));
            return checked;
        }

        public void check(ArrayList nodes) {
        }
    }
}
