package kd.epm.eb.formplugin.customtree.model;

public class NodeTag {

    public NodeTag() {
    }

    public void setIconType(String type) {
    }

    public void setIconPath(String string) {
    }

    public void addOp(Object object) {
    }
}
