// Stand-in, not the real class: a tree node that keeps its id, parent id, text, data, flags and children;
// the search, path and iterate methods walk the children (depth-limited where a depth is given); data read back from
// JSON is a plain map (LinkedHashMap), as the host's JSON gives it.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode implements java.io.Serializable {

    private String id;
    private String parentid;
    private String text;
    private Object data;
    private List<TreeNode> children;
    private boolean disabled;
    private boolean checkable = true;
    private boolean opened;
    private Boolean leaf;
    private String longNumber;
    private String longText;
    private Object type;
    private String color;
    private String icon;

    public TreeNode() {
    }

    public TreeNode(Object parentId, Object id, Object text) {
        this.parentid = str(parentId);
        this.id = str(id);
        this.text = str(text);
    }

    public TreeNode(Object templateCatalog, Object id, Object text, Object dataMap) {
        this(templateCatalog, id, text);
        this.data = dataMap;
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    public String getId() {
        return id;
    }

    public Object getData() {
        return data;
    }

    public void setParentid(Object id) {
        this.parentid = str(id);
    }

    public void setId(Object id) {
        this.id = str(id);
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public String getText() {
        return text;
    }

    public void setIsOpened(boolean opened) {
        this.opened = opened;
    }

    public String getParentid() {
        return parentid;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public TreeNode getTreeNode(Object nodeId, int value) {
        String target = str(nodeId);
        if (target == null) {
            return null;
        }
        if (target.equals(id)) {
            return this;
        }
        if (children == null || value <= 0) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode hit = child.getTreeNode(target, value - 1);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    public void getTreeNodeListByText(List hitNode, String text, int value) {
        iterate(value, node -> {
            if (text != null && node.getText() != null && node.getText().contains(text)) {
                hitNode.add(node);
            }
        });
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public Object getType() {
        return type;
    }

    public void setText(Object chineseName) {
        this.text = str(chineseName);
    }

    public void setLongNumber(Object number) {
        this.longNumber = str(number);
    }

    /** The level of the node with the given id, counting this node as the given level; -1 if not found. */
    public int getNodeLevel(String nodeId, int value) {
        if (nodeId != null && nodeId.equals(id)) {
            return value;
        }
        if (children != null) {
            for (TreeNode child : children) {
                int level = child.getNodeLevel(nodeId, value + 1);
                if (level >= 0) {
                    return level;
                }
            }
        }
        return -1;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public TreeNode getTreeNode(Object nodeIdStr) {
        return getTreeNode(nodeIdStr, Integer.MAX_VALUE);
    }

    public void addChild(int i, TreeNode levelThreeNode) {
        if (children == null) {
            children = new ArrayList<>();
        }
        if (id != null) { // a node read back from JSON gets its children before its id: they keep their parent id
            levelThreeNode.setParentid(id);
        }
        children.add(Math.min(Math.max(i, 0), children.size()), levelThreeNode);
    }

    public void setChildren(List<TreeNode> childNodes) {
        children = childNodes == null ? null : new ArrayList<>(); // the list given is kept (callers add to it later)
        addChildren(childNodes);
        children = childNodes;
    }

    public TreeNode deleteChildNode(Object id) {
        String target = str(id);
        if (children == null) {
            return null;
        }
        for (int i = 0; i < children.size(); i++) {
            TreeNode child = children.get(i);
            if (child.getId() != null && child.getId().equals(target)) {
                return children.remove(i);
            }
            TreeNode hit = child.deleteChildNode(target);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    public boolean isLeaf() {
        return leaf != null ? leaf : children == null || children.isEmpty();
    }

    public TreeNode addChildren(Object childNodes) {
        if (childNodes instanceof Collection) {
            for (Object o : (Collection<?>) childNodes) {
                addChild(o);
            }
        }
        return this;
    }

    public void setLeaf(Object leaf) {
        this.leaf = leaf == null ? null : Boolean.valueOf(String.valueOf(leaf));
    }

    public void setIsOpened(Boolean opened) {
        this.opened = Boolean.TRUE.equals(opened);
    }

    public boolean isOpened() {
        return opened;
    }

    public Object getColor() {
        return color;
    }

    public void addChild(Object child) {
        if (child instanceof com.alibaba.fastjson.JSONObject) { // a child read back from JSON (a page cache)
            child = ((com.alibaba.fastjson.JSONObject) child).toJavaObject(TreeNode.class);
        }
        if (child instanceof TreeNode) {
            addChild(children == null ? 0 : children.size(), (TreeNode) child);
        }
    }

    /** The nodes from this node down to the node with the given id (both included); empty if not found. */
    public List<TreeNode> getChildPathNodes(Object id) {
        List<TreeNode> path = new ArrayList<>();
        findPath(str(id), path);
        return path;
    }

    private boolean findPath(String target, List<TreeNode> path) {
        path.add(this);
        if (target != null && target.equals(id)) {
            return true;
        }
        if (children != null) {
            for (TreeNode child : children) {
                if (child.findPath(target, path)) {
                    return true;
                }
            }
        }
        path.remove(path.size() - 1);
        return false;
    }

    public boolean isExpend() {
        return opened;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String name) {
        this.longText = name;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /** Visits this node and the nodes below it down to the given depth, parents first. */
    public void iterate(int value, Consumer<TreeNode> consumer) {
        consumer.accept(this);
        if (children != null && value > 0) {
            for (TreeNode child : new ArrayList<>(children)) {
                child.iterate(value - 1, consumer);
            }
        }
    }

    /** The ids from this node down to the node with the given id (both included); empty if not found. */
    public List<String> getChildPath(String nodeId) {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : getChildPathNodes(nodeId)) {
            ids.add(node.getId());
        }
        return ids;
    }

    public void setData(Object data) {
        this.data = data instanceof java.util.Map && !(data instanceof java.util.HashMap) ? new java.util.LinkedHashMap<>((java.util.Map<?, ?>) data) : data;
    }

    public void setExpend(boolean opened) {
        this.opened = opened;
    }

    @Override
    public String toString() {
        return id + ":" + text;
    }
}
