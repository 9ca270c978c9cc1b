package kd.epm.eb.formplugin.customtree.model;

public class TreeModel {

    public TreeModel() {
    }

    public void setData(Object children) {
    }

    public void setConfig(TreeConfig treeConfig) {
    }
}
