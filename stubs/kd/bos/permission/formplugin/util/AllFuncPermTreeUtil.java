// Stand-in, not the real class: only what this project calls, with plain defaults; a tree's node-query listener; keeps the
// app ids to filter by; getIfSkipMap an empty map to fill; getEntityNumFromNodeId the entity number of an entity node's id.
package kd.bos.permission.formplugin.util;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.entity.tree.TreeNode;

public class AllFuncPermTreeUtil implements kd.bos.form.control.events.TreeNodeQueryListener {

    public AllFuncPermTreeUtil() {
    }

    public AllFuncPermTreeUtil(Object pTreeView, String pAppNum, String pDimension, Boolean ifShowPermItemNode) {
    }

    public void addAppNode(String parentId, Object object) {
    }

    public void addPermItemNode(String parentId) {
    }

    public void addEntityNode(String appId) {
    }

    public void addEntityNode(String appId, Object[] customParam) {
    }

    public TreeNode initTree(boolean flag) {
        return null;
    }

    public void queryTreeNodeChildren(kd.bos.form.control.events.TreeNodeEvent event) {
    }

    private Set<String> filterAppIds;

    public void setFilterAppIds(Set<String> filterAppIds) {
        this.filterAppIds = filterAppIds;
    }

    public Set<String> getFilterAppIds() {
        return filterAppIds;
    }

    public Set<String> getFilterEntNums() {
        return null;
    }

    public Map<String, String> getIfSkipMap() { // the entities a dimension does not control, filled by PermCommonUtil.ifCtrlAndMatchDim
        return new java.util.HashMap<>();
    }

    public String getEntityNumFromNodeId(String entityNumFromTreeNode) { // "<entity id>|<entity number>@<app id>#entity"
        int bar = entityNumFromTreeNode == null ? -1 : entityNumFromTreeNode.indexOf('|');
        int at = bar < 0 ? -1 : entityNumFromTreeNode.indexOf('@', bar);
        return at < 0 ? null : entityNumFromTreeNode.substring(bar + 1, at);
    }

    public TreeNode searchAllFuncPermTreeByText(String searchText, List<String> filterAppIdList) {
        return null;
    }
}
