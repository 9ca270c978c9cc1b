// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.tree;

public class AbstractTreeNode<T> implements ITreeNode<T> {

    public java.util.List<AbstractTreeNode<T>> getChildren() {
        return null;
    }
}
