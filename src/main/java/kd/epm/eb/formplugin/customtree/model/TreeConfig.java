/*
 * Mutable settings bean for the tree: flags for lazy loading, expanding all nodes, expanding on
 * node click and dragging, the key of the current node, and a map from tag key to NodeTag. All
 * four flags start false and currentNodeKey starts null.
 */
package kd.epm.eb.formplugin.customtree.model;

import java.util.HashMap;
import java.util.Map;

public class TreeConfig {
    private boolean lazy = false;

    private boolean defaultExpandAll = false;

    private boolean expandOnClickNode = false;

    private boolean draggable = false;

    private String currentNodeKey;

    /**
     * Starts as an empty HashMap; setTag replaces the reference, so storing the ImmutableMap from
     * CustomTreeBuilder.buildDefaultTagMap makes this map unmodifiable.
     */
    private Map<String, NodeTag> tag = new HashMap<>(16);

    public boolean isLazy() {
        return lazy;
    }

    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }

    public boolean isDefaultExpandAll() {
        return defaultExpandAll;
    }

    public void setDefaultExpandAll(boolean defaultExpandAll) {
        this.defaultExpandAll = defaultExpandAll;
    }

    public boolean isExpandOnClickNode() {
        return expandOnClickNode;
    }

    public void setExpandOnClickNode(boolean expandOnClickNode) {
        this.expandOnClickNode = expandOnClickNode;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public String getCurrentNodeKey() {
        return currentNodeKey;
    }

    public void setCurrentNodeKey(String currentNodeKey) {
        this.currentNodeKey = currentNodeKey;
    }

    /**
     * Returns the stored map itself, so changes made through it change this config.
     */
    public Map<String, NodeTag> getTag() {
        return tag;
    }

    public void setTag(Map<String, NodeTag> tag) {
        this.tag = tag;
    }
}
