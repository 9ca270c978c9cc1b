// Stand-in, not the real class: only what this project calls, with plain defaults; a tree node (its setters keep what
// is set, as the node's).
package kd.epm.eb.business.tree;

public class EbTreeNode extends kd.bos.entity.tree.TreeNode {

    public EbTreeNode() {
    }

    public void setParentid(String parentid) {
        super.setParentid(parentid);
    }

    public void setId(Object id) {
        super.setId(id);
    }

    public void setText(Object name) {
        super.setText(name);
    }

    public void setData(String schemeId) {
        super.setData(schemeId);
    }

    public void setLongNumber(Object number) {
        super.setLongNumber(number);
    }
}
