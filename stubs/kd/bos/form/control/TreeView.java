// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps the nodes added and the focused node (focusNode, treeNodeClick); treeNodeClick also delivers the click to the
// tree's click listeners, as a user's click (not again while one is delivered).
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

    private final TreeView.TreeState state = new TreeView.TreeState();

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
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public TreeView.TreeState getTreeState() {
        return state;
    }

    public void expand(Object id) {
    }

    public void setRootVisible(boolean flag) {
    }

    public void updateNode(TreeNode node) {
    }

    public void addTreeNodeCheckListener(kd.bos.form.control.events.TreeNodeCheckListener reportSchemeEditPlugin) {
    }

    public void focusNode(Object baseClone) {
        state.focusNodeId = baseClone instanceof TreeNode ? ((TreeNode) baseClone).getId() : baseClone == null ? null : String.valueOf(baseClone);
    }

    public void deleteNodes(List checkedNodeIds) {
    }

    public void collapse(Object id) {
    }

    public void uncheckNode(Object id) {
    }

    public void addTreeNodeCheckListener(Consumer<kd.bos.form.control.events.TreeNodeCheckEvent> consumer) {
    }

    public void updateNodes(List templateNodes) {
    }

    public void addTreeNodeQueryListener(kd.bos.form.control.events.TreeNodeQueryListener decomposeTaskPlugin) {
    }

    public void checkNodesWithoutChild(List selectTreeNodes) {
    }

    public void checkNodeWithoutChild(TreeNode currentNode) {
    }

    public void uncheckNodes(Object checkedNodeIds) {
    }

    public void checkNodes(Object children) {
    }

    public void treeNodeCheck(Object parentid, Object id, boolean flag) {
    }

    public void updateNodes(ArrayList arrayList) {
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

    public void treeNodeCheck(String string, String nodeId, Boolean booleanValue) {
    }

    public static class TreeState {

        private final List<String> checkedNodeIds = new ArrayList<>();

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;

        }

        private String focusNodeId;

        public Map<String, Object> getFocusNode() {
            if (focusNodeId == null) {
                return null;
            }
            Map<String, Object> node = new java.util.HashMap<>();
            node.put("id", focusNodeId);
            return node;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return null;
        }

        public List<String> getSelectedNodeId() {
            return null;
        }

        public List<Map<String, Object>> getCheckedNodes() {
            return null;
        }

        public void check(ArrayList arrayList) {
        }
    }
}
