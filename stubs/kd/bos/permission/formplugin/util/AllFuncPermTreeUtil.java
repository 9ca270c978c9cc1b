// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.permission.formplugin.util;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.entity.tree.TreeNode;

public class AllFuncPermTreeUtil {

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

    public void setFilterAppIds(Set<String> filterAppIds) {
    }

    public Set<String> getFilterAppIds() {

        return null;
    }

    public Set<String> getFilterEntNums() {
        return null;
    }

    public Map<String, String> getIfSkipMap() {
        return null;
    }

    public String getEntityNumFromNodeId(String entityNumFromTreeNode) {
        return null;
    }

    public TreeNode searchAllFuncPermTreeByText(String searchText, List<String> filterAppIdList) {
        return null;
    }
}
