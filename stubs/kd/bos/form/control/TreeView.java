// Stand-in, not the real class: only what this project calls, with plain defaults.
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

public class TreeView {

    public void addTreeNodeClickListener(kd.bos.form.control.events.TreeNodeClickListener logParamSettingPlugin) {
    }

    public void addNode(TreeNode root) {
    }

    public IFormView getView() {
        return null;
    }

    public void addNodes(List listNodeInMenu) {
    }

    public void deleteAllNodes() {
    }

    public String getKey() {
        return null;
    }

    public TreeView.TreeState getTreeState() {
        return null;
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
    }

    public void deleteNodes(List checkedNodeIds) {
    }

    public void collapse(Object id) {
    }

    public void uncheckNode(Object id) {
    }

    public void addTreeNodeCheckListener(Consumer consumer) {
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

    public void treeNodeClick(Object parentid, Object focusId) {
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

        public List<String> getCheckedNodeIds() {
            return null;
        }

        public Map<String, Object> getFocusNode() {
            return null;
        }

        public String getFocusNodeId() {
            return null;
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
