package kd.epm.eb.formplugin.customtree.model;

import java.util.List;

/**
 * What the custom tree control is rebuilt from: the top nodes and the tree-wide options.
 */
public class TreeModel {

    /**
     * Top-level nodes only; deeper nodes hang off each node's children. Null until set.
     */
    private List<Node> data;
    private TreeConfig config;

    public TreeModel() {
    }

    public List<Node> getData() {
        return data;
    }

    public void setData(List<Node> children) {
        this.data = children;
    }

    public TreeConfig getConfig() {
        return config;
    }

    public void setConfig(TreeConfig treeConfig) {
        this.config = treeConfig;
    }
}
