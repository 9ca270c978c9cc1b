package kd.epm.eb.formplugin.customtree.model;

public class NodeOp {

    public NodeOp() {
    }

    public NodeOp(String name, String method, String string) {
    }
}
