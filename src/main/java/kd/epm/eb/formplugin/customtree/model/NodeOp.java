package kd.epm.eb.formplugin.customtree.model;

/**
 * An operation offered on nodes of a tag: its caption, the method the front end reports back, and its icon.
 */
public class NodeOp {

    private String name;
    /**
     * The name the front end reports back when this operation is chosen; handlers match on it.
     */
    private String method;
    private String icon;

    public NodeOp() {
    }

    /**
     * There are no setters, so the three values are fixed here.
     */
    public NodeOp(String name, String method, String icon) {
        this.name = name;
        this.method = method;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getMethod() {
        return method;
    }

    public String getIcon() {
        return icon;
    }
}
