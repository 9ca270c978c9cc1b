// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.tree;

public class AbstractTreeNode<T> {

    public Object getChildren() {
        return null;
    }
}
