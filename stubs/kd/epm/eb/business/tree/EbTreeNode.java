// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.tree;

public class EbTreeNode extends kd.bos.entity.tree.TreeNode {

    public EbTreeNode() {
    }

    public void setParentid(String string) {
    }

    public void setId(Object object) {
    }

    public void setText(Object name) {
    }

    public void setData(String schemeId) {
    }

    public void setLongNumber(Object number) {
    }
}
