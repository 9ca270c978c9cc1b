package kd.epm.eb.formplugin.memberf7.entity;

import java.util.List;

public class SimpleTreeNode {

    public SimpleTreeNode() {
    }

    public SimpleTreeNode(Object id) {
    }

    public void setCheckAble(Object object) {
    }

    public void setChild(List childNodeList) {
    }

    public List<SimpleTreeNode> getChild() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public Object checkAble() {
        return null;
    }
}
