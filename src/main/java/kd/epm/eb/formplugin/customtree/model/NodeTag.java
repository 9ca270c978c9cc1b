package kd.epm.eb.formplugin.customtree.model;

import java.util.ArrayList;
import java.util.List;

/**
 * How nodes of one tag look and what they offer: icon type (CustomTreeConstants.IconType), icon path and operations.
 */
public class NodeTag {

    /**
     * Meant to be one of CustomTreeConstants.IconType, but it is stored as a plain string with no
     * check.
     */
    private String iconType;
    private String iconPath;
    /**
     * Final and created here, so getOps never returns null. Callers get the live list and can
     * change it.
     */
    private final List<NodeOp> ops = new ArrayList<>();

    public NodeTag() {
    }

    public void setIconType(String type) {
        this.iconType = type;
    }

    public String getIconType() {
        return iconType;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void addOp(NodeOp op) {
        ops.add(op);
    }

    public List<NodeOp> getOps() {
        return ops;
    }
}
