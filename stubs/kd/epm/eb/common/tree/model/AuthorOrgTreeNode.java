// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.tree.model;

public class AuthorOrgTreeNode {

    public AuthorOrgTreeNode() {
    }

    public AuthorOrgTreeNode(long value, Object object, Object object2) {
    }

    public void setParent(Object object) {
    }
}
