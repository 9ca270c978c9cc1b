// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.tree;

import java.util.List;
import java.util.function.Consumer;

public class TreeNode {

    public TreeNode() {
    }

    public TreeNode(Object id, Object object, Object string) {
    }

    public TreeNode(Object templateCatalog, Object id, Object string, Object dataMap) {
    }

    public String getId() {
        return null;
    }

    public Object getData() {
        return null;
    }

    public void setParentid(Object id) {
    }

    public void setId(Object object) {
    }

    public List<TreeNode> getChildren() {
        return null;
    }

    public String getText() {
        return null;
    }

    public void setIsOpened(boolean flag) {
    }

    public String getParentid() {
        return null;
    }

    public void setDisabled(boolean flag) {
    }

    public TreeNode getTreeNode(Object string, int value) {
        return null;
    }

    public void getTreeNodeListByText(List hitNode, String text, int value) {
    }

    public String getLongNumber() {
        return null;
    }

    public void setCheckable(boolean flag) {
    }

    public void setType(Object type) {
    }

    public Object getType() {
        return null;
    }

    public void setText(Object chineseName) {
    }

    public void setLongNumber(Object number) {
    }

    public int getNodeLevel(String nodeId, int value) {
        return 0;
    }

    public void setIcon(String string) {
    }

    public void setColor(String string) {
    }

    public TreeNode getTreeNode(Object nodeIdStr) {
        return null;
    }

    public void addChild(int i, TreeNode levelThreeNode) {
    }

    public void setChildren(Object arrayList) {
    }

    public TreeNode deleteChildNode(Object id) {
        return null;
    }

    public boolean isLeaf() {
        return false;
    }

    public void addChildren(Object object) {
    }

    public void setLeaf(Object flag) {
    }

    public void setIsOpened(Boolean booleanValue) {
    }

    public Object getColor() {
        return null;
    }

    public void addChild(Object object) {
    }

    public List<TreeNode> getChildPathNodes(Object id) {
        return null;
    }

    public boolean isExpend() {
        return false;
    }

    public String getLongText() {
        return null;
    }

    public void setLongText(String name) {
    }

    public boolean isDisabled() {
        return false;
    }

    public void iterate(int value, Consumer<TreeNode> consumer) {

    }

    public List<String> getChildPath(String nodeId) {
        return null;
    }

    public void setData(Object string) {
    }

    public void setExpend(boolean flag) {
    }
}
